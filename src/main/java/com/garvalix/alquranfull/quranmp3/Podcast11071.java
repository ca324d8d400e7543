/*
 * Shows one podcast's playlist in a RecyclerView and drives playback and downloads through two
 * bound services, AudioService and AudioCacheService. The playlist is either built at once from
 * resource arrays in onCreate or, when its sources are expandable, loaded or expanded by the
 * playlist manager service, whose PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast installs it,
 * syncs it into the audio service and rebinds the adapter. onStart binds both services and
 * registers four local receivers, and onStop saves, unbinds and unregisters, so the receivers and
 * the cache service are only live between those calls. Row context menus encode the action as
 * group id and the row as item id. Track info goes from progress dialog 3, which starts a
 * background fetch, to dialog 2, which shows the result, while CacheStatusTask reconciles cache
 * entries with files on disk and with what the service plays.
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

public class Podcast11071 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // private fields
    private static boolean downloadOptionsEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last status or error text written to the title view; saved under StatusText so onCreate can
     * show it again after recreation.
     */
    private String trackTitle;
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the four
     * receivers, which hear only broadcasts sent within this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Content of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog fills
     * its rows and onSaveInstanceState reads its scroll offset, so it is null until that dialog
     * has been created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's text: reset to 0 for each new item, captured in
     * onSaveInstanceState while the dialog shows, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog. onPrepareDialog hides the heading, divider and text of each
     * row whose value is null or empty, so showTrackInfo blanks artist, album and year to keep
     * those rows hidden. All six are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. onPrepareDialog starts the
     * fetch from it, cancellation and errors clear it, and it is parcelled into the saved state so
     * onCreate knows a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, held so the progress dialog's cancel handler and onDestroy can
     * cancel it; set to null once done so a later cancel does nothing.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI in isNewBadHtml: when they match, the stream is not
     * fetched again and the info dialog opens with an empty result. Restored from saved state in
     * onCreate; volatile makes writes from any thread visible to readers.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from the playlist manager (loaded from JSON or expanded) instead
     * of being built directly from resource arrays; it decides whether onRestart reloads and
     * onStop saves.
     */
    private boolean playlistExpandable;
    private boolean retainingConfiguration;

    // protected fields
    protected RecyclerView recyclerView;
    /**
     * Kept so the list position can be saved in onPause or before a refresh and restored each time
     * the adapter is set up.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu; null before the menu is created or when
     * needRefreshAction removed it, in which case progress requests are deferred.
     */
    private MenuItem refreshMenuItem;
    /**
     * True only while a refresh progress request waits for the menu: showRefreshProgress sets it
     * when refreshMenuItem is null and clears it once applied, and onCreateOptionsMenu replays it.
     * Saved so the wait survives recreation.
     */
    private boolean refreshProgressShown;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True from when showTrackInfo opens dialog 2 until its OK button or a cancel. While true,
     * onSaveInstanceState records the scroll and onCreate loads the playlist with a max age of 0.
     */
    boolean trackInfoShowing;

    /**
     * Bound cache service, set in audioCacheConnection and cleared in onStop, so each use checks
     * for null and, where it can, falls back to starting the service with an intent.
     */
    private AudioCacheService audioCacheService;

    // internal fields
    private Playlist playlist;

    private CacheSnapshot trackInfoItem;

    /**
     * Both receivers are created and registered in onStart only when null, and unregistered and
     * nulled in onStop, which keeps one registration per started period.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    // If true, on service connect after onCreate, play first track in playlist.
    private boolean playFirstOnConnect;

    /**
     * Latest cache reconciliation task; onStop cancels it, and each new run replaces the
     * reference.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Looked up lazily by setCurrentTimeText; the blinker toggles its visibility.
     */
    private TextView currentTimeView;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row waiting for a permission; -1 means
     * nothing is pending. They carry the request across the rationale dialog, the system
     * permission prompt and the write-settings screen, and are reset after each outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // UI elements
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * Toolbar colour reported by onToolbarSwatchReady; a reported -1 keeps the previous value.
     */
    private int toolbarSwatch;
    /**
     * -1 means not yet read: onCreate fills it from the theme, and both share actions pass it to
     * AppUtils.getAppName.
     */
    int defaultColor = -1;

    /**
     * One toast reused for shuffle and repeat messages, so a new message replaces the shown text
     * instead of queuing another toast.
     */
    private Toast toast = null;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private int initialSwatch = 0xdfffffff;
    private int initialSwatchDark = 0xdfffffff;

    /**
     * Create a PendingIntent that starts the AudioService playing a specific track.
     *
     * @param context  Application context
     * @param playlist playlist, or null
     * @param index    0-based track number
     * @return PendingIntent
     */
    static PendingIntent createPlayPendingIntent(
            Context context, Playlist playlist, int index, String title, int requestCode) {

        // The request code is what keeps each PendingIntent distinct: matching ignores extras and
        // looks at action, component and data, so a reused code with flags 0 would hand back an
        // earlier intent with its old extras. Callers take codes from RequestCodes.next().
        Intent intent = createPlayIntent(context, playlist, index, title);

        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Create an Intent that starts the AudioService playing a specific track.
     *
     * @param context  Application context
     * @param playlist playlist, or null
     * @param index    index of track in playlist
     * @return Intent
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        // Builds the PLAY intent for AudioService with the track index, player type 2, the
        // playlist id when a playlist is given, the manager's action prefix, an optional title,
        // and a PendingIntent running the manager's load of this screen's playlist JSON. That
        // nested PendingIntent takes its own fresh request code so it does not match an earlier
        // one.
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", index);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra(
                    "com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID",
                    playlist.id);
        intent.putExtra(
                "com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast11071_PlaylistManager.getActionPrefix());
        // An empty title is left out, so the extra is present only for non-empty text.
        if (title != null && !title.isEmpty())
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", title);
        Intent loadIntent = Podcast11071_PlaylistManager.createLoadIntent(
                context,
                "Podcast11071_playlist.json");
        intent.putExtra(
                "com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(
                        context,
                        RequestCodes.next(),
                        loadIntent,
                        0));

        return intent;
    }

    /**
     * Builds share text from an item: title, then album, artist and date in parentheses where
     * present, then the URI, all wrapped in the listening_to string. For title "Ep 4", album
     * "Talks", no artist and a date, the text is "Ep 4 (Talks, <short date>) " followed by the
     * URI. An untitled item yields only its URI, and a null item an empty description.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";

        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String albumText = item.album;
                boolean hasAlbum = (albumText != null && albumText.length() > 0);

                String artistText = item.artist;
                boolean hasArtist = (artistText != null && artistText.length() > 0);

                String dateText = item.date;
                boolean hasDate = (dateText != null && dateText.length() > 0);

                // Parentheses are added only when at least one of album, artist or date is
                // non-empty; each later part gets a comma and space only when an earlier part was
                // written.
                if (hasAlbum || hasArtist || hasDate) {
                    name += " (";
                    if (hasAlbum) {
                        name += albumText;
                        if (hasArtist)
                            name += ", " + artistText;
                        if (hasDate) {
                            // Dates are stored as text; DateParser.parse turns them into a Date so
                            // DateUtils can print an abbreviated date without a time.
                            Date date = DateParser.parse(dateText);
                            name += ", " +
                                    DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        name += artistText;
                        if (hasDate) {
                            Date date = DateParser.parse(dateText);
                            name += ", " +
                                    DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date date = DateParser.parse(dateText);
                        name += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    name += ")";
                }
                // The title is non-empty here, so a space always separates it from the URI.
                trackDescription = (name.length() > 0 ? name + " " : name) + item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                // With no title the URI alone is the description and no parenthesised details are
                // added.
                trackDescription = item.uri;
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Stores the request, then sets the sound at once when storage writing is already granted;
     * otherwise shows the rationale dialog when the platform asks for one, or goes straight to the
     * system prompt, whose answer arrives in onRequestPermissionsResult. Codes 1, 2 and 3 pick
     * ringtone, notification and alarm; any other code does nothing but still clears the pending
     * fields.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared after the direct path because no callback will consume them.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored pendingRequestCode, so
                                    // onRequestPermissionsResult receives the same 1 to 3 code and
                                    // can pick the sound type.
                                    ActivityCompat.requestPermissions(Podcast11071.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining or dismissing the rationale drops the request
                                    // entirely.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    /**
     * Asks the playlist manager service to load this screen's playlist JSON, passing maxAge in
     * milliseconds under the MAX_AGE_MILLISECS extra. The answer comes back as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED makes the receiver expand the playlist
     * instead.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent(
                "com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager.action.LOAD", null, this,
                Podcast11071_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11071_playlist.json");
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Completes a track info fetch: clears the task and pending item, then on the UI handler
     * closes progress dialog 3, fills the info fields and opens dialog 2. A real result combines
     * the item title with the current song title and builds station lines from listener counts and
     * bitrate; a null or DownloadResult.empty() result shows only the item title and description.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        // uiHandler is created with the activity, so posting moves the dialog work onto the thread
        // that built it even when a background fetch calls this method.
        if (uiHandler != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed progress dialog, so a later showDialog(3)
                    // builds a fresh one.
                    removeDialog(3);

                    String station;
                    // The comparison is by reference against DownloadResult.empty(), the value
                    // onPrepareDialog passes when a live stream's fetch is skipped.
                    if (result != null && result != DownloadResult.empty()) {

                        String del = System.getProperty("line.separator");
                        String title = result.getSongTitle();
                        // Title example: item "Morning Show" with song "Track A" gives "Morning
                        // Show", two line separators, then "Track A"; an empty song title leaves
                        // just the item title.
                        if (title.length() > 0)
                            title = item.title + del + del + title;
                        else
                            title = item.title;
                        trackInfoTitle = title;

                        // status 0 picks the offline text and any other value the online text; the
                        // remaining lines give current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        station = getString(
                                (result.status == 0 ?
                                        R.string.metadata_status_offline : R.string.metadata_status_online)) +
                                del +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) +
                                del +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                del +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                del +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        station = "";
                    }
                    // Artist, album and year are blanked so their rows stay hidden; only title,
                    // station lines and description can show.
                    trackInfoShoutcast = station;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The dialog opens at the top, and trackInfoShowing tells onSaveInstanceState
                    // and onCreate that it is up.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                }
            });
    }

    /** Drops the finished fetch, so the progress dialog's cancel handler sees no task. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /** The info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Forgets the fetched item, so a later save and restore does not start the fetch again. */
    void clearPendingTrackItem() {
        pendingTrackItem = null;
    }

    /**
     * Applies the repeat mode to the service and the local playlist, persists its enum name under
     * REPEAT_MODE in a private preferences file, and toasts msg when it is non-empty; the options
     * menu passes null, so those changes are silent.
     */
    private void setRepeatMode(
            final Playlist.RepeatMode repeatMode, final String msg) {

        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences settings = getSharedPreferences(
                "com.garvalix.alquranfull.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the value is stored before the toast appears.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0 && msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share onClickListener, which tells them apart by its which argument; back
     * presses and outside taps go to onCancelListener.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; with lastBadHtml null every non-null
     * URI counts as new, and a null URI is never new.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Used when system settings are not writable: stores the request, explains why, and on OK
     * opens the system write-settings screen for this package; onActivityResult then re-checks and
     * resumes through setAsSoundWithPermission. Cancel or dismiss clears the pending request.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
                                // Request code 50 is the one onActivityResult matches to resume
                                // the sound request.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Remembers the text for onSaveInstanceState and writes it to the title view, looking the view
     * up again when the cached reference was cleared by onStop or playTrackAt.
     */
    private void showStatusText(String statusText) {
        trackTitle = statusText;
        if (trackTitleView == null)
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    /**
     * Play the track at the given playlist index.
     *
     * @param trackIndex index of track in playlist
     */
    private void playTrackAt(int trackIndex) {
        // The playlist's current index moves even when nothing can be played; the item comes from
        // the adapter, so with no adapter or no bound service nothing starts.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(trackIndex);
        // The service gets this playlist first, so the TRACK_INDEX in the play intent refers to
        // it.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            // Resume point: the cache service's saved progress for the URI is sent as SEEK_TO when
            // it is 0 or more; a negative value sends no SEEK_TO extra.
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0)
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);
            }
            // startService keeps the service running past unbinding; the bind below reuses the
            // same intent and happens only when no binding exists.
            startService(intent);

            // Forces showStatusText to look the title view up again.
            trackTitleView = null;

            // audioServiceBinding is set before bindService so onStart does not issue a second
            // bind while this one is pending.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(
                        intent,
                        audioServiceConnection,
                        BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream;
     * then a ringtone needs isNonCellularDevice() to be true, while notification and alarm sounds
     * skip that test. The item, the playlist folder and the type go to SetRingtoneService, and
     * each failed check gets its own long toast.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        soundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (isNonCellularDevice() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        // Passing the item as an extra requires AudioItem to be Parcelable or
                        // Serializable.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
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
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            soundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and every caller in this class passes one of the three handled
     * types.
     */
    private String soundTypeName(int type) {
        int resourceId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resourceId);
    }

    /**
     * Lowercases "Podcast", giving "podcast_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist with no tracks added here, carrying this screen's id, manual type, the
     * current shuffle order, repeat off and the episode activity class, places it in the manager's
     * current-playlist slot, then starts the EXPAND action with the resource arrays of track
     * files, titles, descriptions and types. SAVE_AFTER_EXPANDING asks the manager to write the
     * result to the playlist JSON file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast11071_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Podcast11071/podcast_playlist_39";
        playlistExpander.type = Playlist.PlaylistType.MANUAL;
        playlistExpander.shuffleMode = getPlayOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11071_Episode";
        // The skeleton travels through the manager's static slot rather than the intent, and is
        // set before the service is started.
        Podcast11071_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast11071_track_files);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast11071_track_titles);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast11071_track_descriptions);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast11071_track_types);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11071_playlist.json");
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress stays until the PLAYLIST_EXPANDED broadcast, or an ERROR carrying
        // ERROR_EXPANDING, hides it.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use or rebinds the existing one to the current playlist and
     * cache, restores the saved scroll, then handles pending auto-play once both playlist and
     * service exist. Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
     * plays and autoPlayTrack becomes -1 so it cannot replay; if the service is paused on this
     * same playlist nothing starts, but the request is still consumed.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null)
            return;

        // The adapter gets this activity as context and as both click and context-menu listener,
        // plus the playlist and the cache service, either of which may still be null.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast11071));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheSnapshot(audioCacheService);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Playback is taken over only when the service is stopped, or paused on a
                // different playlist; a paused track of this playlist is left for the user to
                // resume.
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playing))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playing))
                    playTrackAt(0);
            } else {
                // Nothing was requested, so playFirstOnConnect needs no reset.
                return;
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * Repeat mode given to each playlist the manager loads or expands, and the starting point of
     * the repeat toggle when no playlist exists.
     */
    private static Playlist.RepeatMode getPlayAll() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The local starts at SEQUENTIAL, so SEQUENTIAL is the order returned; it seeds built and
     * expanded playlists and the shuffle toggle when there is no playlist.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffle == null) {
            if (playlist != null)
                shuffle = playlist.shuffleMode;
            else if (audioService != null)
                shuffle = audioService.getShuffleMode();
            else
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    /**
     * getPreferences is private to this activity class, so the saved index does not mix with other
     * screens; with nothing saved the list scrolls to row 0.
     */
    private void restoreListScroll() {
        SharedPreferences listState = getPreferences(Context.MODE_PRIVATE);
        if (listState != null) {
            int listIndex = listState.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // Only a fully visible row counts; NO_POSITION, as with an empty list or only partly
            // visible rows, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences listState = getPreferences(Context.MODE_PRIVATE);
            if (listState != null) {
                SharedPreferences.Editor editor = listState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Playback state and current index are saved next to the scroll under
                    // playerState and currentTrack.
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
     * True only when the service is bound, a playlist exists and the service's playlist is the
     * same one by isSamePlaylist; prev, next, shuffle and the audio receiver use it to decide
     * whether to act through the service.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null)
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        return playing;
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission is granted at install, so only
     * newer versions ask Settings.System.canWrite.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * True when no TelephonyManager is available or its phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean isNonCellularDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only, removed or shared storage all make setAsSound refuse.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Swaps the refresh item for the progress layout when the menu exists; otherwise records the
     * request in refreshProgressShown for onCreateOptionsMenu to apply once the item is found.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressShown = false;
        } else {
            refreshProgressShown = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any deferred request, so a later menu creation
     * does not show progress again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshProgressShown = false;
    }

    /**
     * Publishes the current playlist through the manager's static slot and starts its SAVE action
     * for the playlist JSON; the receiver takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager.action.SAVE", null,
                this, Podcast11071_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11071_playlist.json");
        Podcast11071_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the audio service, carrying over its current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. When the service holds a
        // playlist not identical to the local one, it must at least be the same playlist by
        // isSamePlaylist, or the service is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepareComparison();
                if (!serviceList.isIdenticalTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist))
                        return;
                    // The service's own index is trusted only while the item at it matches
                    // getCurrentItem; otherwise the current item is searched in the new list by
                    // item, then by URI. Example: the service's index is -1 but it still has a
                    // current item with URI x; indexOfUri finds x at 7, so 7 becomes the new
                    // playlist's current index.
                    int oldTrack = serviceList.getCurrentIndex();
                    if (oldTrack == -1 ||
                            !AudioItem.areSame(serviceList.getItem(oldTrack), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            oldTrack = newPlaylist.indexOf(track);
                            if (oldTrack == -1)
                                oldTrack = newPlaylist.indexOfUri(track.uri);
                        } else {
                            oldTrack = -1;
                        }
                    }
                    // An index that stays -1 or out of range leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(oldTrack))
                        newPlaylist.setCurrentIndex(oldTrack);
                }
                // The playback state is copied whenever the service held a playlist, whether or
                // not the index was carried over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The handover also happens when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    // PlaylistAdapter listener methods
    @Override
    public void onItemClick(int position) {
        // Opens the episode screen for the tapped row, clearing activities above an existing
        // instance; the playlist is shared through the manager's static slot, and the launch runs
        // through AdLoader.runAfterInterstitial. Negative positions are ignored.
        if (position < 0)
            return;

        Intent intent =
                new Intent(this, Podcast11071_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast11071_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.runAfterInterstitial(
                this,
                new EpisodeLauncher(this, intent));
    }

    /**
     * Each added item uses the action as group id and the row position as item id, which is how
     * onContextItemSelected decodes it: 11 download and play, 12 download, 13 cancel, 14 stream,
     * 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 6 track info, 4 share. Rows with an
     * invalid index get no items, and without a bound cache service only info and share are
     * offered.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null) {
                // The row is the selected track only when the service is on this playlist and the
                // row is the playlist's current index.
                boolean selectedTrack = false;
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                    selectedTrack = playlist.isCurrentIndex(position);

                // Remote items not yet cached take the download branch; local or already cached
                // items take the play branch below.
                if (item != null &&
                        item.isRemote() &&
                        !item.isLocal() &&
                        !audioCacheService.isCached(item.uri)) {
                    // Download entries appear only for a cache status other than queued,
                    // downloading, downloaded or playing, and download-and-play is also hidden
                    // while the item streams. Example: a STREAMING item offers Download but not
                    // Download and play.
                    if (downloadOptionsEnabled) {
                        boolean enqueuable = false;

                        String uri = item.uri;
                        if (audioCacheService != null) {
                            CacheItem.CacheState status = audioCacheService.getStatus(uri);
                            if (status != CacheItem.CacheState.QUEUED &&
                                    status != CacheItem.CacheState.DOWNLOADING &&
                                    status != CacheItem.CacheState.DOWNLOADED &&
                                    status != CacheItem.CacheState.PLAYING)
                                enqueuable = true;
                        }

                        if (enqueuable) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(
                                        11,
                                        position,
                                        Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(
                                    12,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered only while the status is DOWNLOADING.
                    boolean cancellable = false;

                    String uri = item.uri;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getStatus(uri);
                        if (status == CacheItem.CacheState.DOWNLOADING)
                            cancellable = true;
                    }

                    if (cancellable) {
                        menu.add(
                                13,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }

                    // Stream appears for states other than streaming, downloading, downloaded and
                    // playing, so a queued item can still be streamed while it waits.
                    boolean streamable = false;

                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getStatus(item.uri);
                        if (status != CacheItem.CacheState.STREAMING &&
                                status != CacheItem.CacheState.DOWNLOADING &&
                                status != CacheItem.CacheState.DOWNLOADED &&
                                status != CacheItem.CacheState.PLAYING)
                            streamable = true;
                    }

                    if (streamable) {
                        menu.add(
                                14,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_stream);
                    }

                    // For the selected track: pause while playing, stop while playing or paused,
                    // and rewind once the position is past 0; other rows offer rewind only when
                    // the cache holds saved progress for them.
                    if (selectedTrack && audioService.isPlaying())
                        menu.add(
                                16,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_pause);
                    if (selectedTrack &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(
                                17,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_stop);
                        if (audioService != null &&
                                audioService.getPosition() > 0)
                            menu.add(
                                    18,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0)
                            menu.add(
                                    18,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                    }
                } else {
                    // In this branch the state comes from the local playlist's playbackState, not
                    // from the service.
                    AudioService.PlaybackState selectedPlayerState = playlist.playbackState;
                    // Play is hidden only for the selected track while it is Playing; pause shows
                    // during Playing or Preparing, and stop in any state except Stopped.
                    if (!selectedTrack ||
                            selectedPlayerState != AudioService.PlaybackState.Playing) {
                        menu.add(
                                15,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_play);
                    }

                    if (selectedTrack) {
                        if (selectedPlayerState == AudioService.PlaybackState.Playing ||
                                selectedPlayerState == AudioService.PlaybackState.Preparing) {
                            menu.add(
                                    16,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_pause);
                        }
                        if (selectedPlayerState !=
                                AudioService.PlaybackState.Stopped) {
                            menu.add(
                                    17,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_stop);
                        }

                        if (audioService != null &&
                                audioService.getPosition() > 0) {
                            menu.add(
                                    18,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0)
                            menu.add(
                                    18,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items with a cached copy.
                    if (item != null && audioCacheService.isCached(item.uri))
                        menu.add(
                                19,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_delete);
                }
            }

            // Track info and share are added after all other entries, for any valid row.
            menu.add(6, position, Menu.NONE, R.string.track_info);
            if (shareAllowed) {
                menu.add(
                        4,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    // ActivityBase methods
    @Override
    protected String getActivityTitleForAnalytics() {
        // The title string resource serves as the screen name for analytics.
        String title = getString(R.string.Podcast11071_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String type = "Podcast";
        return type;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] names = getResources().getStringArray(R.array.activity_000_classes);
        return names;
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

    // Activity Methods
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestSettingsPermission: if writing is
        // now allowed and a request is pending it resumes, which may still lead to the storage
        // permission prompt; otherwise the pending request is dropped. The base class always
        // receives the result as well.
        switch (requestCode) {
            case 50:
                if (canWriteSystemSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Respond to click events for the player buttons.
     *
     * @param view the button that generated the click event.
     */
    @Override
    public void onClick(View view) {
        // Player buttons: play hands this playlist to the service and plays its current index (0
        // with no playlist); pause and stop send the service's actions; prev and next go through
        // the service when it plays this playlist, otherwise only move the local cursor; shuffle
        // toggles and repeat cycles, each with a toast.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // The service's playlist is replaced before the play intent so the index
                        // refers to this list.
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

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent(
                                "Podcast",
                                "Play",
                                "Podcast11071");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                        startService(new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass())
                        );
                    break;

                case R.id.stop:
                    if (audioService != null)
                        startService(new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass())
                        );
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(
                                        audioService.getPreviousAction(),
                                        null,
                                        this,
                                        audioService.getClass())
                        );
                    } else {
                        // Without this playlist in the service, prev only moves the playlist's own
                        // cursor and redraws the list; nothing plays.
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(
                                        audioService.getNextAction(),
                                        null,
                                        this,
                                        audioService.getClass())
                        );
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceMode.MANUAL);

                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle: {
                    String msg;
                    Playlist.ShuffleMode shuffle;
                    // SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL; with no
                    // playlist the comparison uses getPlayOrder.
                    if ((playlist != null ? playlist.shuffleMode : getPlayOrder()) == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffle = Playlist.ShuffleMode.SHUFFLE;
                        msg = getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                        msg = getString(R.string.audio_shuffle_is_off);
                    }
                    if (playlist != null)
                        playlist.shuffleMode = shuffle;
                    // The service's playlist is updated as well when it plays this playlist.
                    if (isPlayingThisPlaylist())
                        audioService.getPlaylist().shuffleMode = shuffle;
                    if (toast == null)
                        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                    toast.setText(msg);
                    toast.show();
                }
                break;

                case R.id.indicator_repeat: {
                    String msg;
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with
                    // no playlist the current mode reads as OFF, so each press then selects
                    // ONE_TRACK.
                    switch (playlist != null ? playlist.repeatMode : getPlayAll()) {
                        case OFF:
                            msg = getString(R.string.repeating_current_song);
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                            break;

                        case ONE_TRACK:
                            msg = getString(R.string.repeating_all_songs);
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                            break;

                        case ALL_TRACKS:
                            msg = getString(R.string.repeat_is_off);
                            setRepeatMode(Playlist.RepeatMode.OFF, msg);
                            break;

                        default:
                            break;
                    }
                }

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position and the group id the action, as set in
        // onCreateItemContextMenu; items with id -1 belong to the base class. Every handled group
        // returns true, including those whose guard prevented any action.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1:
                // Groups 1 to 3 set ringtone, notification or alarm sounds and each needs its
                // allowed flag: with system settings writable the request goes to the
                // storage-permission step, otherwise to the settings screen first.
                if (ringtoneAllowed) {
                    if (canWriteSystemSettings())
                        setAsSoundWithPermission(1, position);
                    else
                        requestSettingsPermission(1, position);
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSystemSettings())
                        setAsSoundWithPermission(2, position);
                    else
                        requestSettingsPermission(2, position);
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSystemSettings())
                        setAsSoundWithPermission(3, position);
                    else
                        requestSettingsPermission(3, position);
                }
                break;

            // Share describes the row's item with describeTrack and sends it as plain text with
            // ACTION_SEND; a missing item or playlist shows an error toast and nothing is shared.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected =
                                playlist.getItem(position);
                        if (selected != null) {
                            String trackDescription =
                                    describeTrack(selected);
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(
                                        R.string.listening_to,
                                        AppUtils.getAppName(this, defaultColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    trackDescription);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog reads
                        // pendingTrackItem to start the fetch.
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // Only remote items that are not live streams are downloaded.
                    if (selectedItem != null &&
                            selectedItem.isRemote() &&
                            !selectedItem.type.isLiveStream()) {
                        // A fresh request code keeps this play PendingIntent distinct from earlier
                        // ones; it is handed to the download as its autoplay intent, directly when
                        // the cache service is bound, otherwise inside a DOWNLOAD intent with
                        // AUTOPLAY set.
                        int requestCode = RequestCodes.next();
                        PendingIntent playPendingIntent =
                                createPlayPendingIntent(this, playlist, position, selectedItem.title, requestCode);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(
                                        selectedItem.uri,
                                        false,
                                        true,
                                        playPendingIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                                intent.putExtra(
                                        "com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(intent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(
                                    "Podcast",
                                    "Play",
                                    "Podcast11071");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null &&
                            selectedItem.isRemote() &&
                            !selectedItem.type.isLiveStream()) {
                        // With the cache service bound the download starts directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY false starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(
                                    selectedItem.uri,
                                    false);
                        } else {
                            Intent intent = new Intent(
                                    "com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
                                    selectedItem.uri);
                            intent.putExtra(
                                    "com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; there is no intent route for it.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem =
                            playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            // Stream and play share one path, and playTrackAt picks up any saved progress from the
            // cache.
            case 14:
            case 15:
                playTrackAt(position);

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(
                        "Podcast",
                        "Play",
                        "Podcast11071");
                break;

            case 16:
                // Pause and stop act only on the row that is the service's current track of this
                // same playlist; other rows do nothing.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Rewind: for the playing track the service seeks to 0 and saved progress is reset;
            // for any other row only saved progress is reset, which needs the cache service. The
            // list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    boolean selected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (selected) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Delete goes through the bound cache service, or a DELETE intent carrying the URI
            // when it is not bound; a DELETED broadcast for a URI in this playlist makes
            // AudioCacheServiceReceiver show a toast.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(
                                    selectedItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.garvalix.alquranfull.quranmp3.extra.FROM_URI",
                                    selectedItem.uri);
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

    /**
     * Set-up order: views and layout manager first, then saved state, the AutoPlayTrack extra and
     * the playlist. An idle manager either loads the JSON playlist for expandable sources or the
     * playlist is built at once from the resource arrays; a busy manager's result arrives through
     * the receiver registered in onStart. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11071_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes never change the list's own size, so RecyclerView can skip a full layout
        // on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
            defaultColor = AppUtils.getThemeColor(this);

        // Set when a fetch was in progress before recreation; it forces a fresh playlist load
        // below.
        boolean getTrackInfo = false;
        if (savedInstanceState != null) {
            trackInfoShowing =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                getTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null)
                showStatusText(trackTitle);

            // A refresh progress that was waiting for the menu is carried over, and
            // onCreateOptionsMenu applies it.
            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play; setupRecyclerAdapter or the service connection consumes the
            // index once both playlist and service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstOnConnect = false;
        // A load or expansion still running from an earlier instance is not started again; this
        // instance waits for its broadcast.
        if (!Podcast11071_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast11071_track_types, R.array.Podcast11071_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age: 0 while the info dialog is showing or a fetch was pending, otherwise 24
                // * 60 * 60 * 1000 = 86,400,000 ms, one day.
                loadPlaylistFile((trackInfoShowing || getTrackInfo) ? 0 : (24 * 60 * 60 * 1000));
            } else {
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Podcast11071/podcast_playlist_39";
                // addTracks fills tracks from the files, titles, descriptions and types arrays and
                // returns the expander that is then configured and built.
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this, R.array.Podcast11071_track_files, R.array.Podcast11071_track_titles, R.array.Podcast11071_track_descriptions, R.array.Podcast11071_track_types);
                trackExpander.type = Playlist.PlaylistType.MANUAL;
                trackExpander.shuffleMode = getPlayOrder();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11071_Episode";
                playlist = trackExpander.build();
                setupRecyclerAdapter();
            }
        } else {
            // On a fresh start expandability is worked out here; after recreation the saved flags
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast11071_track_types, R.array.Podcast11071_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Progress shows only for an expansion, not for a plain load.
            if (Podcast11071_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        WindowManager windowManager =
                (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Builds the two managed dialogs: 2 is the track info dialog around trackInfoView, whose OK
     * and cancel both end trackInfoShowing; 3 is an indeterminate progress dialog whose cancel
     * stops a running fetch. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        });
                dialog = alertBuilder.create();
            }
            break;

            case 3: {
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling matters only while a task runs: it is interrupted, the pending item
                // forgotten, and the dialog removed so the next request gets a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the list menu, then keeps share as an always-shown icon or removes it, and keeps
     * the refresh item only when needRefreshAction; a deferred refresh progress is applied once
     * refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem groupItem = menu.findItem(R.id.share);
            if (groupItem != null) {
                groupItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (groupItem != null) {
                    groupItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    groupItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(
                menuInflater,
                menu,
                true);
    }

    /**
     * Reloads the banner into the same container when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    /**
     * Cancels any running info fetch and forgets its item before the base teardown; audioService
     * is nulled here, while unbinding already happened in onStop.
     */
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

    /**
     * recognized stays true for handled items; unhandled ones go to the base class, and an intent
     * chosen by a handled item (go to current track, preferences) is started afterwards. Repeat
     * items need a playlist, otherwise they pass to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean recognized = true;
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass())
                    );
                break;

            // Opens the episode screen at the service's current track only when it plays this
            // playlist and an index is set; otherwise a toast says there is no current track.
            case R.id.goto_current_track: {
                boolean playing = false;
                int trackNumber = -1;

                if (playlist != null && audioService != null) {
                    playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    trackNumber = playlist.getCurrentIndex();
                }
                if (playing && trackNumber != -1) {
                    intent = new Intent(this, Podcast11071_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackNumber);
                    Podcast11071_PlaylistManager.setCurrentPlaylist(playlist);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    recognized = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    recognized = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    recognized = false;
                break;

            // Shuffle items change the local playlist and, when it is playing, the service's
            // playlist, and leave recognized false so the base class also receives them.
            case R.id.shuffle_mode_off:
                if (playlist != null)
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (isPlayingThisPlaylist())
                    audioService.getPlaylist().shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                recognized = false;
                break;

            case R.id.shuffle_mode_on:
                if (playlist != null)
                    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (isPlayingThisPlaylist())
                    audioService.getPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                recognized = false;
                break;

            // The scroll is saved before expanding because the rebuilt list restores it through
            // setupRecyclerAdapter.
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(
                        "Podcast",
                        "Refresh",
                        "Podcast11071");
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            // Share text: with an active service, the listening_to text around its now-playing
            // text (skipped when it equals no_track) plus the current URI; otherwise describeTrack
            // of the local current item; with nothing found, the app name in the listening_to
            // text.
            case R.id.share: {
                String trackDescription = "";

                if (audioService != null &&
                        audioService.isActive()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0) {
                        if (!trackName.equals(
                                getString(R.string.no_track)))
                            trackDescription = getString(
                                    R.string.listening_to,
                                    trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (trackDescription.length() > 0)
                            trackDescription += " ";
                        trackDescription += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackDescription = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(
                            R.string.listening_to,
                            AppUtils.getAppName(this, defaultColor));
                }

                Intent shareIntent =
                        new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        trackDescription);
                startActivity(shareIntent);
            }
            break;

            default:
                recognized = false;
                break;
        }

        if (!recognized)
            recognized = super.onOptionsItemSelected(item);
        else if (intent != null)
            startActivity(intent);

        return recognized;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll position is saved on every pause so it survives leaving the screen.
        saveListScroll();

        retainingConfiguration = false;
    }

    /**
     * Dialog 3 starts the info fetch for pendingTrackItem; dialog 2 fills the info view from the
     * stored fields each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3:
                // Dialog 3 starts the fetch for pendingTrackItem. A missing item posts
                // Podcast11071TrackInfoErrorRunnable instead.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams: a URI not equal to lastBadHtml is fetched with a Downloader
                    // whose listener reports back; a repeated one skips the fetch and shows the
                    // dialog with an empty result.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            Podcast11071AudioDownloadListener listener =
                                    new Podcast11071AudioDownloadListener(
                                            this,
                                            item);
                            Downloader downloader =
                                    new Downloader(listener);
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                        break;
                    }

                    // Other items go through a callback-driven info task: assets are opened from
                    // the app's assets, everything else is read by URI.
                    pendingTrackItem = item;
                    Podcast11071TrackInfoCallback callback =
                            new Podcast11071TrackInfoCallback(
                                    this,
                                    item);
                    if (item.isAsset()) {
                        AssetInfoTask infoTask =
                                new AssetInfoTask(callback);
                        trackInfoTask = infoTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // Asset path: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a
                            // null or empty folder uses the URI alone.
                            if (folder != null && !"".equals(folder))
                                fileName = folder + "/" + fileName;
                            AssetFileDescriptor afd =
                                    getAssets().openFd(fileName);
                            infoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task is dropped and a reset
                            // runnable is posted instead of starting it.
                            e.printStackTrace();
                            trackInfoTask = null;

                            pendingTrackItem = null;
                            if (uiHandler != null)
                                uiHandler.post(
                                        new Podcast11071ResetTrackInfoRunnable(
                                                this,
                                                item));
                        }
                    } else {
                        StreamInfoTask infoTask =
                                new StreamInfoTask(callback);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                } else {
                    // With no item, an error runnable is posted to the UI handler.
                    if (uiHandler != null)
                        uiHandler.post(new Podcast11071TrackInfoErrorRunnable(this));
                }
                break;

            case 2:
                // The view is filled only while trackInfoShowing; for each row the heading,
                // divider and text are shown or hidden together.
                if (trackInfoShowing) {
                    if (trackInfoView != null) {
                        TextView titleView =
                                (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // A null or empty title falls back to the track_has_no_title text.
                            String title =
                                    ((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                            trackInfoTitle :
                                            getString(R.string.track_has_no_title));
                            titleView.setText(title);
                        }
                        View labelView;
                        View divider;
                        labelView = trackInfoView.findViewById(R.id.artist_heading);
                        divider = trackInfoView.findViewById(R.id.artist_line);
                        final TextView artistView =
                                (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null &&
                                trackInfoArtist.length() > 0) {
                            if (labelView != null)
                                labelView.setVisibility(View.VISIBLE);
                            if (divider != null)
                                divider.setVisibility(View.VISIBLE);
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (labelView != null)
                                labelView.setVisibility(View.GONE);
                            if (divider != null)
                                divider.setVisibility(View.GONE);
                            if (artistView != null)
                                artistView.setVisibility(View.GONE);
                        }
                        labelView = trackInfoView.findViewById(R.id.album_heading);
                        divider = trackInfoView.findViewById(R.id.album_line);
                        final TextView albumView =
                                (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null &&
                                trackInfoAlbum.length() > 0) {
                            if (labelView != null)
                                labelView.setVisibility(View.VISIBLE);
                            if (divider != null)
                                divider.setVisibility(View.VISIBLE);
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (labelView != null)
                                labelView.setVisibility(View.GONE);
                            if (divider != null)
                                divider.setVisibility(View.GONE);
                            if (albumView != null)
                                albumView.setVisibility(View.GONE);
                        }
                        labelView = trackInfoView.findViewById(R.id.year_heading);
                        divider = trackInfoView.findViewById(R.id.year_line);
                        final TextView yearView =
                                (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null &&
                                trackInfoYear.length() > 0) {
                            if (labelView != null)
                                labelView.setVisibility(View.VISIBLE);
                            if (divider != null)
                                divider.setVisibility(View.VISIBLE);
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (labelView != null)
                                labelView.setVisibility(View.GONE);
                            if (divider != null)
                                divider.setVisibility(View.GONE);
                            if (yearView != null)
                                yearView.setVisibility(View.GONE);
                        }
                        labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        divider = trackInfoView.findViewById(R.id.shoutcast_line);
                        final TextView shoutcastView =
                                (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null &&
                                trackInfoShoutcast.length() > 0) {
                            if (labelView != null)
                                labelView.setVisibility(View.VISIBLE);
                            if (divider != null)
                                divider.setVisibility(View.VISIBLE);
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (labelView != null)
                                labelView.setVisibility(View.GONE);
                            if (divider != null)
                                divider.setVisibility(View.GONE);
                            if (shoutcastView != null)
                                shoutcastView.setVisibility(View.GONE);
                        }
                        labelView = trackInfoView.findViewById(R.id.description_heading);
                        divider = trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionView =
                                (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null &&
                                trackInfoDescription.length() > 0) {
                            if (labelView != null)
                                labelView.setVisibility(View.VISIBLE);
                            if (divider != null)
                                divider.setVisibility(View.VISIBLE);
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the saved scroll is applied after the new text has
                                    // been laid out.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (labelView != null)
                                labelView.setVisibility(View.GONE);
                            if (divider != null)
                                divider.setVisibility(View.GONE);
                            if (descriptionView != null)
                                descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Shows go-to-current-track only when the service plays this playlist and it has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item =
                menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean playing = false;
            int trackNumber = -1;

            if (playlist != null && audioService != null) {
                playing = playlist.isSamePlaylist(audioService.getPlaylist());
                trackNumber = playlist.getCurrentIndex();
            }
            item.setVisible(playing && trackNumber != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setAsSoundWithPermission: a grant sets the matching sound for
     * pendingTrackIndex and a denial does nothing. The pending fields are cleared afterwards for
     * every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, returning to the screen refreshes from the manager's last recorded
     * status: EXPANDED expands again, SAVED reloads with a one-day max age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Load and/or expand playlist, if needed
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status =
                    Podcast11071_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistFile(24 * 60 * 60 * 1000);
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
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate restores, under the same keys; the scroll is captured only while
     * the info dialog shows, and the fetched item only when one is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing) {
            if (trackInfoView != null) {
                View scrollview =
                        trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    trackInfoScrollY = scrollview.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitle);
    }

    /**
     * Binds AudioService and the cache service unless already bound or binding, refreshes the
     * cache files when already bound, and registers the four local receivers; onStop undoes each
     * step. The player type comes from preferences.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bind the AudioService
        if (!audioServiceBound && !audioServiceBinding) {
            // The binding flag blocks a second bind, here or from playTrackAt, before
            // onServiceConnected sets the bound flag.
            audioServiceBinding = true;

            Intent intent = new Intent(
                    "com.garvalix.alquranfull.quranmp3.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(
                    "com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

            bindService(
                    intent,
                    audioServiceConnection,
                    BIND_AUTO_CREATE
            );
        }

        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;

            Intent intent = new Intent(
                    "com.garvalix.alquranfull.quranmp3.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService(intent);

            bindService(
                    intent,
                    audioCacheConnection,
                    Context.BIND_AUTO_CREATE |
                            Context.BIND_IMPORTANT
            );
        } else if (audioCacheBound && audioCacheService != null) {
            // Already bound from before: the shared cache file is reselected and this podcast's
            // cache merged into it, as audioCacheConnection does on first connect.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast11071_cache.dat");
        }

        // Receivers are registered only when null, matching onStop, which unregisters and nulls
        // them.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
    }

    /**
     * Teardown order: save the expandable playlist unless the manager is already saving or
     * expanding, cancel the status walk, unbind the audio service, detach the cache from the
     * adapter, ask for the cache to be saved, then unbind the cache service and unregister
     * receivers. The adapter is detached before audioCacheService is nulled, so it does not keep
     * the cache.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast11071_PlaylistManager.isSavingOrExpanding(this))
                savePlaylistFile();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheSnapshot((CacheSnapshot) null);

        // Called while audioCacheService is still set, since it is nulled just below.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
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

        // Lazily cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchDark)
    {
        if (swatch != -1)
            toolbarSwatch = swatch;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED install the manager's current playlist
     * with default repeat and shuffle, sync it into the service, rebind the adapter and refresh
     * the menu; LOADED also saves it again, and EXPANDED hides the refresh progress. NOT_LOADED
     * starts an expansion, and ERROR hides progress for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or the same one as the old local playlist, and only then is the new
                // list handed over again after syncing.
                boolean servicePlaying = false;
                if (audioService != null) {
                    servicePlaying = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                }

                Playlist.RepeatMode playAll = getPlayAll();
                Playlist.ShuffleMode shuffle = getPlayOrder();
                Playlist newPlaylist = Podcast11071_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = playAll;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    // The adapter setup also runs any pending auto-play now that a playlist
                    // exists.
                    setupRecyclerAdapter();

                    // Writes the JSON file again from the playlist as just configured.
                    savePlaylistFile();
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the file could not be loaded, the playlist is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaying = false;
                if (audioService != null) {
                    servicePlaying = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                }

                Playlist.RepeatMode playAll = getPlayAll();
                Playlist.ShuffleMode shuffle = getPlayOrder();
                Playlist newPlaylist = Podcast11071_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = playAll;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshProgress();
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11071.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned back into a PlaylistStatus with valueOf, which throws
                // for a name that is not one of its constants.
                String statusString = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Cache broadcasts: status changes redraw the list, a deletion of a URI in this playlist shows
     * a toast, a LOADED event for either cache file starts a fresh reconciliation and redraws, and
     * an error with a message is toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null)
                        playlist.indexOfUri(uri);
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    int position = -1;
                    if (playlist != null)
                        position = playlist.indexOfUri(uri);
                    if (position != -1) {
                        Toast.makeText(
                                Podcast11071.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                if (fileName != null) {
                    // Only the shared cache file and this podcast's file are of interest; LOADED
                    // events for other files are ignored.
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast11071_cache.dat")) {
                        cacheStatusTask = new CacheStatusTask();
                        if (cacheStatusTask != null)
                            cacheStatusTask.execute();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String cancelMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (cancelMessage != null && cancelMessage.length() > 0)
                    Toast.makeText(Podcast11071.this, cancelMessage, Toast.LENGTH_LONG)
                            .show();
            }
        }
    }

    /**
     * Audio service broadcasts are ignored unless the service plays this playlist. State changes
     * redraw the list, position changes update the seek bar and time text, and errors show in the
     * title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION reads as 0 milliseconds.
                    int newPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(newPosition));
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (errorText != null)
                    showStatusText(errorText);
            }
        }
    }

    /**
     * Background reconciliation of cache entries with the playlist, files on disk and the service.
     * Pinned entries lose the pin when their file is gone, unpinned DOWNLOADED entries are pinned
     * if the file exists or reset to NONE, QUEUED remote non-live items are downloaded again, and
     * PLAYING or STREAMING marks on rows other than the playing one become STOPPED. The walk stops
     * early once cancelled.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updateUI = false;
            // A local copy, so onStop clearing the field does not affect this walk.
            final AudioCacheService audioCacheService = Podcast11071.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                // Both flags come from the same storage check; without storage every file counts
                // as missing.
                boolean saveEnabled =
                        StorageUtils.isStorageAvailable();
                boolean queueEnabled =
                        StorageUtils.isStorageAvailable();

                if (audioService != null) {
                    boolean playing =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // instead, and the checks below also require playing, so no row counts as the
                    // playing track.
                    AudioItem playingItem =
                            playing ? audioService.getCurrentItem() : AudioItem.empty();

                    // Walk the playlist, make sure that streaming tracks show up
                    // as stopped if they are not playing.  Files which have been
                    // downloaded but which are no longer present should not be
                    // shown as downloaded.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String audioUri = item.uri;

                        boolean playingTrack = item.isSameAs(playingItem);

                        if (audioCacheService.containsItem(audioUri)) {
                            CacheItem cacheInfo =
                                    audioCacheService.getItem(audioUri);
                            // Pinned example: an entry whose file at getFilePath(fileName) has
                            // been deleted gets unpinned and flags a redraw; a null or empty file
                            // name counts as missing too.
                            if (cacheInfo.pinned) {
                                boolean reset = true;
                                if (saveEnabled) {
                                    if (audioCacheService != null) {
                                        if (cacheInfo.fileName != null &&
                                                cacheInfo.fileName.length() > 0) {
                                            File file =
                                                    new File(audioCacheService.getFilePath(cacheInfo.fileName));
                                            if (file.exists())
                                                reset = false;
                                        }
                                    }
                                }
                                if (reset) {
                                    audioCacheService.setPinned(audioUri, false);
                                    updateUI = true;
                                }
                            } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry always flags a redraw: pinned when the file
                                // is present, otherwise reset to NONE.
                                boolean present = false;
                                if (saveEnabled) {
                                    if (audioCacheService != null) {
                                        if (cacheInfo.fileName != null &&
                                                cacheInfo.fileName.length() > 0) {
                                            File file = new File(audioCacheService.getFilePath(cacheInfo.fileName));
                                            if (file.exists())
                                                present = true;
                                        }
                                    }
                                }
                                if (present) {
                                    audioCacheService.setPinned(audioUri, true);
                                } else {
                                    audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                }
                                updateUI = true;
                            }
                            CacheItem.CacheState status = cacheInfo.state;
                            if (queueEnabled &&
                                    status == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream())
                                    audioCacheService.downloadFile(item.uri, false);
                            } else if (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark stays only on the service's current
                                // row of this playlist.
                                if (!playing || !playingTrack) {
                                    audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    updateUI = true;
                                }
                            }
                        }

                        // The current row's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused; in any other state the row is skipped
                        // without flagging a redraw.
                        if (playing && playingTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming())
                                    audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                else
                                    audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            updateUI = true;
                        }
                    }
                } else {
                    // Same as above, but just check if downloaded tracks are present
                    int count = playlist.size();
                    // Without a bound audio service only the file checks run; play marks and the
                    // queue are left as they are.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String audioUri = item.uri;
                        if (audioCacheService.containsItem(audioUri)) {
                            CacheItem cacheInfo =
                                    audioCacheService.getItem(audioUri);
                            if (cacheInfo.pinned) {
                                boolean reset = true;
                                if (saveEnabled) {
                                    if (audioCacheService != null) {
                                        if (cacheInfo.fileName != null &&
                                                cacheInfo.fileName.length() > 0) {
                                            File file =
                                                    new File(audioCacheService.getFilePath(cacheInfo.fileName));
                                            if (file.exists())
                                                reset = false;
                                        }
                                    }
                                }
                                if (reset) {
                                    audioCacheService.setPinned(audioUri, false);
                                    updateUI = true;
                                }
                            } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean present = false;
                                if (saveEnabled) {
                                    if (audioCacheService != null) {
                                        if (cacheInfo.fileName != null &&
                                                cacheInfo.fileName.length() > 0) {
                                            File file = new File(audioCacheService.getFilePath(cacheInfo.fileName));
                                            if (file.exists())
                                                present = true;
                                        }
                                    }
                                }
                                if (present) {
                                    audioCacheService.setPinned(audioUri, true);
                                } else {
                                    audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                }
                                updateUI = true;
                            }
                        }
                    }
                }
            }

            return updateUI;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only when the walk changed something and
         * was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                if (result) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * On connect the service is taken from the binder's serviceRef. If it has no playlist or an
     * empty one it gets this one; if it holds the same playlist, that instance is adopted so both
     * sides share it and the adapter is rebound; a different playlist is left playing. Then a
     * status walk starts, pending auto-play runs, and the menu is rebuilt so go-to-current-track
     * can appear.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Called when the connection with the service is established
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else if (playlist.isSamePlaylist(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);

                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(newPlaylist);
                }

                cacheStatusTask =
                        new CacheStatusTask();
                if (cacheStatusTask != null)
                    cacheStatusTask.execute();

                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrackAt(0);
                    playFirstOnConnect = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection with the service is disconnected
            audioServiceBound = false;
        }
    };

    /**
     * On connect: select the shared cache file, merge this podcast's cache into it, enable caching
     * in the service when it plays this playlist, give the adapter the cache, and start a status
     * walk; a LOADED broadcast for these files starts another walk in AudioCacheServiceReceiver.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Called when the connection with the service is established
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast11071_cache.dat");

            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }

            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSnapshot(audioCacheService);

            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null)
                cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection with the service is disconnected
            audioCacheBound = false;
            trackInfoItem = null;

            // On disconnect the adapter loses its cache snapshot so rows stop reading the
            // disconnected service.
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSnapshot((CacheSnapshot) null);
        }
    };

    // private fields
    private boolean audioServiceBound = false;
    /**
     * Set when a bind is requested and cleared only in onStop; together with audioServiceBound it
     * prevents duplicate binds.
     */
    private boolean audioServiceBinding = false;
    /**
     * Cache service counterparts of the two flags above.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * Null until onServiceConnected; set back to null in onDestroy.
     */
    private AudioService audioService;

    // preference settings
    private boolean ringtoneAllowed = false;
    /**
     * With the ringtone, notification and alarm flags false, context groups 1 to 3 take no action;
     * share in the row menu and in the toolbar follows shareAllowed and showShareAction.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Flipped by the blinker on each run; that run shows the time when it was true and hides it
     * when it was false.
     */
    private boolean timeVisible = false;

    /**
     * Created during construction, so it posts to the looper of the thread that built the
     * activity.
     */
    private final Handler uiHandler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack extra; -1 means none, and it is reset to -1 once played.
     */
    private int autoPlayTrack = -1;


    /**
     * Toggles the current-time view's visibility on each tick and does nothing before that view
     * has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                (timeVisible ? View.VISIBLE : View.INVISIBLE));
                        timeVisible = (timeVisible ? false : true);
                    }
                }
            }
    );

    /**
     * Refreshes the seek bar and time text from the service, then reschedules itself after 1000 ms
     * while the service is playing; it stops when playback stops, the seek bar is gone or the
     * service is null. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The view is looked up once and reused; when it cannot be found the call does nothing.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }
}
