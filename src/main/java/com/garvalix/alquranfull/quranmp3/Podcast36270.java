/*
 * Shows one fixed podcast playlist in a RecyclerView and drives playback, downloads, track-info
 * lookups and sound settings for its rows. When the track arrays cannot be expanded, onCreate
 * builds the playlist straight from resource arrays. Otherwise a LOAD request goes to the playlist
 * manager, and PlaylistManagerReceiver installs whatever comes back, or sends an EXPAND request
 * when nothing was loaded. Each installed playlist is reconciled with the one AudioService already
 * holds before it reaches the adapter. Row context menus are built from the cache state and
 * playback state, and onContextItemSelected carries out the chosen action through the bound
 * services or through start intents.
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
 * Podcast list screen for one fixed playlist. It binds AudioService and AudioCacheService from
 * onStart to onStop and registers its local broadcast receivers over the same span, so every
 * service field may be null outside that window and each handler checks before use. Loading,
 * expanding and saving the playlist go through Podcast36270_PlaylistManager intents. The playlist
 * object itself travels through that class's static setCurrentPlaylist/getCurrentPlaylist, not inside the
 * intent.
 */
public class Podcast36270 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // Analytics info
    private static final String EVENT_CATEGORY = "Podcast";
    /**
     * Logged together with EVENT_CATEGORY and EVENT_SCREEN whenever playback is started from the
     * play button or from the play, stream or download-and-play menu entries. The refresh action
     * logs the literal "Refresh" instead.
     */
    private static final String EVENT_ACTION_PLAY = "Play";
    private static final String EVENT_SCREEN = "Podcast36270";

    /**
     * -1 means not yet resolved. onCreate replaces it with AppUtils.getThemeColor, and the share
     * paths pass it to AppUtils.getAppName when they build their fallback text.
     */
    int THEME_COLOR = -1;

    /**
     * KEY_PLAYER_STATE and KEY_CURRENT_TRACK are written by savePlaylistState into the activity's
     * own preferences. KEY_STATUS_TEXT lives only in the saved-instance bundle.
     */
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * These three codes serve as the runtime permission request code, as the value held in
     * pendingRequestCode and as the selector in allowedToSetSound and onRequestPermissionsResult.
     * They must stay distinct from one another.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. Only onActivityResult reads it, and there
     * it resumes the pending sound request.
     */
    private static final int REQUEST_APP_WRITE_SETTINGS = 50;

    /**
     * Each menu entry carries one of these group ids plus the row position as its item id.
     * onContextItemSelected switches on the group and passes unknown groups to super, so every id
     * must stay unique among the groups.
     */
    private static final int CONTEXT_MENU_RINGTONE_GROUP = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_GROUP = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_GROUP = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_GROUP = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_GROUP = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int CONTEXT_MENU_STREAM_GROUP = 14;
    private static final int CONTEXT_MENU_PLAY_GROUP = 15;
    private static final int CONTEXT_MENU_PAUSE_GROUP = 16;
    private static final int CONTEXT_MENU_STOP_GROUP = 17;
    private static final int CONTEXT_MENU_REWIND_GROUP = 18;
    private static final int CONTEXT_MENU_REMOVE_FROM_CACHE_GROUP = 19;

    /**
     * Ids for the managed dialogs. onCreateDialog builds each dialog once, and onPrepareDialog
     * refills it on every showDialog until removeDialog discards it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * On each bind, onStart and the cache connection select AUDIO_CACHE_FILENAME first and then
     * merge in PODCAST_CACHE_FILENAME. A LOADED broadcast for either file triggers a cache rescan.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String PODCAST_CACHE_FILENAME = "Podcast36270_cache.dat";
    /**
     * The one file name used for loading, expanding and saving this playlist, and for the load
     * intent embedded in every play intent.
     */
    private static final String PLAYLIST_FILENAME = "Podcast36270_playlist.json";

    /**
     * serviceBindRequested is set before bindService, so a second onStart while the connection is
     * still pending does not bind again. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, and -1 means none.
     * The first of the service connection or updateAdapter that finds both a playlist and a
     * service consumes it, and needsAutoPlay then falls back to track 0.
     */
    private boolean needsAutoPlay = false;
    private int autoPlayTrack = -1;
    /**
     * These fields hold a sound request across the write-settings screen, the rationale dialog and
     * the permission prompt. -1 means nothing is pending, and every outcome path resets both
     * fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * A static that gates the Download and Download-and-play entries in the row context menu.
     */
    private static boolean showDownloadActions = true;
    /**
     * A static helper that isParentReachable queries with the "material" key.
     */
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
    private MenuItem refreshMenuItem;
    /**
     * progressWhenReady records a refresh animation that was requested before the refresh menu
     * item existed. needRefreshAction decides whether that item stays in the menu. Both are kept
     * in the saved bundle.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
     */
    private boolean retainedForConfigChange;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Tasks and Threads
    private PlaylistCacheTask cacheUpdateTask;
    /**
     * The running track-info lookup. Cancelling the progress dialog or destroying the activity
     * cancels it, and showTrackInfo drops the reference once a result arrives.
     */
    TrackInfoTask trackInfoTask;

    // Track info dialog data
    int trackInfoScrollY;
    /**
     * The text of the info dialog. It is saved and restored with the activity so onPrepareDialog
     * can refill a recreated dialog without another lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private View trackInfoView;
    /**
     * The item whose info is being fetched. A non-null value is saved as "GettingTrackInfo", and
     * after recreation it makes onCreate load the playlist with a zero max age.
     */
    AudioItem trackInfoItem;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled. onPrepareDialog
     * fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Compared against a live stream uri in isDifferentFromLastHtml. When the two match, the
     * network lookup is skipped and an empty result is shown. The value is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    // End Tasks and Threads
    private boolean playlistExpandable;

    // Services
    private AudioService audioService;
    /**
     * The cacheService field stays null until the cache connection delivers the service, and
     * onStop sets it back to null after unbinding.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    /**
     * The only shown write to this field sets it to null on cache disconnect.
     */
    private CacheSnapshot trackInfoStatus;

    // Receivers
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop. That keeps registration to once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Dialog support
    private String statusText;
    /**
     * Looked up lazily by setStatusText. onStop and playTrackAt null it, so the next status update
     * looks the view up again.
     */
    private TextView trackTitleView;// track title text view on toolbar
    /**
     * The seek bar updater and the POSITION_CHANGED handler skip their work while this is null.
     * onStop sets it to null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Keeps the last swatch color reported by onToolbarSwatchReady, except the -1 value, which is
     * ignored.
     */
    private int toolbarSwatchColor;

    /**
     * The list shown by the adapter. A loaded or expanded playlist replaces it, and on connect the
     * service's own object replaces it when both are the same playlist. It also fills the
     * manager's static slot before an episode launch or a save.
     */
    Playlist playlist;

    /**
     * Always OFF, so every loaded or expanded playlist starts with repeat off.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The local starts as SEQUENTIAL and is never null at the test, so the method returns
     * SEQUENTIAL. New, loaded and expanded playlists therefore start unshuffled, and the shuffle
     * toggle treats a missing playlist as sequential.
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

    // Other data that is saved in memory
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by the shuffle toggle and setRepeatMode. Rapid taps then replace
     * its text instead of queuing one toast per tap.
     */
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastBufferPosition = -536870913;
    /**
     * ringtoneEnabled, notificationEnabled and alarmEnabled gate the sound actions in
     * onContextItemSelected. shareEnabled gates the Share row entry, and showShareAction decides
     * whether the toolbar keeps its share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    // End Other data that is saved in memory
    private boolean blinkState = false;
    /**
     * Created with the activity, so runnables posted by showTrackInfo and the track-info failure
     * paths run on the thread that created it rather than on the lookup's thread.
     */
    private final Handler handler = new Handler();
    /**
     * Records the display rotation seen in onCreate. It stays -1 when no display is returned.
     */
    private int initialRotation = -1;

    // Support methods
    static PendingIntent createPlayPendingIntent(
            Context context, Playlist playlist, int trackIndex, String title, int requestId) {
        // Callers pass a fresh RequestCodes.next() value. PendingIntents for equal intents that
        // differ only in extras would otherwise be matched to the same one, and an older track
        // index could be reused.
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestId, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService: the track index, player type 2, the playlist id
     * when one is given, the manager's action prefix, and the title when it is non-empty. It also
     * embeds a PendingIntent that starts a manager LOAD of PLAYLIST_FILENAME, so whoever receives
     * the play request can have the saved playlist loaded. The PendingIntent gets its own request
     * code so separate play intents keep separate load intents.
     */
    private static Intent createPlayIntent(
            Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra(
                "com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast36270_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", title);
        }
        Intent loadIntent = Podcast36270_PlaylistManager.createLoadIntent(
                context, PLAYLIST_FILENAME);
        PendingIntent intentOnLoad = PendingIntent.getService(
                context,
                RequestCodes.next(),
                loadIntent,
                0);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", intentOnLoad);
        return intent;
    }

    /**
     * Builds share text from title, artist, album and formatted date, followed by the uri, and
     * wraps it in the listening_to string. A title "Ep 1" with artist "Host" and album "Show", no
     * date and uri "ep1.mp3" gives "Ep 1 (Host, Show) ep1.mp3". With no title only the uri is
     * used, and with neither an empty string is wrapped. The date goes through DateParser and is
     * shown as an abbreviated date.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String scoopText = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.date;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            scoopText = audioItem.title;
            if (hasArtist || hasAlbum || hasYear) {
                scoopText += " (";
                if (hasArtist) {
                    scoopText += artist;
                    if (hasAlbum) {
                        scoopText += ", " + album;
                    }
                    if (hasYear) {
                        Date yearDate = DateParser.parse(year);
                        scoopText += ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else {
                    if (hasAlbum) {
                        scoopText += album;
                        if (hasYear) {
                            Date yearDate = DateParser.parse(year);
                            scoopText += ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasYear) {
                            Date yearDate = DateParser.parse(year);
                            scoopText += DateUtils.formatDateTime(this, yearDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                }
                scoopText += ")";
            }
            if (scoopText.length() > 0) {
                scoopText += " ";
            }
            scoopText += audioItem.uri;
        } else {
            if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
                scoopText += audioItem.uri;
            }
        }
        scoopText = getString(R.string.listening_to, scoopText);
        return scoopText;
    }

    /**
     * Records the request as pending. With storage permission already granted, it goes straight to
     * allowedToSetSound. Otherwise it either shows a rationale dialog, whose OK asks for the
     * permission with pendingRequestCode and whose other outcomes clear the pending pair, or asks
     * at once. The answer arrives in onRequestPermissionsResult under the same REQUEST_SET_* code.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            allowedToSetSound(requestCode, trackIndex);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast36270.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
    }

    /**
     * Maps the three request codes to RingtoneManager types for setAsSound. Any other code sets
     * nothing. Either way the pending request is cleared afterwards.
     */
    private void allowedToSetSound(int requestCode, int trackIndex) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND: {
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_SET_ALARM_SOUND: {
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Starts the playlist manager's LOAD action with the playlist file and the given max age. The
     * outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, which must be registered by then. onCreate passes 0 while track
     * info is pending and one day otherwise.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast36270.PlaylistManager.action.LOAD",
                null, this, Podcast36270_PlaylistManager.class);
        loadIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Called when a lookup finishes. It clears the pending task and item right away, then posts
     * the dialog work to the handler. A result that is non-null and not the reference from
     * DownloadResult.empty() adds the stream's song title after two line breaks, plus a block with
     * online status and listener and bitrate figures. Otherwise only the item's title is shown.
     * Artist, album and year are cleared, so onPrepareDialog hides those sections.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (result != null && result != DownloadResult.empty()) {
                        final String lineSep = System.getProperty("line.separator");
                        String track = audioItem.title;
                        if (result.getSongTitle().length() > 0) {
                            track = track + lineSep + lineSep + result.getSongTitle();
                        }
                        trackInfoTitle = track;

                        String listenersStatus = "";
                        if (result.status != 0) {
                            listenersStatus += getString(R.string.metadata_status_online);
                        } else {
                            listenersStatus += getString(R.string.metadata_status_offline);
                        }
                        listenersStatus += lineSep;
                        listenersStatus += getString(
                                R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        listenersStatus += lineSep;
                        listenersStatus += getString(
                                R.string.metadata_peak_listeners, result.peakListeners);
                        listenersStatus += lineSep;
                        listenersStatus += getString(
                                R.string.metadata_max_listeners, result.maxListeners);
                        listenersStatus += lineSep;
                        listenersStatus += getString(
                                R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = listenersStatus;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which is why the listeners passed in switch on the
     * button id. The cancel listener covers back-press and outside taps.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. A null uri yields false, which
     * sends a live stream straight to the empty result.
     */
    private boolean isDifferentFromLastHtml(String html) {
        boolean isDifferent = html != null && !html.equals(lastBadHtml);
        return isDifferent;
    }

    /**
     * Reads cacheService into a local once, because PlaylistCacheTask calls this off the main
     * thread while onStop may set the field to null. A null service or an empty or null name
     * yields false without touching the file system.
     */
    private boolean isCachedFileAvailable(String fileName) {
        final AudioCacheService cache = cacheService;
        return cache != null
                && fileName != null
                && fileName.length() > 0
                && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * The text is stored even when the view is missing, so onSaveInstanceState can keep it. The
     * view is looked up only when the cached reference is null.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Looks the view up lazily, the same way setStatusText does, and silently skips the update
     * when the layout has no time_current view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Brings the service's playlist in line with a freshly loaded one.
    private void syncWithService(Playlist newPlaylist) {
        // Callers have already assigned newPlaylist to the playlist field, so the identity test
        // compares the service's list with the new one. Identical lists only get the playback
        // state copied. A different playlist returns early and leaves the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepareComparison();
                if (!activePlaylist.isIdenticalTo((Object) playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by uri. For example, if one episode was added at the
                    // top, a track at index 4 is found at index 5.
                    int trackIndex = activePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(
                            activePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves newPlaylist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied so rows and menus based on playlist.playbackState
                // match what the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This line is also reached when the service had no playlist at all, so an idle
            // service adopts the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    // End Support methods

    // Interface methods
    @Override
    public void onItemClick(int i) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (i >= 0) {
            Intent podcastEpisodeIntent = new Intent(this, Podcast36270_Episode.class);
            podcastEpisodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            podcastEpisodeIntent.putExtra("TRACK_INDEX", i);
            Podcast36270_PlaylistManager.setCurrentPlaylist(playlist);
            EpisodeLauncher launcher = new EpisodeLauncher(this, podcastEpisodeIntent);
            // The episode screen is not started directly. EpisodeLauncher holds the intent, and
            // AdLoader.runAfterInterstitial decides when to run it.
            AdLoader.runAfterInterstitial(this, launcher);
        }

    }

    /**
     * The position is used both as the row index and as the item id of every entry added, which
     * onContextItemSelected reads back. Without a bound cache service, the menu offers only Track
     * info and Share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // A missing playlist or a position outside it produces an empty menu with no header.
        if (playlist == null || playlist.isValidIndex(
                position) == false) {
            return;
        }
        AudioItem audioItem = playlist.getItem(
                position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (cacheService != null) {
            boolean download = false;
            // The download branch applies to remote items that are not local and not yet cached.
            // Local or cached items take the play and pause branch further down.
            if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !cacheService.isCached(
                    audioItem.uri)) {
                download = true;
            }
            if (download) {
                if (showDownloadActions) {
                    // isDownloading ends true only when the cache state is none of QUEUED,
                    // DOWNLOADING, DOWNLOADED and PLAYING, and only then are download entries
                    // offered.
                    boolean isDownloading = false;
                    String uri = audioItem.uri;
                    if (cacheService != null) {
                        CacheItem.CacheState cacheState = cacheService.getStatus(uri);
                        if (cacheState == CacheItem.CacheState.QUEUED
                                || cacheState == CacheItem.CacheState.DOWNLOADING
                                || cacheState == CacheItem.CacheState.DOWNLOADED
                                || cacheState == CacheItem.CacheState.PLAYING) {
                            isDownloading = false;
                        } else {
                            isDownloading = true;
                        }
                    }
                    if (isDownloading) {
                        // Download-and-play is left out while the item is streaming, but plain
                        // Download is still offered.
                        if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(
                                    CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP,
                                    position,
                                    0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(
                                CONTEXT_MENU_DOWNLOAD_GROUP,
                                position,
                                0,
                                R.string.audio_context_menu_download);
                    }
                }
                boolean showCancelDownload = false;
                String uri = audioItem.uri;
                if (cacheService != null) {
                    CacheItem.CacheState cacheState = cacheService.getStatus(uri);
                    // The labelled block leaves showCancelDownload true only in the DOWNLOADING
                    // state, so Cancel download appears only for a download in progress.
                    return_value:
                    {
                        if (cacheState == CacheItem.CacheState.DOWNLOADING) {
                            showCancelDownload = true;
                            break return_value;
                        }
                        showCancelDownload = false;
                    }
                }
                if (showCancelDownload) {
                    menu.add(
                            CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP,
                            position,
                            0,
                            R.string.audio_context_menu_cancel_download);
                }
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                boolean isStreaming = false;
                if (cacheService != null) {
                    CacheItem.CacheState cacheState = cacheService.getStatus(uri);
                    if (cacheState == CacheItem.CacheState.STREAMING
                            || cacheState == CacheItem.CacheState.DOWNLOADING
                            || cacheState == CacheItem.CacheState.DOWNLOADED
                            || cacheState == CacheItem.CacheState.PLAYING) {
                        isStreaming = false;
                    } else {
                        isStreaming = true;
                    }
                }
                if (isStreaming) {
                    menu.add(
                            CONTEXT_MENU_STREAM_GROUP,
                            position,
                            0,
                            R.string.audio_context_menu_stream);
                }
                // The row counts as current only when the service holds this same playlist and the
                // row is that playlist's current index.
                boolean playingCurrent = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist());
                playingCurrent = playingCurrent && playlist.isCurrentIndex(position);
                if (playingCurrent && audioService.isPlaying()) {
                    menu.add(
                            CONTEXT_MENU_PAUSE_GROUP,
                            position,
                            0,
                            R.string.audio_context_menu_pause);
                }
                // Stop, and Rewind when the player position is above zero, are shown for the
                // current row while it is playing or paused.
                if (playingCurrent
                        && (audioService.isPlaying()
                        || audioService.isPaused())) {
                    menu.add(
                            CONTEXT_MENU_STOP_GROUP,
                            position,
                            0,
                            R.string.audio_context_menu_stop);
                    if (audioService != null) {
                        int playbackPosition = audioService.getPosition();
                        if (playbackPosition > 0) {
                            menu.add(
                                    CONTEXT_MENU_REWIND_GROUP,
                                    position,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // For any other row, Rewind appears when the cache holds saved progress above
                    // zero for that uri. For example, 30000 shows it and 0 hides it.
                    int savedPosition = cacheService.getProgress(audioItem.uri);
                    if (savedPosition > 0) {
                        menu.add(
                                CONTEXT_MENU_REWIND_GROUP,
                                position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                // This branch reads playlist.playbackState instead of asking the service. Play is
                // shown unless this row is current and that state is Playing.
                boolean playingCurrent = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist());
                playingCurrent = playingCurrent && playlist.isCurrentIndex(position);
                AudioService.PlaybackState playerState = playlist.playbackState;
                if (!playingCurrent || playerState != AudioService.PlaybackState.Playing) {
                    menu.add(
                            CONTEXT_MENU_PLAY_GROUP,
                            position,
                            0,
                            R.string.audio_context_menu_play);
                }
                if (playingCurrent) {
                    // Pause is shown while playing or preparing, and Stop in any state other than
                    // Stopped.
                    if (playerState == AudioService.PlaybackState.Playing
                            || playerState == AudioService.PlaybackState.Preparing) {
                        menu.add(
                                CONTEXT_MENU_PAUSE_GROUP,
                                position,
                                0,
                                R.string.audio_context_menu_pause);
                    }
                    if (playerState != AudioService.PlaybackState.Stopped) {
                        menu.add(
                                CONTEXT_MENU_STOP_GROUP,
                                position,
                                0,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null) {
                        int playbackPosition = audioService.getPosition();
                        if (playbackPosition > 0) {
                            menu.add(
                                    CONTEXT_MENU_REWIND_GROUP,
                                    position,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    int savedPosition = cacheService.getProgress(audioItem.uri);
                    if (savedPosition > 0) {
                        menu.add(
                                CONTEXT_MENU_REWIND_GROUP,
                                position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                // Delete is offered only when the cache reports the uri as cached.
                if (audioItem != null && cacheService.isCached(
                        audioItem.uri)) {
                    menu.add(
                            CONTEXT_MENU_REMOVE_FROM_CACHE_GROUP,
                            position,
                            0,
                            R.string.audio_context_menu_delete);
                }
            }
        }
        // Track info is always added, including when no cache service is bound.
        menu.add(CONTEXT_MENU_TRACK_INFO_GROUP, position, 0, R.string.track_info);
        if (shareEnabled) {
            menu.add(
                    CONTEXT_MENU_SHARE_GROUP,
                    position,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36270_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The candidate parent classes come from the activity_000_classes string array.
     */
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
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        switch (requestCode) {
            // Returning from the write-settings screen retries the pending request only if writing
            // is now allowed. The retry then runs the storage-permission step. A refusal clears
            // the pending pair.
            case REQUEST_APP_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        // super receives every result, including the write-settings one handled above.
        super.onActivityResult(requestCode, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service before starting the PLAY action, so the service
        // plays this list even if it held another one. With no playlist the index sent is 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                i.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                startService(i);

                String event = getEventName();
                String screenName = getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_PLAY, EVENT_SCREEN);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, previous and next go to the service.
            // Otherwise only the local cursor moves and the list is redrawn, and nothing starts
            // playing.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass()));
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
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    // MANUAL tells the playlist the user moved the cursor, as opposed to an
                    // automatic advance.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode;
            String message;
            // The toggle reads the playlist's current mode. Without a playlist, getShuffleMode
            // gives SEQUENTIAL, so the toast says shuffle is on even though nothing is stored.
            if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
            }
            // The mode is also written to the service's own playlist object, which need not be the
            // same object as this.playlist.
            if (isPlayingThisPlaylist()) {
                audioService.getPlaylist().shuffleMode = shuffleMode;
            }
            // The single toast is created on first use and reused afterwards.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        } else if (id == R.id.indicator_repeat) {
            // The cycle is OFF to ONE_TRACK to ALL_TRACKS to OFF, from the playlist's current mode.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : getRepeatModeDefault();
            switch (mode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position given in onCreateItemContextMenu, and -1 marks an
        // entry that did not come from that menu.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int group = item.getGroupId();
        switch (group) {
            // Delete goes straight to the bound cache service. When it is not bound, the same
            // request is sent as a DELETE intent with the uri under FROM_URI.
            case CONTEXT_MENU_REMOVE_FROM_CACHE_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                    "com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Download-and-play is refused for items that are not remote and for live
                    // streams, which cannot be downloaded.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()
                    ) {
                        // A fresh request code keeps this PendingIntent from matching one created
                        // for an earlier track.
                        int intentId = RequestCodes.next();
                        PendingIntent intent = Podcast36270.createPlayPendingIntent(
                                Podcast36270.this,
                                playlist,
                                position,
                                audioItem.title,
                                intentId);
                        if (intent != null) {
                            if (cacheService != null) {
                                // When the cache is not bound, the same request is sent as a
                                // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent
                                // under AUTOPLAY_INTENT.
                                cacheService.downloadFile(
                                        audioItem.uri, false, true, intent);
                            } else {
                                Intent requestDownloadIntent = new Intent(
                                        "com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                requestDownloadIntent.putExtra(
                                        "com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                                requestDownloadIntent.putExtra(
                                        "com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                                requestDownloadIntent.putExtra(
                                        "com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", intent);
                                startService(requestDownloadIntent);
                            }

                            String event = getEventName();
                            String screenName = getActivityTitleForAnalytics();
                            Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_PLAY, EVENT_SCREEN);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download uses the same filter as download-and-play and sends AUTOPLAY false on
            // the intent path.
            case CONTEXT_MENU_DOWNLOAD_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra(
                                    "com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri, false);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP: {
                // Cancelling needs the bound cache service. There is no intent path, so without a
                // service the choice does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case CONTEXT_MENU_PLAY_GROUP: {
                playTrackAt(position);

                String event = getEventName();
                String screenName = getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_PLAY, EVENT_SCREEN);
                break;
            }
            case CONTEXT_MENU_PAUSE_GROUP: {
                // Pause and stop act only when the chosen row is the service's current item of
                // this same playlist. Player type and caching are set first so the service treats
                // the request as coming from this list.
                boolean pausingCurrent = audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist());
                pausingCurrent = pausingCurrent
                        && playlist.isCurrentIndex(position);
                if (pausingCurrent) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            }
            case CONTEXT_MENU_STOP_GROUP: {
                boolean stoppingCurrent = audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist());
                stoppingCurrent = stoppingCurrent
                        && playlist.isCurrentIndex(position);
                if (stoppingCurrent) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            }
            // Rewinding the current row seeks the player to 0 and clears its saved progress. For
            // another row only the saved progress is cleared, and only when the cache is bound.
            // The list is redrawn only when one of these happened.
            case CONTEXT_MENU_REWIND_GROUP: {
                if (audioService != null && playlist != null) {
                    boolean rewindingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    rewindingCurrent = rewindingCurrent
                            && playlist.isCurrentIndex(position);
                    boolean finished = false;
                    if (rewindingCurrent) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        finished = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            finished = true;
                        }
                    }
                    if (finished) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_STREAM_GROUP: {
                playTrackAt(position);

                String event = getEventName();
                String screenName = getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_CATEGORY, EVENT_ACTION_PLAY, EVENT_SCREEN);
                break;
            }
            case CONTEXT_MENU_SHARE_GROUP: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // buildTrackDescription wraps its text in listening_to, so the
                            // app-name fallback applies only when that wrapped string is empty.
                            String scoopText = buildTrackDescription(audioItem);
                            String messageText = scoopText.length() == 0
                                    ? getString(R.string.listening_to,
                                    AppUtils.getAppName(this, THEME_COLOR))
                                    : scoopText;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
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
            }
            // Only the item is recorded here. showDialog calls onPrepareDialog, and that starts
            // the lookup for trackInfoItem.
            case CONTEXT_MENU_TRACK_INFO_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Changing a sound needs the write-settings grant first and then storage permission.
            // Each step records the request as pending so it can resume after the system screen or
            // prompt.
            case CONTEXT_MENU_RINGTONE_GROUP: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION_SOUND_GROUP: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_ALARM_SOUND_GROUP: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the selection as consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36270_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme color is resolved only once per instance, while it still holds the -1 value.
        if (THEME_COLOR == -1) {
            THEME_COLOR = AppUtils.getThemeColor(this);
        }

        boolean gettingTrackInfo = false;
        // The track-info state and the menu flags come back here rather than in
        // onRestoreInstanceState, so they are ready before the playlist decisions below.
        if (savedInstanceState != null) {
            // Restore data from bundle.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only an explicit AutoPlayTrack extra can start playback on launch, because the track-0
        // fallback is switched off here.
        needsAutoPlay = false;
        // When the manager is neither loading nor expanding, the playlist is either loaded from
        // file (expandable) or built right away from resource arrays. When it is busy, the
        // broadcast that ends its current work delivers the playlist.
        if (!Podcast36270_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast36270_track_types,
                    R.array.Podcast36270_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean notInfoMode = !(showingTrackInfo || gettingTrackInfo);
                // 1000 × 60 × 60 = 3,600,000 ms per hour, times 24 is 86,400,000 ms, or one day. A
                // pending or open track-info dialog forces 0 instead.
                loadPlaylistWithMaxAge(notInfoMode ? 1000 * 60 * 60 * 24 : 0);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id is used by expandPlaylist, so both ways of building the playlist
                // give the same identity.
                expander.id = "Podcast36270/podcast_playlist_10";
                Playlist.PlaylistExpander playlistExpander = expander.addTracks(this,
                        R.array.Podcast36270_track_files,
                        R.array.Podcast36270_track_titles,
                        R.array.Podcast36270_track_descriptions,
                        R.array.Podcast36270_track_types);
                playlistExpander.type = Playlist.PlaylistType.MANUAL;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast36270_Episode";
                playlist = playlistExpander.build();
                updateAdapter();
            }
        } else {
            // A fresh start while the manager is busy recomputes whether the playlist is
            // expandable. A recreated activity keeps the restored flags. An expansion in progress
            // shows the refresh animation, or defers it until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast36270_track_types,
                        R.array.Podcast36270_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean refreshing = Podcast36270_PlaylistManager.isExpanding(this);
            if (refreshing) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // The display rotation at creation time is recorded in initialRotation.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(
                        trackInfoView);
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            // Both the OK button and cancelling clear showingTrackInfo, so a later
                            // recreation does not reopen the dialog.
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        };
                dialog = builder.setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog. The
                // next showDialog then rebuilds and re-prepares it, which starts a new lookup.
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface contents) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                progressDialog.setOnCancelListener(listener);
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
        MenuItem item;
        // The share action is forced onto the toolbar with an icon when showShareAction is set,
        // and removed otherwise.
        if (showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
            item = null;
        }
        // The refresh item is kept only when needRefreshAction is set. An animation requested
        // before the menu existed is started now.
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

    /**
     * After a delayed ad load, the banner is requested again into the same content layout onCreate
     * used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so it cannot post results to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent = null;
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;
        switch (item.getItemId()) {
            // The current track opens only when the service holds this same playlist and it has a
            // current index. In every other case a toast says there is none, yet the item still
            // counts as handled.
            case R.id.goto_current_track: {
                boolean found = false;
                int currentTrackIndex = -1;
                if (playlist != null && audioService != null) {
                    found = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    currentTrackIndex = playlist.getCurrentIndex();
                    if (found && currentTrackIndex != -1) {
                        intent = new Intent(this, Podcast36270_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast36270_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            // The scroll position and playback state are saved before expanding, so the rebuilt
            // list can restore them.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();

                String event = getEventName();
                String screenName = getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_CATEGORY, "Refresh", EVENT_SCREEN);
                result = true;
                break;
            }
            // These repeat choices pass a null message, so setRepeatMode shows no toast.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }
            // While the service is active, the share text is its now-playing line, unless that
            // equals the no_track string, followed by the current uri. Otherwise it is the
            // description of the playlist's current item, with the app name as the last fallback.
            case R.id.share: {
                String messageText = "";
                if (audioService != null && audioService.isActive()) {
                    String byLine = audioService.getNowPlayingText();
                    if (byLine != null
                            && byLine.length() > 0 && !byLine.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, byLine);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    messageText = buildTrackDescription(playlist.getCurrentItem());
                }
                String shareText = messageText.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, THEME_COLOR))
                        : messageText;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                result = true;
                break;
            }
            // The shuffle choices leave result false, so the selection is also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (isPlayingThisPlaylist()) {
                    audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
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
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            }
        }
        // An intent built above, for the current track or for preferences, is started here and
        // marks the item handled.
        if (intent != null) {
            startActivity(intent);
            result = true;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback state are saved on every pause, so
        // restoreScrollPosition can use them after any return.
        savePlaylistState();

        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section below shows its heading, rule and text when its field is non-empty
                // and hides all three as GONE otherwise. After showTrackInfo, artist, album and
                // year are always hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = (
                                (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(
                            R.id.shoutcast_text);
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
                    TextView descriptionText = (TextView) trackInfoView.findViewById(
                            R.id.description_text);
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
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text. Scrolling earlier would be clamped to the old content
                            // height.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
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
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Picks the lookup by item type. A live stream uses Downloader, unless its uri
                // equals lastBadHtml, in which case an empty result is shown. An asset uses
                // AssetInfoTask on the packaged file, and anything else uses StreamInfoTask.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        boolean different = isDifferentFromLastHtml(audioItem.uri);
                        if (different) {
                            trackInfoItem = audioItem;
                            Downloader downloader = new Downloader(new Podcast36270TrackInfoDownloadListener(this, audioItem));
                            trackInfoTask = downloader;
                            downloader.execute(new String[] { audioItem.uri });
                        } else {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        TrackInfoListener listener = new Podcast36270TrackInfoLoadedListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            boolean showAssetError = false;
                            try {
                                String uri = audioItem.uri;
                                String folder = playlist.folder;
                                // Assets are opened relative to the playlist folder. For example,
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3", while an
                                // empty or null folder opens "a.mp3".
                                String path =
                                        (folder == null || "".equals(folder))
                                                ? uri
                                                : folder + "/" + uri;
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(
                                        path) });
                            } catch (IOException ex) {
                                showAssetError = true;
                                ex.printStackTrace();
                            }
                            // A failed asset open clears the pending state and shows the item's own
                            // title and description. The dialog is removed in a posted runnable
                            // rather than from inside this prepare call.
                            if (showAssetError) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast36270ResetTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] { audioItem.uri });
                        }
                    }
                } else {
                    // Without a pending item, for instance after the lookup was cleared, an error
                    // runnable is posted instead of starting a task.
                    if (handler != null) {
                        handler.post(new Podcast36270TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track is visible under the same test its handler uses: the service holds
        // this playlist and it has a current index.
        MenuItem showCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (showCurrentTrack != null) {
            boolean showMenu = false;
            if (playlist != null && audioService != null) {
                final boolean playingThisPlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                showMenu = (playingThisPlaylist && trackIndex != -1);
            }
            showCurrentTrack.setVisible(showMenu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is the REQUEST_SET_* value passed by setSoundWithPermission. Only a
        // grant in the first result applies the sound, to the pending track.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared after every result, including denials and codes handled by
        // super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. A status of EXPANDED expands again, SAVED reloads with
        // a one-day (86,400,000 ms) max age, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast36270_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long aDayInMillis = 1000 * 60 * 60 * 24; // one day
                loadPlaylistWithMaxAge(aDayInMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        // Restore data from bundle. All restoration occurs in onCreate().
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets the flag that onPause clears, then defers to the support library for the retained
        // object.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when set. onCreate reads its presence as a lookup in
        // progress.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing. Otherwise the key is
        // not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is refreshed from the podcast preferences on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here with the START action, not started. A bind already
        // in flight is not repeated.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it outlives the binding. When it is
        // already bound, its cache files are selected and merged again as on a new connection.
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent cacheIntent = new Intent(
                    "com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent,
                    cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.selectFile(AUDIO_CACHE_FILENAME);
            cacheService.loadAndMerge(PODCAST_CACHE_FILENAME);
        }
        // Each filter is registered once per start. The DOWNLOADED, STATUS_CHANGE,
        // ALREADY_IN_CACHE, DELETED, LOADED, CANCELLED and ERROR actions all go to
        // AudioCacheServiceReceiver.
        if (cacheServiceReceiver == null) {
            IntentFilter cacheFilter =
                    new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter stateFilter =
                    new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter(
                    "com.garvalix.alquranfull.quranmp3.Podcast36270.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction(
                    "com.garvalix.alquranfull.quranmp3.Podcast36270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction(
                    "com.garvalix.alquranfull.quranmp3.Podcast36270.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction(
                    "com.garvalix.alquranfull.quranmp3.Podcast36270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction(
                    "com.garvalix.alquranfull.quranmp3.Podcast36270.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable
                && !Podcast36270_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The adapter drops its cache snapshot before the cache service is unbound and nulled
        // below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot((CacheSnapshot) null);
        }
        // The cache save request is made while cacheService still holds the bound instance. It is
        // null when the cache was never bound.
        AudioCacheService.requestSaveCache(this, cacheService);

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
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped and the refresh animation stopped, so the next start looks
        // the views up again.
        trackTitleView = null;// track title text view on toolbar
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    // End Interface methods

    // Miscellaneous methods
    private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
        // The mode goes to the service, to the playlist and to preferences under "REPEAT_MODE" as
        // its enum name. commit writes synchronously. A toast is shown only for a non-empty
        // message.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences lastData = getSharedPreferences(
                "com.garvalix.alquranfull.quranmp3.SoundBoardActivity", MODE_PRIVATE);
        if (lastData != null) {
            SharedPreferences.Editor editor = lastData.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        boolean show = (message != null && message.length() > 0);
        if (show) {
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
     * The playlist cursor moves first. The item is then read through the adapter, and nothing is
     * sent unless both that item and the service exist.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                int position = cacheService.getProgress(audioItem.uri);
                // Saved progress is passed as SEEK_TO whenever it is not negative, so a value of 0
                // restarts the track from the beginning.
                if (position >= 0) {
                    i.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", position);
                }
            }
            startService(i);

            // Clearing the cached view makes the next setStatusText look up the toolbar title
            // again.
            trackTitleView = null;// track title text view on toolbar
            // If the activity is not bound, the play intent itself is used to bind, so later state
            // broadcasts can reach this screen.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Records the pending request. OK opens the system write-settings screen for this package
        // with code 50, and every other outcome clears the pending pair.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.garvalix.alquranfull.quranmp3"));
                                startActivityForResult(intent, REQUEST_APP_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    private void setAsSound(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, a playlist present, a valid index, not a live
        // stream, and a phone present for ringtones. The first failing check shows a toast.
        // Otherwise SetRingtoneService receives the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getSoundTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                        i.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        i.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(i);
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int titleId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String typeName = getString(titleId);
        return typeName;
    }

    private static String getEventName() {
        // With EVENT_CATEGORY "Podcast", this returns "podcast_event".
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        final Intent expandIntent = new Intent(
                "com.garvalix.alquranfull.quranmp3.Podcast36270.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast36270_PlaylistManager.class);
        // The static slot receives a playlist carrying only the id and modes. The tracks come from
        // the resource array ids in the intent.
        final Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.id = "Podcast36270/podcast_playlist_10";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast36270_Episode";
        Podcast36270_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra(
                "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast36270_track_files);
        expandIntent.putExtra(
                "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast36270_track_titles);
        expandIntent.putExtra(
                "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast36270_track_descriptions);
        expandIntent.putExtra(
                "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast36270_track_types);
        expandIntent.putExtra(
                "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // With SAVE_AFTER_EXPANDING set, the expanded list is written to PLAYLIST_FILENAME without
        // a separate save request.
        expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The animation keeps running until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
        // it.
        startRefreshAnimation();
    }

    private void updateAdapter() {
        // The check covers calls made before the RecyclerView exists.
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The first call creates the adapter, with cacheService possibly still null. Later calls
        // swap in the playlist and, when bound, the cache snapshot.
        if (adapter == null) {
            PlaylistAdapter plAdapter =
                    new PlaylistAdapter(
                            this, this, this, playlist, cacheService,
                            R.layout.podcast_list_row_podcast36270);
            adapter = plAdapter;
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter plAdapter = (PlaylistAdapter) adapter;
            if (adapter != null) {
                plAdapter.setPlaylist(playlist);
                if (cacheService != null) {
                    plAdapter.setCacheSnapshot(cacheService);
                }
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // An auto-play request plays only if the service is stopped, or paused on another
            // playlist. The request is consumed either way, so it runs at most once.
            if (autoPlayTrack >= 0) {
                boolean isThisPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isThisPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                needsAutoPlay = false;
            } else if (needsAutoPlay) {
                boolean isThisPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isThisPlaying)) {
                    playTrackAt(0);
                }
                needsAutoPlay = false;
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M, writing system settings needs no runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasPhone() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager is treated as a phone. Only an explicit PHONE_TYPE_NONE blocks
        // ringtones.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The saved first row defaults to 0, so a first launch starts at the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // With no fully visible row, 0 is stored. playbackState must be non-null, because its
            // name is written.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = false;
        // True only when both the service and the playlist exist and the service holds this same
        // playlist. Every service-side relay of a user action uses this test.
        playingThisPlaylist = audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return playingThisPlaylist;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so read-only storage also blocks setting sounds.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Setting the progress layout as the action view replaces the refresh icon with a
            // spinner.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            // Started again once the refresh menu item exists.
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Saves the playlist through the playlist manager service.
     */
    private void savePlaylist() {
        // The playlist must be in the static slot before the SAVE intent starts, because only the
        // file name travels in the intent.
        final Intent saveIntent = new Intent(
                "com.garvalix.alquranfull.quranmp3.Podcast36270.PlaylistManager.action.SAVE",
                null,
                Podcast36270.this,
                Podcast36270_PlaylistManager.class);
        saveIntent.putExtra(
                "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast36270_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // End Miscellaneous methods

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // When the connection arrives, an empty service receives this playlist, and a service
        // already holding the same playlist hands its own object to this screen and the adapter. A
        // service on another playlist is left alone. Then the cache rescan and any pending
        // auto-play run, and the auto-play here does not check the service state.
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Bound to the audio service; get its instance from the binder
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else if (playlist.isSamePlaylist(activePlaylist)) {
                    playlist = activePlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }
                cacheUpdateTask = new PlaylistCacheTask();
                if (cacheUpdateTask != null) {
                    cacheUpdateTask.execute();
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrackAt(0);
                    needsAutoPlay = false;
                }
            }
            // The options menu is rebuilt so Go to current track reflects the new service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService field keeps its reference.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Bound to the cache service; get its instance from the binder
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheServiceBound = true;
            // The audio cache file is selected before the podcast cache is merged into it. A
            // LOADED broadcast for either file later triggers another rescan.
            cacheService.selectFile(AUDIO_CACHE_FILENAME);
            cacheService.loadAndMerge(PODCAST_CACHE_FILENAME);
            // Caching is turned on in the service only when it is playing this same playlist.
            if (audioService != null && playlist != null) {
                boolean isThisPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (isThisPlaying) {
                    audioService.setCacheEnabled(true);
                }
            }
            // Must call this so RecyclerView Adapter knows about cacheService
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(cacheService);
            }

            // A rescan starts on every cache connection, because cached files may have changed
            // while unbound.
            cacheUpdateTask = new PlaylistCacheTask();
            if (cacheUpdateTask != null) {
                cacheUpdateTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnect clears only the flag and the adapter's snapshot, while cacheService keeps
            // its reference.
            cacheServiceBound = false;
            trackInfoStatus = null;
            // Must call this so RecyclerView Adapter has nothing out of date
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot((CacheSnapshot) null);
            }
        }
    };

    // Toggles the current time text between visible and invisible.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips blinkState while the view exists. Starting from false, the first run
            // hides the text and the next shows it.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    // Updates the seek bar once a second while playing.
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // After each update the runnable reposts itself 1000 ms later, but only while the
            // service is playing. A position of -1 shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };


    // Receivers
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                // Download status has changed so tell the adapter to redraw.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only for uris that belong to this playlist.
                String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && playlist != null && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast36270.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files this screen uses trigger a rescan and a redraw.
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(AUDIO_CACHE_FILENAME)
                            || filename.equals(PODCAST_CACHE_FILENAME)) {

                        // Cache information changed.
                        // Update the cached status of the tracks.
                        cacheUpdateTask = new PlaylistCacheTask();
                        if (cacheUpdateTask != null) {
                            cacheUpdateTask.execute();
                        }
                        // Download status has changed so tell the adapter to redraw.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {

                // Error messages are shown only when non-empty.
                String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast36270.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this playlist. That includes the
            // case where the service is not bound.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                int newPlayerType = intent.getIntExtra(
                        "com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar. The time text view is looked up lazily, as
                // setCurrentTimeText does.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {

                // Playback errors replace the toolbar title text through setStatusText.
                String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.Podcast36270.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // isThisPlaying is worked out against the old playlist before it is replaced. A
                // service with no playlist also counts as playing this one.
                boolean isThisPlaying = false;
                if (audioService != null) {
                    Playlist service = audioService.getPlaylist();
                    isThisPlaying = (service == null || service.isSamePlaylist(playlist));
                }
                final Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The new playlist comes from the manager's static slot. Its repeat and shuffle
                // modes are reset to OFF and SEQUENTIAL whatever was stored.
                final Playlist newPlaylist = Podcast36270_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    updateAdapter();
                    // A loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    // After syncWithService the list goes to the service again, so even a service
                    // on an identical playlist ends up holding this object.
                    if (isThisPlaying) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast36270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When nothing could be loaded, the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast36270.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isThisPlaying = false;
                if (audioService != null) {
                    Playlist service = audioService.getPlaylist();
                    isThisPlaying = (service == null || service.isSamePlaylist(playlist));
                }
                final Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Podcast36270_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    updateAdapter();
                    if (isThisPlaying) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The refresh animation stops after any expansion result, including one without a
                // playlist.
                stopRefreshAnimation();
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast36270.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast36270.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {

                // Something went wrong
                String status = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant.
                    PlaylistStatus pls = PlaylistStatus.valueOf(status);
                    switch (pls) {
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
    // End Receivers

    // Tasks and Threads
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Object> {
        public PlaylistCacheTask() {
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on a background thread and reads the activity's fields directly. It reconciles each
         * row's cache entry with the files on disk and the service state. The Boolean result,
         * boxed as Object, tells onPostExecute whether anything changed.
         */
        @Override
        protected Object doInBackground(Void... none) {
            // A local copy keeps one reference for the whole scan, even if onStop nulls the field
            // meanwhile.
            final AudioCacheService cacheService = Podcast36270.this.cacheService;
            boolean changed = false;

            // Without a playlist or a cache service, the scan reports no change.
            if (playlist == null || cacheService == null) {
                if (playlist != null) {
                    AudioCacheService cache = cacheService;
                }
                return changed;
            }
            boolean externalAllowed = StorageUtils.isStorageAvailable();
            boolean mobileAllowed = StorageUtils.isStorageAvailable();

            if (audioService != null) {
                boolean isThisPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // When another playlist is active, AudioItem.empty() is used for the current-track
                // comparison.
                AudioItem currentTrack = (isThisPlaying)
                        ? audioService.getCurrentItem()
                        : AudioItem.empty();
                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                        if (cacheService.containsItem(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            // A pinned entry whose file is gone, or whose storage is unavailable,
                            // is unpinned. A DOWNLOADED entry is pinned when its file exists and
                            // reset to NONE otherwise. Both outcomes count as a change.
                            if (cacheItem.pinned) {
                                boolean isCloudOk = externalAllowed
                                        && isCachedFileAvailable(cacheItem.fileName);
                                if (!isCloudOk) {
                                    cacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // If cache item is downloaded, check whether downloaded file still exists
                                boolean exists = externalAllowed
                                        && isCachedFileAvailable(cacheItem.fileName);
                                if (exists) {
                                    cacheService.setPinned(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued downloads are resumed for remote, non-live items only.
                            if (mobileAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                // Resume a queued download
                                if (audioItem.isRemote()
                                        && !audioItem.type.isLiveStream()
                                    ) {
                                    cacheService.downloadFile(audioItem.uri, false);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                                boolean isPlaying = isCurrentTrack && isThisPlaying;
                                if (!isPlaying) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The row that is playing takes STREAMING, PLAYING or PAUSED from the
                        // service. A stopped service leaves its cache state unchanged.
                        if (isCurrentTrack && isThisPlaying) {
                            CacheItem.CacheState cacheState = null;
                            if (audioService.isPlaying()) {
                                cacheState = (audioService.isStreaming())
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            } else if (audioService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            if (cacheState != null) {
                                cacheService.setStatus(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Audio service not available so just check cached files.
                int count = playlist.size();
                // Without the audio service, only the file-existence checks run. Queued downloads
                // and playing marks are left as they are.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (cacheService.containsItem(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                boolean isCloudOk = externalAllowed
                                        && isCachedFileAvailable(cacheItem.fileName);
                                if (!isCloudOk) {
                                    cacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // If cache item is downloaded, check whether downloaded file still exists
                                boolean exists = externalAllowed
                                        && isCachedFileAvailable(cacheItem.fileName);
                                if (exists) {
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
            return changed;
        }

        /**
         * This runs on the main thread. The list is redrawn only for a scan that was not cancelled
         * and changed something.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                // Playlist status changed so tell the adapter to redraw.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    // End Tasks and Threads
}
