/*
 * Shows one podcast playlist as a list and lets the user play, download, share and inspect its
 * tracks, keeping the list in step with AudioService for playback and AudioCacheService for
 * downloaded files. The playlist is either built here from resource arrays or loaded and expanded
 * by the playlist manager service, which answers with local broadcasts; setupRecyclerView then
 * hands it to the adapter. onStart binds both services and registers four local receivers, and
 * onStop saves, unbinds and unregisters, so service references are live only between those calls.
 * On each connection the playlist is shared with the player, and a CacheSyncTask reconciles cache
 * records with files and playback state.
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

import com.garvalix.alquranfull.quranmp3.CacheItem.CacheState;
import com.garvalix.alquranfull.quranmp3.Playlist.AdvanceMode;
import com.garvalix.alquranfull.quranmp3.Playlist.PlaylistExpander;
import com.garvalix.alquranfull.quranmp3.Playlist.PlaylistType;
import com.garvalix.alquranfull.quranmp3.Playlist.RepeatMode;
import com.garvalix.alquranfull.quranmp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Podcast11064 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Gates the download entries of the row context menu. It is static, so one value serves every
     * instance of this screen.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * Shared helper that isParentReachable asks whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * Last text passed to setTrackTitle. onSaveInstanceState stores it under StatusText and
     * onCreate reapplies it, so a message shown in the title view survives recreation.
     */
    private String statusText;
    /**
     * The four receivers are non-null only between onStart, which registers them with
     * localBroadcastManager, and onStop, which unregisters and clears them. The null checks in
     * onStart keep each one from being registered twice.
     */
    private Podcast11064.AudioServiceReceiver audioServiceReceiver;
    private Podcast11064.AudioCacheServiceReceiver audioCacheServiceReceiver;
    private Podcast11064.SetRingtoneReceiver setRingtoneReceiver;
    private Podcast11064.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Most recently started cache reconciliation. A new task is created on each service connection
     * and on a cache LOADED broadcast, and onStop cancels the one held here.
     */
    private Podcast11064.CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
     * fills it, and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is reset to 0 for each newly fetched
     * result, saved as TrackInfoScrollY, and applied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog. fillTrackInfo sets all six fields and
     * onSaveInstanceState saves them, so the dialog can be refilled after recreation without
     * another fetch. fillTrackInfo always writes empty album, artist and year, so onPrepareDialog
     * hides those sections for freshly fetched info.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind the progress dialog (id 3). It is parceled on save,
     * so a recreated screen knows a fetch was under way. It is cleared when the result is shown or
     * the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track URI that isDifferentHtml compares against: a live stream whose URI equals it gets an
     * empty result at once instead of a new download. It is saved and restored under LastBad7Html,
     * and it is volatile, so a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is handled by the playlist manager (loaded, expanded and saved as
     * JSON) rather than built in place from resource arrays. It decides whether onStop saves the
     * playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once the playlist and the audio service are both
     * available. Each path that acts on it clears it.
     */
    private boolean playFirstTrack;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, held only while needRefreshAction keeps it in the menu.
     * startRefreshAnimation and stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the options menu existed. onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu. It is set for expandable playlists,
     * which can be expanded again on demand.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the track info dialog is shown until its OK button or a cancel clears
     * it. It is saved so a recreated screen knows to restore the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Playlist this screen shows. When the audio service already plays the same playlist, the
     * service's instance is adopted here, so both sides share one object with its current index
     * and state.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot trackCacheState;
    /**
     * Player views are looked up lazily through findViewById and cleared in onStop, so the next
     * start looks them up again.
     */
    private SeekBar timeSeekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last swatch colour reported by onToolbarSwatchReady; reports of -1 are ignored.
     */
    private int toolbarSwatch;
    /**
     * Stays -1 until onCreate resolves the theme colour. The share fallback passes it to
     * AppUtils.getAppName.
     */
    int themeColor = -1;
    /**
     * Ringtone menu type (1 ringtone, 2 notification, 3 alarm) and the track index waiting for a
     * permission answer. Both are set together before any prompt and reset together to -1, which
     * means nothing is pending. onActivityResult acts only when both differ from -1.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Enable the ringtone, notification and alarm context actions, which are groups 1, 2 and 3 in
     * onContextItemSelected.
     */
    private boolean ringtoneItemsEnabled;
    private boolean notificationItemsEnabled;
    private boolean alarmItemsEnabled;
    /**
     * Which visibility the blink timer applies next to the current time label.
     */
    private boolean timeVisible;
    /**
     * Default play mode, read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode;
    /**
     * One Toast is reused for repeat and shuffle messages, so a new message replaces the text of
     * the previous one instead of queuing another toast.
     */
    private Toast toast;
    private int defaultProgress;
    private int defaultDuration;
    /**
     * The Binding flag is set just before bindService, and the Bound flag is set when the
     * connection arrives. onStart binds only when both are false, so a bind still in progress is
     * not repeated. onStop resets both after unbinding.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * shareEnabled controls the share context action; shareActionVisible keeps the share item in
     * the options menu.
     */
    private boolean shareEnabled;
    private boolean shareActionVisible;
    /**
     * True from onRetainCustomNonConfigurationInstance, during a configuration change, until the
     * next onPause.
     */
    private boolean retainingConfig;
    /**
     * Created in the constructor, so it posts to the thread that constructed the activity, which
     * is the main thread. Dialog work from showTrackInfo and onPrepareDialog goes through it.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int screenRotation;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 when there is none. It is consumed
     * once, by setupRecyclerView or by the audio service connection, whichever finds both playlist
     * and service first.
     */
    private int autoPlayTrack;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Refreshes the seek bar and time label from the audio service, and reschedules itself while
     * playback runs.
     */
    private Runnable progressUpdater;
    /**
     * Switches the current time label between visible and hidden on each tick.
     */
    private BlinkTimer timeBlinker;
    /**
     * Wraps createPlayIntent in a service PendingIntent used as the auto-play action of a
     * download. The request code is the caller's notification id, so each download gets its own
     * PendingIntent. With flags 0, an existing PendingIntent with the same request code and an
     * equal intent is returned unchanged, old extras included.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int continuationNotificationId) {
        Intent intent = createPlayIntent(context, playlist, index, title);
        int flags = 0;
        return PendingIntent.getService(context, continuationNotificationId, intent, flags);
    }
    /**
     * Builds an explicit PLAY intent for AudioService. It carries the track index, player type 2
     * (the value this screen passes everywhere), the playlist id when a playlist is given, this
     * screen's playlist manager action prefix, and a title only when the title is non-empty.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        String action = "com.garvalix.alquranfull.quranmp3.audio.action.PLAY";
        Uri data = null;
        Intent intent = new Intent(action, data, context, AudioService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", index);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
        // Without a playlist, no id is sent and only the index identifies the track.
        if(playlist != null) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast11064_PlaylistManager.getActionPrefix());
        if(title != null && !title.isEmpty()) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", title);
        }
        // The embedded load intent lets the service reload this screen's saved playlist file if it
        // no longer holds the playlist in memory. RequestCodes.next() keeps its request code
        // distinct.
        Intent loadIntent = Podcast11064_PlaylistManager.createLoadIntent(context, "Podcast11064_playlist.json");
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent,
                data == null ? 0 : 0));
        return intent;
    }
    /**
     * Builds the share text for one item. With a title, any of artist, album and date follow in
     * parentheses, joined by commas, then a space and the URI; without a title, the URI alone is
     * used. Example: title Ep 1, artist Ann, album Talks, no date and uri ep1.mp3 give Ep 1 (Ann,
     * Talks) ep1.mp3, which is then wrapped in the listening_to string. A null item yields
     * listening_to over an empty string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if(item != null) {
            text = item.title;
            if(text == null || text.length() <= 0) {
                if(item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String pubDate = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = pubDate != null && pubDate.length() > 0;
                if(hasArtist || hasAlbum || hasDate) {
                    text += " (";
                    if(hasArtist) {
                        text += artist;
                        if(hasAlbum) {
                            text += ", " + album;
                        }
                        if(hasDate) {
                            // Dates go through DateParser and are rendered in the abbreviated
                            // system date format, so the wording follows the device locale.
                            java.util.Date itemDate = DateParser.parse(pubDate);
                            text += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasAlbum) {
                        text += album;
                        if(hasDate) {
                            java.util.Date itemDate = DateParser.parse(pubDate);
                            text += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasDate) {
                        java.util.Date itemDate = DateParser.parse(pubDate);
                        text += DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    text += ")";
                }
                text = (text.length() > 0 ? text + " " : text) + item.uri;
            }
        }
        text = this.getString(R.string.listening_to, new Object[]{text});
        return text;
    }
    /**
     * Second step of setting a ringtone, which needs WRITE_EXTERNAL_STORAGE. The menu type and
     * index are stored first, so the rationale dialog and onRequestPermissionsResult can finish
     * the job later. If permission is already granted, the sound is set at once. Otherwise the
     * user gets an explanation first, when the system asks for a rationale, or the permission is
     * requested directly with the menu type as request code.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingItemIndex = trackIndex;
        int status = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // Any result other than PERMISSION_GRANTED means storage access is still missing.
        if(status != PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale only after an earlier refusal. In that case the user
            // sees the explanation first, and the request starts only from its OK button.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        // The request code is read back from pendingPermissionType, which holds
                        // the menu type set above.
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Podcast11064.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast11064.this.pendingPermissionType);
                            return;
                        // The Cancel button drops the pending request, so a later permission
                        // result has nothing stale to act on.
                        default:
                            Podcast11064.this.pendingPermissionType = -1;
                            Podcast11064.this.pendingItemIndex = -1;
                            return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Podcast11064.this.pendingPermissionType = -1;
                        Podcast11064.this.pendingItemIndex = -1;
                    }
                };
                this.showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // With no rationale needed, the permission is requested straight away. The answer
                // comes to onRequestPermissionsResult with this menu type as request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            int ringtoneTypeCode;
            // Menu type 3 maps to TYPE_ALARM, because setRingtone and getRingtoneTypeName accept only
            // RingtoneManager types. Any other menu type does nothing and just clears the pending state.
            switch(ringtoneType) {
            case 1:
                ringtoneTypeCode = RingtoneManager.TYPE_RINGTONE;
                this.setRingtone(trackIndex, ringtoneTypeCode);
                break;
            case 2:
                ringtoneTypeCode = RingtoneManager.TYPE_NOTIFICATION;
                this.setRingtone(trackIndex, ringtoneTypeCode);
                break;
            case 3:
                ringtoneTypeCode = RingtoneManager.TYPE_ALARM;
                this.setRingtone(trackIndex, ringtoneTypeCode);
                break;
            default:
            }
            // The pending state is cleared after the immediate path as well, so no later callback
            // repeats the action.
            this.pendingPermissionType = -1;
            this.pendingItemIndex = -1;
        }
    }
    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist, passing a
     * maximum age in milliseconds. The answer arrives in PlaylistManagerReceiver as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts a fresh expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11064.PlaylistManager.action.LOAD", null, this, Podcast11064_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11064_playlist.json");
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    /**
     * Finishes an info fetch. It clears the task and pending item at once, so a save in between no
     * longer records a fetch in progress, and then posts the dialog swap to the handler.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if(this.handler != null) {
            Runnable r = new Runnable() {
                public final void run() {
                    // The order matters. The progress dialog goes first, and the fields are filled
                    // before showDialog(2), because showDialog runs onPrepareDialog, which reads
                    // them. The scroll offset starts at the top for the new result.
                    Podcast11064.this.removeDialog(3);
                    Podcast11064.this.fillTrackInfo(item, result);
                    Podcast11064.this.trackInfoScrollY = 0;
                    Podcast11064.this.showingTrackInfo = true;
                    Podcast11064.this.showDialog(2);
                    Podcast11064.this.isDifferentHtml(item.uri);
                }
            };
            this.handler.post(r);
        }
    }
    /**
     * Fills the dialog fields from the item and an optional server result. A result other than
     * DownloadResult.empty() (compared by reference) adds the current song under the title. It
     * also adds a five-line block: online or offline status, current and unique listeners, peak,
     * maximum and bitrate.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcast;
        if(result != null && result != DownloadResult.empty()) {
            String lineEnd = System.getProperty("line.separator");
            // Example: title Live Radio and song title Morning Show give Live Radio, a blank line,
            // then Morning Show. An empty song title leaves the item title alone.
            this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineEnd + lineEnd + result.getSongTitle() : item.title;
            // Any non-zero status counts as online.
            int statusResId = result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcast = this.getString(statusResId) + lineEnd + this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + lineEnd + this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + lineEnd + this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + lineEnd + this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }
    /**
     * Applies a repeat mode to the bound service and to this playlist, then persists it under
     * REPEAT_MODE with a synchronous commit. The toast appears only for a non-empty message: the
     * repeat button passes one, while the options menu items pass null and change the mode
     * silently.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            if(message != null && message.length() > 0) {
                if(this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if(this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }
    /**
     * Both buttons share one click listener, which tells them apart by the which argument. A back
     * press or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    private static boolean hasPlayerControls() {
        return false;
    }
    /**
     * True only when the cache service is bound, the name is non-empty and the resolved file
     * exists on disk. An unbound service therefore reads the same as a missing file.
     */
    private boolean isCachedFilePresent(String path) {
        AudioCacheService cacheService = this.audioCacheService;
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }
    /**
     * True for any non-null value that differs from lastBadHtml. A null lastBadHtml makes every
     * non-null URI differ.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }
    /**
     * First step of setting a ringtone on Android 6 and later. Writing system sounds needs the
     * WRITE_SETTINGS grant, which the user gives on a system settings page rather than in a
     * runtime dialog. After the explanation, the page is opened for a result with request code 50,
     * and onActivityResult resumes with the stored type and index.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingItemIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent requestIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package URI opens the settings page for this application only.
                    requestIntent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
                    Podcast11064.this.startActivityForResult(requestIntent, 50);
                    return;
                default:
                    Podcast11064.this.pendingPermissionType = -1;
                    Podcast11064.this.pendingItemIndex = -1;
                    return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Podcast11064.this.pendingPermissionType = -1;
                Podcast11064.this.pendingItemIndex = -1;
            }
        };
        this.showPermissionDialog(message, clickListener, cancelListener);
    }
    /**
     * Hands a newly loaded or expanded playlist to the audio service while keeping the service's
     * place. Both callers assign the new playlist to the playlist field first, so the identity
     * check compares the service's list with it. A service playing some other playlist is left
     * untouched by the early return. Otherwise the service's index is carried over, the playback
     * state is copied, and the service takes the new list.
     */
    private void attachServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepareComparison();
                if(!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index does not match the item actually playing, that item
                    // is looked up by identity, then by URI. Example: service index 4, but the
                    // current item now sits at position 6; indexOf finds 6. If neither lookup
                    // finds it, -1 fails isValidIndex and the new list keeps its own index.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied even when the lists are identical, so the rows show the live play state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist yet.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }
    /**
     * Shows text in the track title view and keeps it in statusText for onSaveInstanceState. The
     * view is looked up lazily because playTrack and onStop reset the cached reference.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }
    private static boolean showsNowPlayingText() {
        return false;
    }
    /**
     * Starts playback of one row. The item comes from the adapter, so nothing plays before
     * setupRecyclerView has installed one. The service gets this playlist, then a play intent with
     * the index and, when the cache holds a saved position of 0 or more, a SEEK_TO offset. If the
     * service is not bound yet, the same intent is used to bind it.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            // The playlist's cursor moves first, even when no item or service is available below.
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = adapter.getItem(index);
        }
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setCacheEnabled(true);
            int seekTo = -1;
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", index);
            if(this.audioCacheService != null) {
                seekTo = this.audioCacheService.getProgress(item.uri);
                // A negative value means there is no saved position, so no SEEK_TO extra is sent.
                if(seekTo >= 0) {
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);
                }
            }
            this.startService(intent);
            // Cleared so setTrackTitle finds the title view again.
            this.trackTitleView = null;
            if(!this.audioServiceBound) {
                this.audioServiceBinding = true;
                this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }
    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
     * and the item is not a live stream. A ringtone (but not a notification or alarm sound) also
     * requires a device with a phone. Each failed check shows its own toast. On success,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * its answer comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtone(int index, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        String ringtoneTypeName = this.getRingtoneTypeName(ringtoneType);
                        String text = this.getString(R.string.unable_to_set_live_stream, new Object[]{ringtoneTypeName});
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else if(this.hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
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
            String ringtoneTypeName = this.getRingtoneTypeName(ringtoneType);
            String text = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{ringtoneTypeName});
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Fixed at true. The audio service connection passes it to setCacheEnabled when handing over
     * or adopting the playlist.
     */
    private static boolean isCacheEnabled() {
        return true;
    }
    /**
     * Accepts only RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. A menu type such as 3 throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch(ringtoneType) {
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
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(resId);
    }
    private static boolean showsLoadedMessage() {
        return false;
    }
    /**
     * Lower-cases the activity type and appends _event, giving podcast_event.
     */
    private static String getAnalyticsEvent() {
        String subKey = "Podcast";
        subKey = subKey.toLowerCase();
        return subKey + "_event";
    }
    /**
     * Starts a full rebuild of the playlist. A shell playlist is built with this screen's folder,
     * manual type, playback order, repeat off and episode class, and placed in the manager's
     * static slot. The intent names the four resource arrays (files, titles, descriptions and
     * track types) and the JSON file to save to afterwards. Completion arrives as
     * PLAYLIST_EXPANDED; a failure arrives as an ERROR broadcast whose ERROR_EXPANDING status
     * stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11064.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
                Podcast11064_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.folder = "Podcast11064/podcast_playlist_32";
        expander.type = PlaylistType.MANUAL;
        ShuffleMode shuffleMode = this.getPlaybackOrder();
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = RepeatMode.OFF;
        expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11064_Episode";
        Playlist preparingPlaylist = expander.build();
        Podcast11064_PlaylistManager.setLoadedPlaylist(preparingPlaylist);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11064_track_files);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11064_track_titles);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11064_track_descriptions);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11064_track_types);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11064_playlist.json");
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }
    /**
     * Installs the playlist in the list. On the first call it creates the adapter, when the cache
     * service may still be null. Later calls swap in the playlist and, when bound, the cache
     * service. It then restores the saved scroll row and honours a pending auto-play request.
     */
    private void setupRecyclerView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService,
                        R.layout.podcast_list_row_podcast11064);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if(this.audioCacheService != null) {
                        adapter.setCacheSnapshot(this.audioCacheService);
                    }
                }
            }
            this.restoreScrollPosition();
            if(this.playlist != null && this.audioService != null) {
                // A requested track starts only when the service is stopped, or paused on a
                // different playlist. A paused track of this same playlist, or anything playing,
                // is left alone. The request is consumed either way, so it never fires twice.
                if(this.autoPlayTrack >= 0) {
                    boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else {
                    if(!this.playFirstTrack) {
                        return;
                    }
                    boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrack(0);
                    }
                }
                this.playFirstTrack = false;
            }
        }
    }
    /**
     * Returns ShuffleMode.SEQUENTIAL, the order applied to each playlist this screen builds or
     * loads.
     */
    private ShuffleMode getPlaybackOrder() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Scrolls to the row that saveListState stored in this activity's private preferences
     * (getPreferences with mode 0). Uses row 0 when nothing is stored.
     */
    private void restoreScrollPosition() {
        int listIndex = 0;
        if(this.layoutManager != null) {
            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                listIndex = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
        }
    }
    /**
     * Records the first fully visible row, plus the playlist's playback state name and current
     * index, with a synchronous commit. It is called from onPause and before a refresh, so the
     * list returns to the same row after recreation or re-expansion.
     */
    private void saveListState() {
        if(this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list. Saving 0 keeps
            // restoreScrollPosition in range.
            if(pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", pos);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * True when the bound service's playlist is the same playlist as this one, whether it is
     * playing, paused or stopped. Controls and receivers use it to decide between commanding the
     * service and acting on the local playlist only.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if(this.audioService != null) {
            if(this.playlist != null) {
                if(this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                    playing = true;
                }
            }
        }
        return playing;
    }
    /**
     * Before Android 6, WRITE_SETTINGS is granted at install time, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canAccess = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canAccess = Settings.System.canWrite(this);
        }
        return canAccess;
    }
    /**
     * A phone type of NONE marks a device without telephony. If the telephony service is
     * unavailable, the device is assumed to have one.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = true;
        if(tm != null) {
            int phoneType = tm.getPhoneType();
            if(phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    /**
     * Before the options menu exists, refreshMenuItem is null, so the request is only remembered
     * in startProgressWhenReady and onCreateOptionsMenu starts it. Example: onCreate during a
     * running expansion sets the flag; once the menu is built, the item gets the progress view.
     */
    private void startRefreshAnimation() {
        boolean needJustStart = true;
        if(this.refreshMenuItem != null) {
            needJustStart = false;
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
        }
        this.startProgressWhenReady = needJustStart;
    }
    /**
     * Restores the plain refresh icon and drops any remembered request.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }
    /**
     * Puts the current playlist in the manager's static slot and asks the manager to write it to
     * this screen's JSON file. It is called after a load, and from onStop while the manager is
     * neither saving nor expanding.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11064.PlaylistManager.action.SAVE", null, this, Podcast11064_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11064_playlist.json");
        Podcast11064_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }
    /**
     * Builds the two service connections, the blink timer and the progress updater, all of which
     * capture this instance. The handler is created on the constructing thread.
     */
    public Podcast11064() {
        this.ringtoneItemsEnabled = false;
        this.notificationItemsEnabled = false;
        this.alarmItemsEnabled = false;
        this.timeVisible = false;
        this.playerMode = PlayerType.STREAM;
        this.toast = null;
        this.defaultProgress = -536870913;
        this.defaultDuration = -536870913;
        this.audioServiceBound = false;
        this.audioServiceBinding = false;
        this.cacheServiceBound = false;
        this.cacheServiceBinding = false;
        this.shareEnabled = true;
        this.shareActionVisible = true;
        this.retainingConfig = false;
        this.handler = new Handler();
        this.screenRotation = -1;
        this.autoPlayTrack = -1;
        this.audioServiceConnection = new ServiceConnection() {
            // The binder exposes the bound service through serviceRef.
            public final void onServiceConnected(ComponentName name, IBinder service) {
                Podcast11064.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                Podcast11064.this.audioServiceBound = true;
                hasPlayerControls();
                // There are three cases. A service with no playlist or an empty one takes this
                // playlist. A service on the same playlist has its instance adopted here and
                // pushed into the adapter, so both share one object. A service on another playlist
                // is left as it is. Nothing happens when the playlist is not ready yet;
                // setupRecyclerView then handles auto-play later.
                if(Podcast11064.this.playlist != null && Podcast11064.this.audioService != null) {
                    Playlist servicePlaylist = Podcast11064.this.audioService.getPlaylist();
                    if(servicePlaylist == null || servicePlaylist.size() == 0) {
                        Podcast11064.this.audioService.setPlaylist(Podcast11064.this.playlist);
                        Podcast11064.this.audioService.playerType = 2;
                        Podcast11064.this.audioService.setCacheEnabled(isCacheEnabled());
                    } else if(Podcast11064.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast11064.this.playlist = servicePlaylist;
                        Podcast11064.this.audioService.playerType = 2;
                        Podcast11064.this.audioService.setCacheEnabled(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)Podcast11064.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    isCacheEnabled();
                    // A sync runs after each connection, so cache states such as playing or paused
                    // match what the service is doing.
                    Podcast11064.this.cacheSyncTask = Podcast11064.this.new CacheSyncTask();
                    if(Podcast11064.this.cacheSyncTask != null) {
                        Podcast11064.this.cacheSyncTask.execute(new Void[0]);
                    }
                    // A pending auto-play request wins over play-first, and both are consumed.
                    if(Podcast11064.this.autoPlayTrack >= 0) {
                        Podcast11064.this.playTrack(Podcast11064.this.autoPlayTrack);
                        Podcast11064.this.autoPlayTrack = -1;
                        Podcast11064.this.playFirstTrack = false;
                    } else if(Podcast11064.this.playFirstTrack) {
                        Podcast11064.this.playTrack(0);
                        Podcast11064.this.playFirstTrack = false;
                    }
                }

                // The menu is rebuilt because the goto current track item depends on the service.
                Podcast11064.this.supportInvalidateOptionsMenu();
            }

            public final void onServiceDisconnected(ComponentName name) {
                // Only the bound flag is cleared.
                Podcast11064.this.audioServiceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // Selects the shared audio_cache.dat file, then merges this screen's own cache
                // file into it. LOADED broadcasts naming either file rerun the sync in
                // AudioCacheServiceReceiver.
                Podcast11064.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                Podcast11064.this.cacheServiceBound = true;
                Podcast11064.this.audioCacheService.selectFile("audio_cache.dat");
                Podcast11064.this.audioCacheService.loadAndMerge("Podcast11064_cache.dat");
                isCacheEnabled();
                // Caching is switched on in the player only when it plays this playlist.
                if(Podcast11064.this.audioService != null && Podcast11064.this.playlist != null && Podcast11064.this.playlist.isSamePlaylist(Podcast11064.this.audioService.getPlaylist())) {
                    Podcast11064.this.audioService.setCacheEnabled(true);
                }
                PlaylistAdapter adapter = (PlaylistAdapter)Podcast11064.this.recyclerView.getAdapter();
                if(adapter != null) {
                    // The adapter reads each row's cache state through the service.
                    adapter.setCacheSnapshot(Podcast11064.this.audioCacheService);
                }
                Podcast11064.this.cacheSyncTask = Podcast11064.this.new CacheSyncTask();
                if(Podcast11064.this.cacheSyncTask != null) {
                    Podcast11064.this.cacheSyncTask.execute(new Void[0]);
                }
            }

            public final void onServiceDisconnected(ComponentName name) {
                Podcast11064.this.cacheServiceBound = false;
                // The adapter loses its cache source, so rows stop reading from a service that has
                // gone away.
                Podcast11064.this.trackCacheState = null;
                isCacheEnabled();
                PlaylistAdapter adapter = (PlaylistAdapter)Podcast11064.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setCacheSnapshot((CacheSnapshot)null);
                }
            }
        };
        this.timeBlinker = new BlinkTimer(new Runnable() {
            // Example: with timeVisible false, the label is hidden and the flag flips to true; the
            // next tick shows the label again.
            public final void run() {
                if(Podcast11064.this.currentTimeView != null) {
                    TextView view;
                    int visibility;
                    if(Podcast11064.this.timeVisible) {
                        view = Podcast11064.this.currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        view = Podcast11064.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }

                    view.setVisibility(visibility);
                    Podcast11064.this.timeVisible = !Podcast11064.this.timeVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            // Runs on the seek bar's message queue. It sets the progress and the time label from
            // the service position, using 0:00 when the position is -1, and posts itself again
            // after 1000 ms while playback continues. Once playback stops the chain ends, and
            // nothing runs without a seek bar.
            public final void run() {
                if(Podcast11064.this.audioService != null) {
                    if(Podcast11064.this.timeSeekBar != null) {
                        int position = Podcast11064.this.audioService.getPosition();
                        String timeString;
                        if(position != -1) {
                            Podcast11064.this.timeSeekBar.setProgress(position);
                            timeString = TimeFormatter.formatMillis(position);
                            if(Podcast11064.this.currentTimeView == null) {
                                Podcast11064.this.currentTimeView = (TextView)Podcast11064.this.findViewById(R.id.time_current);
                            }

                            if(Podcast11064.this.currentTimeView != null) {
                                Podcast11064.this.currentTimeView.setText(timeString);
                            }
                        } else {
                            Podcast11064.this.timeSeekBar.setProgress(position);
                            timeString = "0:00";
                            if(Podcast11064.this.currentTimeView == null) {
                                Podcast11064.this.currentTimeView = (TextView)Podcast11064.this.findViewById(R.id.time_current);
                            }

                            if(Podcast11064.this.currentTimeView != null) {
                                Podcast11064.this.currentTimeView.setText(timeString);
                            }
                        }

                        if(Podcast11064.this.audioService.isPlaying()) {
                            Podcast11064.this.timeSeekBar.postDelayed(Podcast11064.this.progressUpdater, 1000L);
                        }
                        return;
                    }
                    hasPlayerControls();
                }
            }
        };
    }
    /**
     * Negative indices are ignored. FLAG_ACTIVITY_CLEAR_TOP reuses an open episode
     * screen. The playlist goes through the static slot, because the intent carries only the
     * index.
     */
    @Override
    public final void onItemClick(int index) {
        if(index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast11064_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast11064_PlaylistManager.setLoadedPlaylist(this.playlist);
        AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, intent));
    }
    /**
     * Builds the long-press menu for one row. Every entry carries the row index as item id and an
     * action code as group id, which onContextItemSelected switches on: 11 download and play, 12
     * download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 6 track
     * info, 4 share. Playback and cache entries appear only while the cache service is bound.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(this.audioCacheService != null) {
                boolean isCurrent = true;
                // Remote downloadable items that are not yet cached get download and stream
                // actions driven by the cache state. Local, cached or non-downloadable items get
                // plain playback controls in the other branch.
                if(item != null && item.isDownloadable() && !item.isLocal() && !this.audioCacheService.isCached(item.uri)) {
                    if(downloadMenuEnabled) {
                        String uri = item.uri;
                        CacheState state;
                        // Download is offered unless the file is queued, downloading, downloaded
                        // or playing. Example: a STREAMING item allows download but not
                        // download-and-play, because the second check excludes STREAMING.
                        boolean canDownload = this.audioCacheService != null && (state = this.audioCacheService.getStatus(uri)) != CacheState.QUEUED
                                && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
                        if(canDownload) {
                            if(this.audioCacheService.getStatus(item.uri) != CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if(this.audioCacheService != null && this.audioCacheService.getStatus(item.uri) == CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String streamUri = item.uri;
                    CacheState streamState;
                    // Streaming is offered in any other state, QUEUED included, because no queue
                    // check appears here.
                    boolean canStream = this.audioCacheService != null && (streamState = this.audioCacheService.getStatus(streamUri)) != CacheState.STREAMING
                            && streamState != CacheState.DOWNLOADING && streamState != CacheState.DOWNLOADED && streamState != CacheState.PLAYING;
                    if(canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // A row is current only when the service plays this playlist and the row is
                    // the playlist's current index.
                    if(!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(index)) {
                        isCurrent = false;
                    }
                    // This branch reads live state from the service, while the other branch reads
                    // the playlist's stored playbackState.
                    if(isCurrent && this.audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if(isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if(this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if(this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if(!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(index)) {
                        isCurrent = false;
                    }
                    AudioService.PlaybackState state = this.playlist.playbackState;
                    // Play is hidden only for the current row while it is Playing, so a paused or
                    // stopped current row can be resumed.
                    if(!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if(isCurrent) {
                        if(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if(state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if(this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if(this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered once the item is in the cache.
                    if(item != null && this.audioCacheService.isCached(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Available for every valid row, even without the cache service.
            menu.add(6, index, 0, R.string.track_info);
            if(this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    protected void onUserLeaveHint() {
    }
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Parceled only while a fetch is in progress. onCreate treats its presence as info to
        // restore.
        if(this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast11064_activity_title);
    }
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
    protected boolean isToolbarEnabled() {
        return true;
    }
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Delegates to the shared helper with the key material.
     */
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }
    /**
     * Candidate parent screens come from the activity_000_classes string array.
     */
    public String[] getParentClassNamesArray() {
        String[] names = this.getResources().getStringArray(R.array.activity_000_classes);
        return names;
    }
    /**
     * -1 stands for no swatch, so the last known colour is kept.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if(swatchColor != -1) {
            this.toolbarSwatch = swatchColor;
        }
    }
    /**
     * Request code 50 comes back from the system settings page opened by
     * requestWriteSettingsPermission. If the grant is now present and a request is pending, the
     * flow continues with the storage step. Without the grant, the request is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionType != -1 && this.pendingItemIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingPermissionType, this.pendingItemIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Handles the player buttons. Play, pause and stop need a bound service; play sends the
     * playlist's current index (0 with no playlist) and logs an analytics event. Previous and next
     * go to the service when it plays this playlist. Otherwise they only move this playlist's
     * cursor and redraw the list, without starting playback.
     */
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast11064");
                    return;
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else {
                if(id == R.id.prev) {
                    if(this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if(this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if(id == R.id.next) {
                    if(this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if(this.playlist != null) {
                        this.playlist.next(AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if(id == R.id.indicator_shuffle) {
                    // Toggles between the two orders: SEQUENTIAL becomes SHUFFLE, and any other
                    // mode becomes SEQUENTIAL. The new mode goes to this playlist and, when it
                    // plays here, to the service's playlist object, which may be the same
                    // instance.
                    ShuffleMode shuffleMode = (this.playlist != null ? this.playlist.shuffleMode : this.getPlaybackOrder()) == ShuffleMode.SEQUENTIAL ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
                    if(this.playlist != null) {
                        this.playlist.shuffleMode = shuffleMode;
                    }
                    if(this.isPlayingThisPlaylist()) {
                        this.audioService.getPlaylist().shuffleMode = shuffleMode;
                    }
                    if(this.toast == null) {
                        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                    }
                    this.toast.setText(this.getString(shuffleMode == ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off));
                    this.toast.show();
                    return;
                }
                if(id == R.id.indicator_repeat) {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                    // step. With no playlist, the mode reads as OFF, so the first tap repeats the
                    // current song.
                    RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : RepeatMode.OFF;
                    switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    /**
     * Runs the action picked in the row menu. The group id is the action code from
     * onCreateItemContextMenu, and the item id is the row index. An item id of -1 and unknown
     * groups go to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // For track info, storing the item and showing the progress dialog is enough, because
        // onPrepareDialog for id 3 starts the fetch.
        if(groupId == 6) {
            if(this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if(selected != null) {
                    this.pendingTrackItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Only "download and play" and "stream/play" are tracked as play events.
        boolean trackPlay = false;
        switch(groupId) {
        // Ringtone types run in steps: first WRITE_SETTINGS, asked through the settings page when
        // missing, then the storage permission, then setRingtone. Nothing happens while the type
        // is disabled.
        case 1:
            if(this.ringtoneItemsEnabled) {
                if(this.canWriteSettings()) {
                    this.setRingtoneWithPermission(1, itemId);
                    break;
                }
                this.requestWriteSettingsPermission(1, itemId);
            }
            break;
        case 2:
            if(this.notificationItemsEnabled) {
                if(this.canWriteSettings()) {
                    this.setRingtoneWithPermission(2, itemId);
                    break;
                }
                this.requestWriteSettingsPermission(2, itemId);
            }
            break;
        case 3:
            if(this.alarmItemsEnabled) {
                if(this.canWriteSettings()) {
                    this.setRingtoneWithPermission(3, itemId);
                    break;
                }
                this.requestWriteSettingsPermission(3, itemId);
            }
            break;
        case 4:
            if(this.shareEnabled) {
                Intent shareIntent = null;
                if(this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if(selected != null) {
                        String text = this.buildListeningText(selected);
                        // A share text of length 0 falls back to listening_to with the app name.
                        String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor)) : text;
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(shareIntent != null) {
                    this.startActivity(shareIntent);
                }
            }
            break;
        case 11:
            if(this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                    // A fresh request code keeps this download's auto-play PendingIntent apart
                    // from earlier ones. With the cache service bound, the download is queued
                    // directly. Otherwise the service is started with a DOWNLOAD intent carrying
                    // the URI, the auto-play flag and that PendingIntent.
                    int notificationId = RequestCodes.next();
                    PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, itemId, selected.title, notificationId);
                    if(playIntent != null) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(selected.uri, false, true, playIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
                            this.startService(downloadIntent);
                        }
                        trackPlay = true;
                        break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
            break;
        case 12:
            if(this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                // Live streams and non-downloadable items are skipped, and a plain download
                // carries no auto-play.
                if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                    if(this.audioCacheService == null) {
                        Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        break;
                    }
                    this.audioCacheService.downloadFile(selected.uri, false);
                }
            }
            break;
        case 13:
            // Cancelling needs the bound cache service; without it, the choice does nothing.
            if(this.playlist != null && this.audioCacheService != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if(selected != null) {
                    this.audioCacheService.cancelDownload(selected.uri);
                }
            }
            break;
        case 14:
        // Stream and play share one path: playTrack starts playback with caching enabled in the
        // service.
        case 15:
            this.playTrack(itemId);
            trackPlay = true;
            break;
        case 16:
            // Pause and stop act only on the current row of the playlist the service plays; any
            // other row is ignored.
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                this.audioService.playerType = 2;
                this.audioService.setCacheEnabled(true);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            break;
        case 17:
            if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                this.audioService.playerType = 2;
                this.audioService.setCacheEnabled(true);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
        case 18:
            // Rewind on the current row seeks the player to 0 and clears the saved position. On
            // any other row, only the saved position is reset to 0. The list redraws only when
            // something changed.
            if(this.audioService != null && this.playlist != null) {
                boolean changed = false;
                if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setCacheEnabled(true);
                    this.audioService.seekTo(0);
                    if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                    }
                    changed = true;
                } else if(this.audioCacheService != null) {
                    this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                    changed = true;
                }
                if(changed) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19:
            if(this.playlist != null) {
                // Delete goes straight to the bound cache service, or by a DELETE intent when the
                // service is unbound.
                AudioItem selected = this.playlist.getItem(itemId);
                if(selected != null) {
                    if(this.audioCacheService == null) {
                        Intent deleteIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", selected.uri);
                        this.startService(deleteIntent);
                        break;
                    }
                    this.audioCacheService.deleteCachedFile(selected.uri);
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        if(trackPlay) {
            getAnalyticsEvent();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Play", "Podcast11064");
        }
        return true;
    }
    /**
     * Sets up the list, restores saved dialog and refresh state, reads an auto-play request, and
     * then obtains the playlist. When the manager is idle, an expandable playlist is loaded from
     * JSON and arrives later by broadcast, while a fixed one is built here from the resource
     * arrays and shown at once. When the manager is already busy, its result will arrive by
     * broadcast, so only the refresh state is set up.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast11064_activity_title);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its content, so adapter changes skip a
        // full relayout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.themeColor == -1) {
            this.themeColor = AppUtils.getThemeColor(this);
        }
        boolean restoringTrackInfo;
        // Restores the info dialog state. restoringTrackInfo becomes true when the dialog was
        // showing or a fetch was under way.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress at save time also counts as info to restore.
            if(this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        if(intent != null) {
            // An AutoPlayTrack extra asks for one track to start once the playlist and the service
            // are both ready.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Play-first is off for this screen, so only the explicit auto-play request can start a
        // track.
        this.playFirstTrack = false;
        if(!Podcast11064_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11064_track_types, R.array.Podcast11064_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // Example: a fresh start passes 86400000 ms, one day, as the maximum age. While
                // the info dialog is showing or being restored, it passes 0.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built in place from the four resource
                // arrays, with manual type, repeat off and this screen's order, and shown at once.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.folder = "Podcast11064/podcast_playlist_32";
                PlaylistExpander trackExpander = expander.addTracks(this, R.array.Podcast11064_track_files, R.array.Podcast11064_track_titles,
                        R.array.Podcast11064_track_descriptions, R.array.Podcast11064_track_types);
                trackExpander.type = PlaylistType.MANUAL;
                trackExpander.shuffleMode = this.getPlaybackOrder();
                trackExpander.repeatMode = RepeatMode.OFF;
                trackExpander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11064_Episode";
                this.playlist = trackExpander.build();
                this.setupRecyclerView();
            }
        } else {
            if(savedInstanceState == null) {
                // A restored state already holds these flags, so they are computed again only on a
                // fresh start.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11064_track_types, R.array.Podcast11064_track_files);
            }
            // An expansion started before recreation keeps its spinner.
            if(Podcast11064_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The hardware volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null) {
            this.screenRotation = defaultDisplay.getRotation();
        }
    }
    /**
     * Creates the two managed dialogs. Id 2 is the info dialog; its OK button and cancel both
     * clear showingTrackInfo, so it is not reopened after recreation. Id 3 is an indeterminate
     * progress dialog; cancelling it aborts the fetch and removes the dialog, so the next
     * showDialog(3) builds and prepares it afresh.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialogInterface, int which) {
                    Podcast11064.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialogInterface) {
                    Podcast11064.this.showingTrackInfo = false;
                }
            }).create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialogInterface) {
                    if(Podcast11064.this.trackInfoTask != null) {
                        Podcast11064.this.trackInfoTask.cancel(true);
                        Podcast11064.this.trackInfoTask = null;
                        Podcast11064.this.pendingTrackItem = null;
                        Podcast11064.this.removeDialog(3);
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
     * The share item is pinned to the action bar when visible, and removed otherwise. The refresh
     * item stays only when needRefreshAction holds. A refresh requested before the menu existed
     * starts now that the item is available.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if(this.shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    /**
     * Cancels a running info fetch and drops the pending item and the service reference before the
     * activity goes.
     */
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        // Opens the episode screen at the current track, but only when the service plays this
        // playlist and the playlist has a current index. Otherwise it shows a no current track
        // toast.
        case R.id.goto_current_track:
            if(this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if(isSamePlaylist && currentIndex != -1) {
                    Intent intent = new Intent(this, Podcast11064_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast11064_PlaylistManager.setLoadedPlaylist(this.playlist);
                    this.startActivity(intent);
                    return true;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
        case R.id.preferences:
            this.startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        case R.id.refresh:
            // The visible row is saved first, so the list returns to it after the expanded
            // playlist arrives.
            this.saveListState();
            this.expandPlaylist();
            getAnalyticsEvent();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Refresh", "Podcast11064");
            return true;
        // The repeat items change the mode silently. With no playlist, they fall through to the
        // superclass.
        case R.id.repeat_mode_all:
            if(this.playlist != null) {
                this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                return true;
            }
            break;
        case R.id.repeat_mode_off:
            if(this.playlist != null) {
                this.setRepeatMode(RepeatMode.OFF, null);
                return true;
            }
            break;
        case R.id.repeat_mode_single:
            if(this.playlist != null) {
                this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                return true;
            }
            break;
        case R.id.share:
            // While the service is active, the share text is its now-playing text, unless that is
            // empty or the no_track placeholder, followed by the current item's URI. Otherwise it
            // is built from this playlist's current item. With neither, the app name fallback is
            // used.
            String text = "";
            if(this.audioService != null && this.audioService.isActive()) {
                String nowPlaying = this.audioService.getNowPlayingText();
                if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                    text = this.getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = this.audioService.getCurrentItem();
                if(currentItem != null) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + currentItem.uri;
                }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                text = this.buildListeningText(this.playlist.getCurrentItem());
            }
            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor)) : text;
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(shareIntent);
            return true;
        // The shuffle items update both playlists and then also reach the superclass through the
        // break.
        case R.id.shuffle_mode_off: {
            ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
            if(this.playlist != null) {
                this.playlist.shuffleMode = shuffleMode;
            }
            if(this.isPlayingThisPlaylist()) {
                this.audioService.getPlaylist().shuffleMode = shuffleMode;
            }
            break;
        }
        case R.id.shuffle_mode_on: {
            ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
            if(this.playlist != null) {
                this.playlist.shuffleMode = shuffleMode;
            }
            if(this.isPlayingThisPlaylist()) {
                this.audioService.getPlaylist().shuffleMode = shuffleMode;
            }
            break;
        }
        case R.id.stop:
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            return true;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Saves the visible row each time the screen leaves the foreground, and ends the
     * retained-configuration window.
     */
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingConfig = false;
    }
    /**
     * Fills a managed dialog before it shows. For id 2, each section (artist, album, year, server
     * info, description) shows its heading, divider and text only when its field is non-empty;
     * otherwise all three are GONE. For id 3, it starts the fetch that matches the pending item.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                // An empty title shows the track_has_no_title string.
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable, so it runs after the
                        // view has been laid out with the new text.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast11064.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // There are three fetch paths. A live stream downloads server metadata through
            // Downloader, an asset is read through AssetInfoTask, and anything else goes through
            // StreamInfoTask on its URI. Each task is stored in trackInfoTask, so cancel and
            // onDestroy can stop it.
            final AudioItem current = this.pendingTrackItem;
            if(current != null) {
                if(current.type.isLiveStream()) {
                    // A live stream whose URI equals lastBadHtml is not downloaded again; its info
                    // is shown with an empty server result.
                    if(this.isDifferentHtml(current.uri)) {
                        this.pendingTrackItem = current;
                        Podcast11064TrackDownloadListener listener = new Podcast11064TrackDownloadListener(this, current);
                        Downloader shoutcastTask = new Downloader(listener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{current.uri});
                        return;
                    }
                    this.showTrackInfo(current, DownloadResult.empty());
                    return;
                }
                this.pendingTrackItem = current;
                Podcast11064TrackInfoListener listener = new Podcast11064TrackInfoListener(this, current);
                if(current.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = current.uri;
                        String folder = this.playlist.folder;
                        // Assets sit under the playlist folder. Example: folder
                        // Podcast11064/podcast_playlist_32 and uri ep1.mp3 open
                        // Podcast11064/podcast_playlist_32/ep1.mp3. An empty or null folder uses
                        // the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Podcast11064ShowTrackInfoTask(this, current));
                        }
                        return;
                    }
                }
                StreamInfoTask urlTask = new StreamInfoTask(listener);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{current.uri});
                return;
            }
            // Without a pending item, an error runnable is posted instead.
            if(this.handler != null) {
                this.handler.post(new Podcast11064ErrorRunnable(this));
            }
        }
    }
    /**
     * The goto current track item is visible only while the service plays this playlist and the
     * playlist has a current index.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if(item != null) {
            Playlist currentPlaylist = this.playlist;
            boolean visible = false;
            if(currentPlaylist != null && this.audioService != null) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if(isSamePlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Request codes 1 to 3 are the menu types passed to requestPermissions, and they map to
     * the RingtoneManager types that setRingtone takes. An empty grantResults, as from an interrupted request, is
     * treated as a refusal.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        this.pendingPermissionType = -1;
        this.pendingItemIndex = -1;
    }
    /**
     * When the screen returns to an expandable playlist, it asks the manager for its status.
     * EXPANDED runs the expansion again, SAVED reloads the JSON with a one-day maximum age, and
     * any other status leaves the playlist as it is.
     */
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast11064_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    public void onResume() {
        super.onResume();
    }
    /**
     * Marks the configuration change; onPause clears the mark again.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Binds the audio service with a START intent. It then starts and binds the cache service, or
     * reloads its files when it is still bound. Finally it registers the four local receivers for
     * cache, player, ringtone and playlist manager broadcasts.
     */
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if(!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so unbinding in onStop does not by itself
        // end it.
        if(!this.cacheServiceBound && !this.cacheServiceBinding) {
            this.cacheServiceBinding = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            // BIND_IMPORTANT raises the cache service to the importance of this client while it is
            // in the foreground.
            this.bindService(intent, this.cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if(this.cacheServiceBound && this.audioCacheService != null) {
            this.audioCacheService.selectFile("audio_cache.dat");
            this.audioCacheService.loadAndMerge("Podcast11064_cache.dat");
        }
        // Cache broadcasts: download finished, status change, already cached, deleted, loaded,
        // cancelled and error.
        if(this.audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if(this.audioCacheServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
            }
        }
        // Player broadcasts: state, now-playing text, position, track change and error.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if(this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        // Playlist manager answers under this screen's own action prefix.
        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast11064.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11064.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11064.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11064.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }
    /**
     * Tears down in dependency order. It saves the playlist if the manager is idle, cancels the
     * sync, unbinds the player, detaches the adapter from the cache, requests a cache save, and
     * unbinds the cache. It then unregisters every receiver and drops the cached views and the
     * refresh spinner.
     */
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Podcast11064_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if(this.audioServiceBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
            adapter.setCacheSnapshot((CacheSnapshot)null);
        }
        // Called before audioCacheService is set to null below, so the live service is passed when
        // it is bound.
        AudioCacheService.requestSaveCache(this, this.audioCacheService);
        if(this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
            this.audioCacheService = null;
        }
        if(this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.timeSeekBar = null;
        this.stopRefreshAnimation();
    }
    /**
     * Runs off the main thread and reconciles the cache record of every playlist row with files on
     * disk and with the player. The list is redrawn only if something changed. The task reads the
     * activity's fields directly and stops early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = Podcast11064.this.playlist;
            AudioCacheService currentCacheService = Podcast11064.this.audioCacheService;
            boolean changed = false;
            if(currentPlaylist != null && currentCacheService != null) {
                // Both flags come from the same storage check. With storage unavailable, every
                // pinned entry is unpinned, downloaded entries are reset, and queued downloads are
                // not queued again.
                boolean syncCache = StorageUtils.isStorageAvailable();
                boolean requeuePendingDownloads = StorageUtils.isStorageAvailable();
                if(Podcast11064.this.audioService != null) {
                    boolean isPlayingPlaylist = Podcast11064.this.playlist.isSamePlaylist(Podcast11064.this.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so
                    // matchesCurrent is false for every row of this list.
                    AudioItem playerItem = isPlayingPlaylist ? Podcast11064.this.audioService.getCurrentItem() : AudioItem.empty();
                    int count = Podcast11064.this.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = Podcast11064.this.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean matchesCurrent = item.isSameAs(playerItem);
                            if(currentCacheService.containsItem(uri)) {
                                CacheItem cacheItem = currentCacheService.getItem(uri);
                                // Rules for each cached row: a pinned entry without its file loses
                                // the pin. An unpinned DOWNLOADED entry is pinned when its file
                                // exists and reset to NONE when it does not. Example: a DOWNLOADED
                                // entry whose file was deleted by hand becomes NONE.
                                if(cacheItem.pinned) {
                                    if(!(syncCache && Podcast11064.this.isCachedFilePresent(cacheItem.fileName))) {
                                        currentCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheState.DOWNLOADED) {
                                    if(syncCache && Podcast11064.this.isCachedFilePresent(cacheItem.fileName)) {
                                        currentCacheService.setPinned(uri, true);
                                    } else {
                                        currentCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState state = cacheItem.state;
                                // Queued downloads are queued again in the cache service. A
                                // PLAYING or STREAMING mark on a row that is not the player's
                                // current item becomes STOPPED.
                                if(requeuePendingDownloads && state == CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        currentCacheService.downloadFile(item.uri, false);
                                    }
                                } else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isPlayingPlaylist || !matchesCurrent)) {
                                    currentCacheService.setStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row mirrors the player: STREAMING or PLAYING while it
                            // plays, PAUSED while it is paused. A stopped player leaves the state
                            // as it is and does not mark a change.
                            if(isPlayingPlaylist && matchesCurrent) {
                                if(Podcast11064.this.audioService.isPlaying()) {
                                    if(Podcast11064.this.audioService.isStreaming()) {
                                        currentCacheService.setStatus(uri, CacheState.STREAMING);
                                    } else {
                                        currentCacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                } else {
                                    if(!Podcast11064.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    currentCacheService.setStatus(uri, CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the pin and DOWNLOADED rules apply, and play states
                    // are left untouched.
                    int count = Podcast11064.this.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = Podcast11064.this.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(currentCacheService.containsItem(uri)) {
                                CacheItem cacheItem = currentCacheService.getItem(uri);
                                if(cacheItem.pinned) {
                                    if(syncCache && Podcast11064.this.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    currentCacheService.setPinned(uri, false);
                                } else {
                                    if(cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(syncCache && Podcast11064.this.isCachedFilePresent(cacheItem.fileName)) {
                                        currentCacheService.setPinned(uri, true);
                                    } else {
                                        currentCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if(Podcast11064.this.playlist != null) {
                AudioCacheService cacheService = Podcast11064.this.audioCacheService;
            }

            return Boolean.valueOf(changed);
        }
        /**
         * A cancelled task or an unchanged cache leaves the list alone.
         */
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean)result;
            if(!this.isCancelled() && dirty.booleanValue() && Podcast11064.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast11064.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        protected final void onCancelled() {
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action)) {
                    ;
                }
            }
        }
    }
    /**
     * Receives the playlist manager's answers. PLAYLIST_LOADED and PLAYLIST_EXPANDED install the
     * new playlist with repeat off and this screen's order, attach it to the service, and refresh
     * the list and menu. LOADED also saves the playlist, and NOT_LOADED starts an expansion. An
     * ERROR with status ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isSameAsLoadedPlaylist;
            PlaylistStatus status;
            if("com.garvalix.alquranfull.quranmp3.Podcast11064.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                isSameAsLoadedPlaylist = false;
                // Decided before the playlist field is replaced, so it compares the service's list
                // with the old one. A service with no playlist, or with the same one, gets the new
                // instance pushed afterwards.
                if(Podcast11064.this.audioService != null && (Podcast11064.this.audioService.getPlaylist() == null || Podcast11064.this.audioService.getPlaylist().isSamePlaylist(Podcast11064.this.playlist))) {
                    isSameAsLoadedPlaylist = true;
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = Podcast11064.this.getPlaybackOrder();
                Playlist playlist = Podcast11064_PlaylistManager.getLoadedPlaylist();
                if(playlist != null) {
                    Podcast11064.this.playlist = playlist;
                    Podcast11064.this.playlist.repeatMode = repeatMode;
                    Podcast11064.this.playlist.shuffleMode = shuffleMode;
                    Podcast11064.this.attachServicePlaylist(Podcast11064.this.playlist);
                    Podcast11064.this.setupRecyclerView();
                    // The loaded playlist is written back at once through the manager.
                    Podcast11064.this.savePlaylist();
                    if(isSameAsLoadedPlaylist) {
                        Podcast11064.this.audioService.setPlaylist(Podcast11064.this.playlist);
                        Podcast11064.this.audioService.playerType = 2;
                    }
                    showsLoadedMessage();
                    hasPlayerControls();
                    isCacheEnabled();
                    Podcast11064.this.supportInvalidateOptionsMenu();
                }
            } else if("com.garvalix.alquranfull.quranmp3.Podcast11064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast11064.this.expandPlaylist();
            } else if("com.garvalix.alquranfull.quranmp3.Podcast11064.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isSameAsLoadedPlaylist = false;
                if(Podcast11064.this.audioService != null && (Podcast11064.this.audioService.getPlaylist() == null || Podcast11064.this.audioService.getPlaylist().isSamePlaylist(Podcast11064.this.playlist))) {
                    isSameAsLoadedPlaylist = true;
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = Podcast11064.this.getPlaybackOrder();
                Playlist playlist = Podcast11064_PlaylistManager.getLoadedPlaylist();
                if(playlist != null) {
                    Podcast11064.this.playlist = playlist;
                    Podcast11064.this.playlist.repeatMode = repeatMode;
                    Podcast11064.this.playlist.shuffleMode = shuffleMode;
                    Podcast11064.this.attachServicePlaylist(Podcast11064.this.playlist);
                    Podcast11064.this.setupRecyclerView();
                    if(isSameAsLoadedPlaylist) {
                        Podcast11064.this.audioService.setPlaylist(Podcast11064.this.playlist);
                        Podcast11064.this.audioService.playerType = 2;
                    }
                    isCacheEnabled();
                    Podcast11064.this.supportInvalidateOptionsMenu();
                }
                // The spinner stops even when no playlist came back.
                Podcast11064.this.stopRefreshAnimation();
            } else if("com.garvalix.alquranfull.quranmp3.Podcast11064.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if("com.garvalix.alquranfull.quranmp3.Podcast11064.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusId = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
                if(statusId != null) {
                    // The extra must hold the exact name of a PlaylistStatus constant, because
                    // valueOf throws IllegalArgumentException for any other text.
                    status = PlaylistStatus.valueOf(statusId);
                    switch(status) {
                    case ERROR_EXPANDING:
                        Podcast11064.this.stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }

        }
    }
    /**
     * Reacts to cache broadcasts. Status changes redraw the list, and deleting one of this
     * playlist's files shows a toast. A LOADED for either cache file this screen uses runs the
     * sync again, and errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();
            String fromUri;
            if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast11064.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    int position = -1;
                    if(Podcast11064.this.playlist != null) {
                        position = Podcast11064.this.playlist.indexOfUri(fromUri);
                    }
                }
            } else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    int position = -1;
                    if(Podcast11064.this.playlist != null) {
                        position = Podcast11064.this.playlist.indexOfUri(fromUri);
                    }
                }
            } else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                String message;
                if(fromUri != null && fromUri.length() > 0) {
                    message = null;
                    if(Podcast11064.this.playlist != null) {
                        if(Podcast11064.this.playlist.indexOfUri(fromUri) != -1) {
                            message = Podcast11064.this.getString(R.string.downloaded_file_deleted);
                        }
                    }
                    if(message != null) {
                        Toast.makeText(Podcast11064.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                // Only the two files selected in onStart and in the cache connection count.
                if(fromUri != null && (fromUri.equals("audio_cache.dat") || fromUri.equals("Podcast11064_cache.dat"))) {
                    Podcast11064.this.cacheSyncTask = Podcast11064.this.new CacheSyncTask();
                    if(Podcast11064.this.cacheSyncTask != null) {
                        Podcast11064.this.cacheSyncTask.execute(new Void[0]);
                    }

                    RecyclerView.Adapter adapter = Podcast11064.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                ;
            } else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if(fromUri != null && fromUri.length() > 0) {
                    Toast.makeText(Podcast11064.this, fromUri, Toast.LENGTH_LONG).show();
                }
            }

        }
    }


    /**
     * Player broadcasts matter only while the service plays this playlist; all others are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingThisPlaylist = Podcast11064.this.isPlayingThisPlaylist();
            if(!isPlayingThisPlaylist) {
                return;
            }
            RecyclerView.Adapter adapter;
            String status;
            int playerType;
            // A state change redraws every row, so each row reflects the new state.
            if("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                status = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                adapter = Podcast11064.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if(Podcast11064.this.timeSeekBar != null) {
                    // The position arrives in milliseconds in SEEK_POSITION, as 0 when absent, and
                    // is formatted for the label.
                    playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    Podcast11064.this.timeSeekBar.setProgress(playerType);
                    String timeString = TimeFormatter.formatMillis(playerType);
                    if(Podcast11064.this.currentTimeView == null) {
                        Podcast11064.this.currentTimeView = (TextView)Podcast11064.this.findViewById(R.id.time_current);
                    }

                    if(Podcast11064.this.currentTimeView != null) {
                        Podcast11064.this.currentTimeView.setText(timeString);
                    }
                    return;
                }
                hasPlayerControls();
            } else if("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
            } else if("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                // Errors are shown in the title view through setTrackTitle, so they survive
                // recreation.
                if(status != null) {
                    Podcast11064.this.setTrackTitle(status);
                }
            }
        }
    }

}
