/*
 * Shows one fixed audio playlist as a list screen and drives playback, caching, sharing, track
 * info and ringtone requests for it through two bound services and local broadcasts. onCreate
 * either asks the playlist manager service to load or expand the list, or builds it at once from
 * resource arrays; the manager's broadcasts then install the playlist, refresh the adapter and
 * hand it to the audio service. onStart binds the audio and cache services and registers four
 * broadcast receivers, and onStop saves state, unbinds both services and unregisters the
 * receivers, so the cache service and the receivers are held only between those two calls. A
 * background task reconciles each item's cache state with the files on disk and with the audio
 * service's current item. Long-press menu entries carry the row position as item id and the action
 * as group id, and onContextItemSelected decodes both.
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
 * The activity is its own click listener, row-click listener and context-menu listener, so
 * setupAdapter passes this three times to the PlaylistAdapter constructor and the transport
 * buttons, row taps and long presses all come back to methods below.
 */
public class Podcast11069 extends AndromoActivity
                           implements View.OnClickListener,
                                      PlaylistAdapter.ItemClickListener,
                                      PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for the managed-dialog calls: onCreateDialog builds each dialog once and
     * onPrepareDialog fills it each time it is shown. GET_TRACK_INFO_DIALOG is the indeterminate
     * progress dialog whose preparation starts the lookup, and TRACK_INFO_DIALOG displays the
     * gathered details.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Static, so it is shared by every instance of this screen; it decides whether the download
     * entries are added to the long-press menu for items that are not cached yet.
     */
    private static boolean downloadEnabled = true;
    /**
     * One checker shared by all instances; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Podcast source details.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Podcast data.
    private Playlist playlist;
    private CacheSnapshot cacheItem;
    
    // Media player related variables.
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Assigned from the binder in cacheConnection and set to null in onStop after unbinding, so
     * every use in this class first checks it for null and falls back to sending intents to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * cacheBindRequested is set when bindService is called and cacheBound when the connection
     * arrives; onStart binds only when both are false, which stops a second bind from being issued
     * while the first is still pending.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Set from the binder in playerConnection and cleared only in onDestroy, so after onStop
     * unbinds it can still refer to the service until the activity is destroyed.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each place that starts a status pass overwrites this reference with the new task; onStop
     * cancels whichever task it holds at that moment.
     */
    private CacheStatusTask cacheStatusTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    // Color.
    int themeColor = -1;
    /**
     * Set only by onToolbarSwatchReady, which ignores the value -1.
     */
    private int toolbarColor;

    // Track information display-related variables.
    boolean trackInfoShowing;
    /**
     * True when the track resource arrays describe a playlist that the manager must expand. It
     * selects the load-through-manager path in onCreate, the save in onStop and the reload in
     * onRestart, and is saved as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * When true, whichever of setupAdapter or playerConnection first finds both a playlist and a
     * service plays track 0 and clears it; onCreate sets it false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;

    /**
     * The ringtone request in flight across the settings screen and the runtime permission prompt:
     * 1, 2 or 3 for ringtone, notification or alarm, or -1 for none. The same number doubles as
     * the permission request code, which is how onRequestPermissionsResult knows which
     * RingtoneManager type to apply.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the item the pending ringtone request is for, or -1; it is cleared
     * together with pendingPermissionType on every path that ends the request.
     */
    private int pendingItemId = -1;

    // Misc. flags.
    private Toast toast = null;
    private int defaultFlagsA = -536870913;
    private int defaultFlagsB = -536870913;
    /**
     * serviceStartRequested stops onStart and playTrack from binding to AudioService a second time
     * while a bind is still pending; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * These three flags gate the ringtone, notification and alarm groups 1 to 3 in
     * onContextItemSelected, and each starts false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates both the share entry in the long-press menu and its handling in onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu; when true it
     * is pinned to the action bar.
     */
    private boolean shareMenuVisible = true;
    /**
     * Current phase of the elapsed-time blink; progressBlinker shows the label when it is true and
     * then flips it.
     */
    private boolean timeBlinkOn = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity; showTrackInfo and onPrepareDialog use it to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, or -1 when none was given. setupAdapter or
     * playerConnection consumes it and resets it to -1 so it starts at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Last text given to setTrackTitle; saved as StatusText so onCreate can put the same title
     * back after the activity is recreated.
     */
    private String statusText;
    /**
     * Set when a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once it finds the item. Saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshing;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it becomes true when the playlist turns
     * out to be expandable.
     */
    private boolean refreshAvailable;
    /**
     * Refresh item captured in onCreateOptionsMenu, or null when the menu has not been built or
     * the item was removed; the refresh animation methods check it before touching the action
     * view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Wraps createPlayIntent in a service PendingIntent with flags 0. PendingIntents whose intents
     * differ only in extras are matched to an existing one by the platform, so the caller passes a
     * distinct request code; the download-and-play menu action gives a fresh RequestCodes.next()
     * value each time.
     */
    static PendingIntent createPlaylistPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // Create pending intent to start playback
        // at given track and trigger loading of playlist when service starts up.
        Intent intent = Podcast11069.createPlayIntent(context, playlist, trackIndex, title);

        // Fires AudioService directly when sent, for example by the cache service once enough of
        // the file has arrived.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService carrying the track index, player type 2 and,
     * when given, the playlist id and title. It also embeds a PendingIntent for the manager's load
     * of Podcast11069_playlist.json, so a service that starts without this playlist in memory can
     * have it loaded; that PendingIntent starts nothing by itself.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int itemIndex, String title) {
        // Create Intent to start playback.
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context, AudioService.class);
        // Index into the playlist named by PLAYLIST_ID; the service resolves it against that
        // playlist once it is loaded.
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", itemIndex);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);

        // Add ID of the playlist to play, if specified.
        if (playlist != null) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }

        // Add prefix for loading playlist if playlist not loaded when request to play is received.
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast11069_PlaylistManager.getActionPrefix());

        // The title extra is left out for null or empty titles, so the receiver sees no TITLE
        // extra rather than an empty one.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", title);
        }

        // Create Intent to use to load playlist if playlist not loaded when service starts up,
        // but do not start the service. Just put it into a pending intent "container".
        Intent loadIntent = Podcast11069_PlaylistManager.createLoadIntent(context, "Podcast11069_playlist.json");
        // A new request code for each call keeps the platform from matching this load
        // PendingIntent to one created by an earlier call.
        int loadIntentRequestCode = RequestCodes.next();
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, loadIntentRequestCode, loadIntent, 0);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

        return intent;
    }

    /**
     * Builds the share text for one item: the title, then in parentheses whichever of album,
     * artist and date are present in that order, then a space and the URI, all placed into the
     * R.string.listening_to format. Example: title T, album A, no artist and a date string d gives
     * "T (A, formatted d) uri". With no title only the URI is used, and with neither the format
     * receives an empty description.
     */
    private String getTrackDescription(AudioItem item) {
        // Format with all values: "Title (Album, Artist, Date) URL".
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date_string = item.date;

                // Empty strings count as missing, so an album of "" adds no text and no comma.
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDate = (date_string != null && date_string.length() > 0);

                // Starts from the bare title; the parenthesised part is only added when at least
                // one detail exists, so a title alone yields "T uri".
                String detail = title;
                if (hasAlbum || hasArtist || hasDate) {
                    detail = title + " (";

                    if (hasAlbum) {
                        detail += album;
                        if (hasArtist) {
                            detail += ", " + artist;
                        }
                        if (hasDate) {
                            Date date = DateParser.parse(date_string);
                            // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL produces a short date
                            // without a time, in the device locale.
                            detail += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist) {
                        detail += artist;
                        if (hasDate) {
                            Date date = DateParser.parse(date_string);
                            detail += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate) {
                        Date date = DateParser.parse(date_string);
                        detail += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    detail += ")";
                }

                if (detail.length() > 0) {
                    detail += " ";
                }

                description = detail + item.uri;
            }
            else {
                // Without a title the description is just the URI when it is non-empty, and stays
                // empty otherwise.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // getString substitutes the description into the localized listening_to text.
        return getString(R.string.listening_to, description);
    }

    /**
     * Second step of the ringtone flow, reached once system settings may be written. It records
     * the request, then either sets the ringtone at once when WRITE_EXTERNAL_STORAGE is already
     * granted, or asks for it with the ringtone type as request code. When the platform advises a
     * rationale, a dialog explains the need first and only its OK button goes on to the request.
     */
    private void requestFileSaveAndSetRingtone(int ringtoneType, int itemId) {
        pendingPermissionType = ringtoneType;
        pendingItemId = itemId;

        // Storage permission is checked first because SetRingtoneService is only started after
        // this grant exists.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission required to save file to save to external storage.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Only the positive button in this dialog leads to requestPermissions; the result
                // then arrives in onRequestPermissionsResult under code 1, 2 or 3.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                // See which button was pressed.
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission.
                                        ActivityCompat.requestPermissions(Podcast11069.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, any other button and dismissing the dialog all
                                        // drop the pending request, so no later result can act on
                                        // a stale item index.
                                        pendingPermissionType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            }
            else {
                // No rationale needed, so the system prompt is shown straight away with the same
                // request code scheme.
                ActivityCompat.requestPermissions(Podcast11069.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else {
            // Maps the internal codes onto RingtoneManager types: 1 ringtone, 2 notification, 3
            // alarm. Any other value sets nothing.
            switch (ringtoneType) {
                case 1: setRingtone(itemId, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtone(itemId, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }

            // The permission was already present, so the request ends here and the pending state
            // is cleared in this method rather than in onRequestPermissionsResult.
            pendingPermissionType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Podcast11069_playlist.json, passing maxAgeMillis
     * through as MAX_AGE_MILLISECS. The outcome comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers a full expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11069.PlaylistManager.action.LOAD", null, this, Podcast11069_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11069_playlist.json");
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // Runs asynchronously; nothing here waits for the result, which arrives only while the
        // receiver is registered between onStart and onStop.
        startService(intent);
    }

    /**
     * Recomputes each item's cache and playback flags off the main thread. It returns true when
     * any status was written, so the list is redrawn only then. It reads the playlist and
     * audioService fields as they stand while it runs, and takes cacheService once at the start.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        public CacheStatusTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            final AudioCacheService cacheService = Podcast11069.this.cacheService;
            boolean changed = false;

            // Update status of all items based on cache contents and current playback status.
            boolean canCache = false;
            boolean canAutoCache = false;

            // Nothing is reconciled until both a playlist and a bound cache service exist; the
            // connection callbacks and the LOADED broadcast start new passes once they do.
            if (playlist != null && cacheService != null) {
                // Both flags come from the same storage check: canCache decides whether a cached
                // file may count as present, and canAutoCache whether queued downloads are
                // started.
                canCache = StorageUtils.isStorageAvailable();
                canAutoCache = StorageUtils.isStorageAvailable();

                if (audioService != null) {
                    // isSamePlaylist decides whether the service's current item belongs to this
                    // list; when it does not, no row is treated as the playback item.
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    // When the service is playing a different playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playbackItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();

                    // isCancelled is tested before each item, so cancel(true) from onStop ends the
                    // pass at the next step instead of finishing the whole list.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlaybackItem = item.isSameAs(playbackItem);

                            // Items the cache service has never seen are skipped by this block and
                            // can only gain a play state below.
                            if (cacheService.containsItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);

                                // A pinned entry whose file is gone, or cannot be checked because
                                // storage is unavailable, is unpinned. Example: a pinned item
                                // whose fileName no longer exists on disk is unpinned and the list
                                // is marked changed so the row redraws.
                                if (cacheItem.pinned) {
                                    // Manually cached items.
                                    boolean fileExists = canCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();

                                    if (!fileExists) {
                                        // Unpin file if caching is disabled or file no longer exists.
                                        cacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    CacheItem.CacheState state = cacheItem.state;

                                    // An unpinned DOWNLOADED entry is settled here: pinned when
                                    // its file is present, reset to NONE when not; either outcome
                                    // marks the list changed.
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        // Auto-downloaded items.
                                        boolean fileExists = canCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();

                                        if (fileExists) {
                                            // Pin down file if it is still available.
                                            cacheService.setPinned(url, true);
                                        }
                                        else {
                                            // Caching is disabled or file no longer exists,
                                            // so should no longer have DOWNLOADED status.
                                            cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                // The state is read again from the same CacheItem object fetched
                                // at the start of this item, after the pin and status updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries are only started when storage is available and
                                // the item is remote and not a live stream; downloadFile is called
                                // with false as its second argument.
                                if (canAutoCache && state == CacheItem.CacheState.QUEUED) {
                                    // Start download of queued items.
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Clear "playing" flag on all items other than the current playback item.
                                    if (!isCurrentPlaylist || !isPlaybackItem) {
                                        // Example: item 2 still marked PLAYING while the service
                                        // plays item 5 is set to STOPPED; when the service holds
                                        // another playlist every such item here is stopped.
                                        cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item then takes STREAMING, PLAYING or PAUSED
                            // from the live player; when the player is neither playing nor paused,
                            // the status set above is left in place.
                            if (isCurrentPlaylist && isPlaybackItem) {
                                // Set playing item based on current playback state.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the pin and DOWNLOADED reconciliation runs;
                    // queued downloads and play states are left untouched until a later pass.
                    int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (cacheService.containsItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);

                                if (cacheItem.pinned) {
                                    // Manually cached items.
                                    boolean fileExists = canCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();

                                    if (fileExists) {
                                        // The pinned file is still present, so this item needs no
                                        // change.
                                        continue;
                                    }

                                    // Unpin file if caching is disabled or file no longer exists.
                                    cacheService.setPinned(url, false);
                                    changed = true;
                                }
                                else {
                                    CacheItem.CacheState state = cacheItem.state;

                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        // Auto-downloaded items.
                                        boolean fileExists = canCache && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists();

                                        if (fileExists) {
                                            // Pin down file if it is still available.
                                            cacheService.setPinned(url, true);
                                        }
                                        else {
                                            // Caching is disabled or file no longer exists,
                                            // so should no longer have DOWNLOADED status.
                                            cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            // True means at least one status was written during the pass, which onPostExecute uses
            // to decide on a redraw.
            return (changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task leaves the list alone even if it recorded changes, since onStop may
            // already have detached the cache service.
            if (!isCancelled()) {
                if (changed && recyclerView != null) {
                    // Refresh view to match cache status.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // notifyDataSetChanged redraws every row, because the pass does not record
                        // which positions changed.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Reacts to AudioService broadcasts delivered through LocalBroadcastManager, and drops all of
     * them unless the service currently holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked before the action is read, so an error from playing another playlist does
            // not replace this screen's title.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);

                // Update playlist based on new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seekbar if available.
                if (seekBar != null) {
                    // The value defaults to 0 when absent; the same number drives the seek bar
                    // and, through TimeFormatter.formatMillis, the elapsed-time label.
                    int seekPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                // Show reason for error.
                String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                // The error text replaces the track title and is stored in statusText, so it also
                // survives a recreation of the activity.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts for any item, redrawing the list, starting status passes
     * and showing deletion and error messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A status change for any cached URI redraws the whole list.
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Refresh view to match cache status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                // Show file deleted message.
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                // The toast appears only for a URI that is in this playlist, since deletions of
                // items from other playlists reach this receiver too.
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast11069.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                // Load cache items into current adapter.
                String cacheFileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");

                // Accepts both file names passed to selectFile and loadAndMerge, so finishing
                // either load starts a fresh status pass for the newly known items.
                if (cacheFileName != null && (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast11069_cache.dat"))) {
                    cacheStatusTask = new CacheStatusTask();

                    if (cacheStatusTask != null) {
                        // Show status of loaded cache items immediately.
                        cacheStatusTask.execute();
                    }

                    // Refresh view to match cache status.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                // Show reason for error.
                String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast11069.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED both install
     * the manager's current playlist, carry playback state over, rebuild the adapter and, when the
     * service is idle or on the same playlist, hand it over; only LOADED saves the playlist again
     * straight away.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.Podcast11069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the list this
                // screen showed until now. Example: a service holding no playlist gives true, one
                // holding another playlist gives false and keeps playing that other list.
                boolean playNow = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                // The manager publishes its result through a static slot, so the playlist is read
                // from there rather than from the broadcast's extras.
                Playlist loadedPlaylist = Podcast11069_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Repeat is set to OFF and shuffle taken from getPlaylistOrder, replacing
                    // whatever values the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update track state data in playlist.
                    updatePlaylistState(playlist);

                    // Reuses the existing adapter when there is one, restores the scroll position
                    // and may start the launch autoplay track now that a playlist exists.
                    setupAdapter();

                    // Save loaded playlist.
                    savePlaylist();

                    // The service only switches to the reloaded list when it was idle or already
                    // on this playlist.
                    if (playNow) {
                        // If playing this playlist then just update playlist and player type.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilds the options menu so the go-to-current-track item matches the new
                    // playlist.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.Podcast11069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist could be loaded, so expand it.
                refreshPlaylist();
            }
            else if ("com.garvalix.alquranfull.quranmp3.Podcast11069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for PLAYLIST_LOADED, again computed against the list shown
                // before the replacement.
                boolean playNow = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist loadedPlaylist = Podcast11069_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update track state data in playlist.
                    updatePlaylistState(playlist);

                    setupAdapter();

                    // Playlist is not saved here; it is saved in onStop().

                    if (playNow) {
                        // If playing this playlist then just update playlist and player type.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Runs whether or not a playlist came back, so the refresh spinner stops at the
                // end of every expansion that reports PLAYLIST_EXPANDED.
                stopRefreshAnimation();
            }
            else if ("com.garvalix.alquranfull.quranmp3.Podcast11069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.garvalix.alquranfull.quranmp3.Podcast11069.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other string. Only ERROR_EXPANDING is acted on,
                // by stopping the refresh spinner.
                String status = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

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
    }

    // Service connection listener for setting up AudioService.
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the app's ServiceBinder, whose serviceRef holds the service; the cast
            // assumes this connection was bound to AudioService, as onStart and playTrack do.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Three cases follow: a service with no or an empty playlist takes this one; a service
            // with the same playlist is adopted, so the rows show its live playback state; a
            // service on another playlist keeps playing it untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist is treated like a missing one and replaced by this
                // screen's list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Set active playlist in service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the service's playlist to reflect current playback state.
                    playlist = servicePlaylist;
                    
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    
                    // Update adapter with updated playlist.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    // The adapter gets the service's object as well, so both the screen and the
                    // service now share one Playlist instance.
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Check status of each item.
                cacheStatusTask = new CacheStatusTask();

                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }

                // A launch-requested track takes precedence over the generic autoplay of track 0,
                // and both are cleared so each fires once. Unlike setupAdapter, this path does not
                // check whether the service is stopped or paused before starting.
                if (autoPlayTrack >= 0) {
                    // Intent was started with autoplay track specified,
                    // so start playing that track immediately.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // Generic autoplay starts at the first row.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update menu to have current track info.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    // Service connection listener for setting up AudioCacheService.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Same ServiceBinder pattern as playerConnection, here expected to hold an
            // AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // selectFile runs before loadAndMerge, both here and in onStart when the service is
            // already bound; the LOADED broadcast handler accepts either of these two file names.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast11069_cache.dat");

            // Caching on the audio service is switched on only when it is playing this playlist.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setCacheEnabled(true);
                }
            }

            // recyclerView is read without a null check, relying on onCreate having assigned it
            // before onStart binds.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter reads cache status through the service; onStop and
                // onServiceDisconnected set this back to null so rows stop using a service that is
                // gone.
                adapter.setCacheSnapshot(cacheService);
            }

            // Show status of already cached items immediately.
            cacheStatusTask = new CacheStatusTask();

            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag but leaves cacheBindRequested as it is.
            cacheBound = false;
            cacheItem = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };

    /**
     * Background lookup for the track info dialog; cancelled from the progress dialog's cancel
     * listener and in onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose details are being fetched; saved as GettingTrackInfo, so a recreated activity
     * knows a lookup was underway and loads a fresh playlist.
     */
    AudioItem trackInfoItem;
    /**
     * Vertical scroll offset of the details text; captured in onSaveInstanceState only while the
     * dialog is showing and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields are the dialog's content: showTrackInfo fills them,
     * onPrepareDialog reads them into the views, and onSaveInstanceState stores each under its own
     * key.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Declared volatile, so reads in isHtmlChanged see the latest write from any thread; it is
     * saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * True for a non-null URL different from lastBadHtml. onPrepareDialog uses it to skip the
     * network lookup for a live source already recorded there. Example: with lastBadHtml "u1",
     * "u1" gives false, "u2" gives true and null gives false.
     */
    private boolean isHtmlChanged(String url) {
        // Check if given URL differs from last URL whose HTML was known to be malformed.
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Called with a finished lookup's result or DownloadResult.empty(). It clears the task
     * references at once, then on the handler's thread closes the progress dialog, fills the
     * trackInfo fields and opens TRACK_INFO_DIALOG, whose onPrepareDialog reads them. Artist,
     * album and year are set to empty, so those sections are hidden after a fresh lookup.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        
        // The dialog calls must run on the handler's thread, because this method may be called
        // from a lookup listener.
        if (handler != null) {
            // Show track info dialog.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog instead of keeping it for reuse,
                    // so the next lookup gets a fresh one.
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    final String lineSeparator = System.getProperty("line.separator");

                    // Only a non-null result that is not the object returned by
                    // DownloadResult.empty(), compared with !=, gets the server details.
                    if (result != null && result != DownloadResult.empty()) {
                        // With a song title the text is the item title, a blank line and then the
                        // song title; otherwise just the item title.
                        trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
                        // Five lines: online or offline from status, where any non-zero status
                        // counts as online, then current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        // Without server data the server section is empty and is therefore hidden
                        // by onPrepareDialog.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item, not from the lookup.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog so that onPrepareDialog, which runs during showDialog,
                    // fills the views.
                    trackInfoShowing = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isHtmlChanged(item.uri);
                 }
            });
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by button, while the cancel listener
     * covers dismissal by back press or outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Podcast11069.this);

        // Built from the support AlertDialog builder and shown straight away; it is not a managed
        // dialog, so it is not recreated after a configuration change.
        android.support.v7.app.AlertDialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create();

        dialog.show();
    }

    /**
     * First step of the ringtone flow when the app may not yet write system settings. It records
     * the request and, on OK, opens the system write-settings screen for this package with request
     * code 50; onActivityResult re-checks the permission for that code and continues with
     * requestFileSaveAndSetRingtone.
     */
    private void requestWriteSettingsAndSetRingtone(final int ringtoneType, int itemId) {
        pendingPermissionType = ringtoneType;
        pendingItemId = itemId;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        // See which button was pressed.
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission.
                                final String permissionName = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                                Intent intent = new Intent(permissionName);
                                // The package: URI makes the settings screen open on this app's
                                // own entry.
                                intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
                                // Request code 50 is the one onActivityResult matches to resume
                                // the ringtone flow.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining drops the whole ringtone request.
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    /**
     * Carries the service's playback position into a newly loaded playlist before handing it to
     * the service. If the service holds a different playlist, it returns without touching the
     * service. Otherwise the current index is taken from the service's own index when that still
     * names its current item, else found by indexOf, else by URI. Example: the service plays a URI
     * that sits at index 5 of the new list, so the new list's current index becomes 5.
     */
    private void updatePlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service's list is identical to the screen's current playlist, index
                // mapping is skipped and only the playback state is copied.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // A service on a different playlist is left alone entirely, including its
                    // playlist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the track currently played by the service in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it is valid and its item
                    // matches the service's current item.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Object or identity matching is tried first; the URI match is the
                            // fallback, with -1 when neither finds the item.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index not valid for the new list, including -1, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playing, paused or stopped state so rows and menus reflect
                // it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached whenever a service exists and the early return did not fire, including when
            // the service had no playlist, so the service ends up holding newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text for state saving and shows it in the track title view, looking the view up
     * lazily because playTrack and onStop clear the cached reference.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        // The view may be absent from the layout, in which case only statusText is updated.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Makes the given row current, hands this playlist to the service and sends a play intent for
     * that index, adding a resume position from the cache service when one is stored. It binds to
     * the service with the same intent when no connection exists yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the playlist before the service receives it, so the service sees
            // the new current row.
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so nothing plays until setupAdapter has created it;
        // recyclerView is assumed non-null.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        else {
            item = null;
        }

        // Both a resolvable item and a bound service are required; otherwise only the playlist's
        // current index changes.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            // The action string comes from the service itself, so the intent matches what the
            // running service expects.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", index);

            // Resume from saved position if there is one.
            if (cacheService != null) {
                // Only non-negative saved positions are sent as SEEK_TO. Example: a stored
                // progress of 42000 adds SEEK_TO 42000; after a rewind the stored 0 adds SEEK_TO
                // 0.
                int progress = cacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", progress);
                }
            }
            startService(intent);

            // Cleared so setTrackTitle looks the view up again on its next call.
            titleView = null;

            // serviceStartRequested keeps onStart from issuing a second bind while this one is
            // pending.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Scrolls to the listIndex written by savePlaylistPosition, or to the top when none is stored;
     * getPreferences keeps the value private to this activity class.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // Defaults to row 0 when no position has been saved.
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context-menu
     * listener; later calls only give the existing adapter the new playlist and, when bound, the
     * cache service. It then restores the scroll position and handles any pending autoplay.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The cache service may still be null here; cacheConnection passes it to the adapter
            // once bound.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast11069));
        }
        else {
            // The existing adapter is kept so RecyclerView does not rebuild its row views.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (cacheService != null) {
                    adapter.setCacheSnapshot(cacheService);
                }
            }
        }

        // Runs on every call, so each playlist reload also jumps back to the saved row.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Example: a service paused on this same playlist is not restarted here, while a
                // stopped service, or one paused on another list, is.
                final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !isCurrentPlaylist).
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    // Playlist is being set up with autoplay track specified,
                    // so start playing that track immediately.
                    playTrack(autoPlayTrack);
                }

                // Cleared even when nothing was started, so the launch request is used at most
                // once.
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                // Same rule as above, applied to the generic autoplay of track 0.
                final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    // Autoplay _now_.
                    playTrack(0);
                }
                // Cleared whether or not playback was started.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Supplies the shuffle mode used when a playlist is built, expanded or reloaded; with the
     * local initialised to SEQUENTIAL, that is the mode returned.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                // Use playlist's setting.
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                // Use AudioService default setting.
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                // Use SEQUENTIAL as default.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (shuffleMode);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, stores its enum name under
     * REPEAT_MODE, and shows the message in one reused toast so quick successive taps replace the
     * text rather than queue new toasts. A null or empty message, as from the options menu, shows
     * nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Remember repeat mode.
        SharedPreferences settings = getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored as the enum constant's name, so reading it back needs
                // Playlist.RepeatMode.valueOf with the same constant names.
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously and returns only after the value is stored.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // The toast is created once with an empty text and reused for every later message.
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
     * Same lazy lookup as setTrackTitle, for the elapsed-time label.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Each run flips the elapsed-time label between visible and invisible; BlinkTimer decides when
     * the runs happen, and nothing changes while the label has not been looked up yet.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Polls the service position and reposts itself on the seek bar every 1000 ms for as long as
     * the service reports playing, so it stops by itself once playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops without rescheduling when the service is gone or onStop has cleared the seek
            // bar.
            if (audioService == null || seekBar == null) {
                return;
            }

            int seekPosition = audioService.getPosition();

            // -1 is treated as no position: the progress is still set to -1 but the label shows
            // 0:00 instead of a formatted time.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatMillis(seekPosition));
            }
            else {
                seekBar.setProgress(seekPosition);
                setCurrentTime("0:00");
            }

            // Rescheduling through the seek bar ties the callback to that view.
            if (audioService.isPlaying()) {
                // Repeat this update again after a short time.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * True only when a service reference exists, this screen has a playlist, and the service holds
     * the same playlist by isSamePlaylist; whether audio is actually playing is not checked.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
               (playlist != null) &&
               (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 apps need no runtime grant to write system settings, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Final step of the ringtone flow. It checks for mounted external storage, a valid index, an
     * item that is not a live stream and, for the ringtone type only, a phone radio, then starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type. Each
     * failed check shows its own toast.
     */
    private void setRingtone(int itemId, int ringtoneType) {
        // External storage is checked first, so without it no playlist lookup happens at all.
        if (!isExternalStorageMounted()) {
            Toast.makeText(Podcast11069.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            // An out-of-range index yields null and the could-not-get-item message rather than an
            // exception.
            AudioItem playlistItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;

            if (playlistItem != null) {
                // Live streams have no fixed file to save, so they are refused for every ringtone
                // type.
                if (playlistItem.type.isLiveStream()) {
                    Toast.makeText(Podcast11069.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (!isPhoneNetworkAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    // Ringtone can't be used on a device without phone.
                    Toast.makeText(Podcast11069.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    // Request set ringtone task for the selected track.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item is put into the intent as an extra, which requires AudioItem to be
                    // Parcelable or Serializable.
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", playlistItem);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(Podcast11069.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Podcast11069.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error messages.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            default:
                // Callers in this class pass only the three RingtoneManager constants; any other
                // value throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return (getString(stringId));
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager is treated as a phone being present; otherwise any phone type
     * other than PHONE_TYPE_NONE counts.
     */
    private boolean isPhoneNetworkAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Yields "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Starts a full expansion: a bare playlist with this screen's id and settings goes into the
     * manager's static slot, and the EXPAND intent names the four resource arrays of files,
     * titles, descriptions and track types to build tracks from. The manager answers with
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the spinner started at
     * the end.
     */
    private void refreshPlaylist() {
        // Set up requested source for starting expansion, then start the service.
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11069.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast11069_PlaylistManager.class);

        // Built with the application settings only; the tracks are added by the manager from the
        // resource arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id string as the direct build in onCreate.
        expander.id = "Podcast11069/podcast_playlist_37";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11069_Episode";

        // Must be set before startService, because the manager reads the playlist to expand from
        // this static slot.
        Podcast11069_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resource ids are passed rather than the arrays, so the service reads the arrays itself.
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11069_track_files);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11069_track_titles);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11069_track_descriptions);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11069_track_types);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11069_playlist.json");
        // SAVE_AFTER_EXPANDING is true, so the expanded result is meant for
        // Podcast11069_playlist.json as well.
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Started after the service request; if the menu does not exist yet, this only sets
        // refreshing.
        startRefreshAnimation();
    }

    /**
     * Shows the progress action view on the refresh item when the menu exists; otherwise sets
     * refreshing so onCreateOptionsMenu starts it once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshing = false;
        }
        else {
            // Deferred start, picked up by onCreateOptionsMenu and saved across recreation as
            // StartProgressWhenActionReady.
            refreshing = true;
        }
    }

    /**
     * Removes the progress action view when the item exists.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Cleared in every case, so a deferred start cannot fire after the work has ended.
        refreshing = false;
    }

    /**
     * Asks the manager to write the current playlist to Podcast11069_playlist.json.
     */
    private void savePlaylist() {
        // Set up service to save playlist, then start service.
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11069.PlaylistManager.action.SAVE", null, this, Podcast11069_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11069_playlist.json");

        // The manager reads what to save from its static slot, so it is set before the SAVE intent
        // starts the service.
        Podcast11069_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in this activity's preferences; restoreScrollPosition reads listIndex back.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // Save current scroll position and playlist state for later reopening.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as for an empty list or no row fully visible, is stored as 0.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    // The list position is saved even when there is no playlist.
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        // Stored as the enum constant's name.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Returning false leaves window colour handling to the base class.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    /**
     * Overridden with an empty body, so leaving the app by the home button triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Records the colour picked for the toolbar; -1 is ignored.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // Use given colour for toolbar.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Sets up the list, restores dialog and refresh state from the bundle, reads the autoplay
     * extra, then either starts a manager load or builds the playlist directly. Services and
     * receivers are not touched here; onStart binds and registers them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the four receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11069_activity_title);

        // Assigned once here; receivers, connections and playTrack use it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        // A vertical LinearLayoutManager; its first fully visible position is what
        // savePlaylistPosition stores.
        recyclerView.setLayoutManager(layoutManager);

        // Only replaced while still -1, so a colour set before onCreate is kept.
        if (themeColor == -1) {
            // Get default colour from resources.
            themeColor = AppUtils.getThemeColor(this);
        }

        boolean getTrackInfoChecked = false;

        // Every key read here is written in onSaveInstanceState, and the key strings must match
        // exactly.
        if (savedInstanceState != null) {
            getTrackInfoChecked = savedInstanceState.getBoolean("ShowingTrackInfo");
            
            trackInfoShowing = getTrackInfoChecked;
            // The key string LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null GettingTrackInfo means a lookup was underway; getTrackInfoChecked then
            // forces a max age of 0 for the playlist load below.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                getTrackInfoChecked = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts back the title text, including a stored error message, before any playback
            // broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh state is restored so the spinner and menu item reappear after recreation.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // Check if there's a track to start playing when starting up.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            // The fromNotification value is read but not kept.
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        // Generic autoplay is off on every creation; only the AutoPlayTrack extra can start
        // playback.
        autoPlayPending = false;

        // When the manager is already loading this playlist, no second load is started from here.
        if (!Podcast11069_PlaylistManager.isLoading(this)) {
            // Decided from the track type and file arrays; an expandable list goes through the
            // manager, any other is built in place.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11069_track_types, R.array.Podcast11069_track_files);

            if (playlistExpandable) {
                refreshAvailable = true;
                // Max age 0 while track info is showing or being fetched; otherwise 1000 * 60 * 60
                // * 24 = 86,400,000 ms, one day.
                long maxAgeMillis = (trackInfoShowing || getTrackInfoChecked) ? 0L : (1000L * 60L * 60L * 24L);
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A list that needs no expansion is built synchronously from the resource arrays
                // and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast11069/podcast_playlist_37";
                // addTracks returns the builder that the remaining settings are applied to.
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Podcast11069_track_files, R.array.Podcast11069_track_titles, R.array.Podcast11069_track_descriptions, R.array.Podcast11069_track_types);
                trackExpander.type = Playlist.PlaylistType.MANUAL;
                trackExpander.shuffleMode = getPlaylistOrder();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11069_Episode";
                // build produces the playlist now; the service receives it when playerConnection
                // connects or playTrack runs.
                playlist = trackExpander.build();

                setupAdapter();
            }
        }
        else {
            // On a fresh start during loading, expandability is computed here because there is no
            // bundle; after recreation the restored values stay.
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11069_track_types, R.array.Podcast11069_track_files);
            }

            // The spinner is restarted only when the running manager work is an expansion.
            if (Podcast11069_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Fills the content ad slot; onDelayedAdLoad repeats this call.
        AdLoader.loadBanner(this, contentAdLayout);

        // Remember current display rotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation is only recorded when a default display is available.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Cancels a running track info lookup with interruption and drops the service reference before
     * the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            // cancel(true) interrupts the worker thread as well as stopping the callbacks.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Cleared here rather than in onStop, so between onStop and onDestroy the field may still
        // refer to an unbound service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons by view id. Play, pause and stop go to the
     * service by intent; previous and next go to the service only when it is playing this playlist
     * and otherwise move the local current row.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play also makes this the service's playlist, so pressing it replaces whatever the
            // service was playing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts the current row, or 0 when there is no playlist.
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast11069");
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop act on whatever the service is playing, even another playlist.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is on this playlist, the service moves and announces the change
                // by broadcast; otherwise only the highlighted row changes.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // previous is called on this screen's copy only, so nothing plays until the
                    // user starts playback.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // AdvanceMode.MANUAL marks this as a user step rather than an end-of-track
                    // advance.
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode;
                String message;
                // Toggles between SEQUENTIAL and SHUFFLE. Example: a list in SEQUENTIAL becomes
                // SHUFFLE with the shuffle-on message; any other mode becomes SEQUENTIAL.
                if ((playlist != null ? playlist.shuffleMode : getPlaylistOrder()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (isPlayingThisPlaylist()) {
                    // The service's own playlist object is updated too, because it may be a
                    // different instance from this.playlist.
                    audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                // Same single reused toast as setRepeatMode.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or a
                // null mode counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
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

    /**
     * Opens the episode screen for the tapped row after any interstitial ad. The playlist is
     * handed over through the manager's static slot, which must be set before the launch because
     * the intent carries only the index.
     */
    @Override
    public void onItemClick(final int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        // FLAG_ACTIVITY_CLEAR_TOP reuses an episode activity already in the back stack instead of
        // stacking another one.
        Intent intent = new Intent(this, Podcast11069_Episode.class);

        // Bring an existing episode activity to front rather than launching a new one on top of it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Pass track index to episode activity in intent.
        intent.putExtra("TRACK_INDEX", position);

        // Store playlist somewhere accessible to episode activity.
        Podcast11069_PlaylistManager.setCurrentPlaylist(playlist);

        // Launch episode activity through the ad loader.
        AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, intent));
    }

    /**
     * Builds the long-press menu for one row. Each entry uses the row position as item id and the
     * action as group id, which onContextItemSelected decodes: 15 play, 16 pause, 17 stop, 18
     * rewind, 19 delete, 11 download and play, 12 download, 13 cancel download, 14 stream, 6 track
     * info, 4 share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int menuId) {
        int position = menuId;
        int order = Menu.NONE;

        int titleId = R.string.audio_context_menu_title;
        String title = "";

        // An invalid position gets no entries at all, so the menu stays empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                title = item.title;

                // titleId is a constant resource id, so the header is the item title, or the
                // generic title when the item is null.
                if (titleId != -1) {
                    menu.setHeaderTitle(title);
                }
            }
            else if (titleId != -1) {
                menu.setHeaderTitle(titleId);
            }
            
            // Without a bound cache service only track info and share are offered, since every
            // other entry needs cache state.
            if (cacheService != null) {
                // Cached items, local items and items that cannot be downloaded get playback
                // entries; remote uncached items get the download branch below. Example: a remote
                // URL not yet cached offers download and stream, while the same URL once cached
                // offers play and delete.
                if (item == null || !item.isRemote() || item.isLocal() || cacheService.isCached(item.uri)) {
                    // Item is cached or cannot be downloaded: offer playback options.
                    boolean isCurrentItem = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    // The row's state comes from this screen's playlist, which equals the
                    // service's object after playerConnection adopts it.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this row is the current one and already playing.
                    if (!isCurrentItem || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, order, R.string.audio_context_menu_play);
                    }
                    // Pause only while playing or preparing, stop for any state but Stopped,
                    // rewind only when the position is past 0.
                    if (isCurrentItem) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, order, R.string.audio_context_menu_pause);
                        }
                        // Stop stays available while paused or preparing.
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, order, R.string.audio_context_menu_stop);
                        }
                        // Position 0 means nothing to rewind.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, order, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0) {
                        // If item is not current then allow user to rewind it to the start.
                        menu.add(18, position, order, R.string.audio_context_menu_rewind);
                    }

                    // Delete needs a cached file, so local and non-downloadable items that are not
                    // cached get no delete entry.
                    boolean canDelete = (item != null && cacheService.isCached(item.uri));
                    if (canDelete) {
                        menu.add(19, position, order, R.string.audio_context_menu_delete);
                    }
                }
                else {
                    // Item not yet cached: offer download and stream options.
                    if (downloadEnabled) {
                        // Reached only with a non-null remote item, since the null case was
                        // handled by the branch above.
                        final String itemUrl = item.uri;
                        boolean canDownload = false;
                        if (cacheService != null) {
                            // The cache status of this URL decides which of the download entries
                            // apply.
                            CacheItem.CacheState status = cacheService.getStatus(itemUrl);
                            // Download is offered only when the item is not already queued,
                            // downloading, downloaded or playing.
                            canDownload = status != CacheItem.CacheState.QUEUED
                                    && status != CacheItem.CacheState.DOWNLOADING
                                    && status != CacheItem.CacheState.DOWNLOADED
                                    && status != CacheItem.CacheState.PLAYING;
                        }

                        if (canDownload) {
                            // Download-and-play is not offered while the item is streaming, but a
                            // plain download still is.
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, order, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, order, R.string.audio_context_menu_download);
                        }
                    }
                    final String itemUrl = item.uri;
                    // Cancel appears only while the download is running.
                    boolean canCancel = cacheService != null ? cacheService.getStatus(itemUrl) == CacheItem.CacheState.DOWNLOADING : false;
                    if (canCancel) {
                        menu.add(13, position, order, R.string.audio_context_menu_cancel_download);
                    }
                    final String streamItemUrl = item.uri;
                    boolean canStream = false;
                    if (cacheService != null) {
                        CacheItem.CacheState status = cacheService.getStatus(streamItemUrl);
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStream = status != CacheItem.CacheState.STREAMING
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream) {
                        menu.add(14, position, order, R.string.audio_context_menu_stream);
                    }
                    // For uncached items the entries follow the live service state rather than the
                    // playlist's stored playbackState.
                    boolean isCurrentItem = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (isCurrentItem && audioService.isPlaying()) {
                        menu.add(16, position, order, R.string.audio_context_menu_pause);
                    }
                    // Stop and rewind for the current row need the service to be playing or
                    // paused; other rows get rewind only with saved progress.
                    if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, order, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, order, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0) {
                        // Allow user to rewind the item to the start.
                        menu.add(18, position, order, R.string.audio_context_menu_rewind);
                    }
                }
            }

            // Track info is always added for a valid row; share depends on shareEnabled.
            menu.add(6, position, order, R.string.track_info);
            if (shareEnabled) {
                menu.add(4, position, order, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the entries built above: the item id is the row position and the group id the
     * action. Handled groups return true; unknown groups and a position of -1 go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        // -1 is not a row position, so such items go straight to the base class.
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 start the ringtone flow: the write-settings step when that
                // permission is missing, otherwise the storage step. The same number becomes
                // pendingPermissionType.
                case 1:
                    // The group does nothing unless ringtoneAllowed is set.
                    if (ringtoneAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsAndSetRingtone(1, position);
                        }
                        else {
                            requestFileSaveAndSetRingtone(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsAndSetRingtone(2, position);
                        }
                        else {
                            requestFileSaveAndSetRingtone(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsAndSetRingtone(3, position);
                        }
                        else {
                            requestFileSaveAndSetRingtone(3, position);
                        }
                    }
                    break;

                case 4:
                    // Share from context menu.
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        // Shares the selected row's description as plain text through the chooser
                        // the platform provides for ACTION_SEND.
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(position);

                            if (playlistItem != null) {
                                String message = getTrackDescription(playlistItem);
                                // Falls back to the app name inside the listening_to text when the
                                // description is empty.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(Podcast11069.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Podcast11069.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 11:
                    // Download + play context item selected.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        // Only remote items that are not live streams can be downloaded; other
                        // items are ignored without a message.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Create token for referencing custom play intent request.
                            int playIntentRequestCode = RequestCodes.next();
                            // A fresh request code keeps this play PendingIntent separate from any
                            // earlier one made for another row.
                            PendingIntent pendingPlayIntent = Podcast11069.createPlaylistPendingIntent(this, playlist, position, audioItem.title, playIntentRequestCode);

                            if (pendingPlayIntent != null) {
                                // With a bound cache service the download starts directly;
                                // otherwise an explicit DOWNLOAD intent starts the service with
                                // the URI, AUTOPLAY true and the play PendingIntent to fire once
                                // enough is cached.
                                if (cacheService != null) {
                                    // Download item and start playing audio as soon as enough has been cached.
                                    cacheService.downloadFile(audioItem.uri, false, true, pendingPlayIntent);
                                }
                                else {
                                    // Start cache service and start downloading the file,
                                    // then start playing audio as soon as enough has been cached.
                                    Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast11069");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download context item selected.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        // Same eligibility rule as download-and-play, but AUTOPLAY is false and no
                        // play intent is attached.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A bound service is called directly; otherwise the service is started
                            // with a DOWNLOAD intent.
                            if (cacheService != null) {
                                // Download item without playing audio.
                                cacheService.downloadFile(audioItem.uri, false);
                            }
                            else {
                                // Start cache service and start downloading the file,
                                // but do _not_ start playing audio.
                                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel download context item selected.
                    if (playlist != null && cacheService != null) {
                        // Cancel download of item.
                        AudioItem audioItem = playlist.getItem(position);

                        // Cancelling needs a bound cache service; without one this group does
                        // nothing.
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Stream and play share the same path; playTrack itself decides on SEEK_TO from
                // stored progress.
                case 14:     // Stream context item selected.
                case 15:     // Play context item selected.
                    // The row position becomes the current index and the service's playlist before
                    // playback starts.
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast11069");
                    break;

                case 16:     // Pause context item selected.
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when this row is the current item of the
                        // playlist the service is playing.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:     // Stop context item selected.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 18:    // Rewind context item selected.
                    // Set when a rewind happened, so the list redraws to show the cleared
                    // progress.
                    boolean rewound = false;
                    if (audioService != null && playlist != null) {
                        // For the current item the player seeks to 0 and the stored progress is
                        // reset; for any other row only the stored progress is reset, so its next
                        // playTrack sends SEEK_TO 0.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            // Save new position for later.
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            rewound = true;
                        }
                        else if (cacheService != null) {
                            // Save new position for later.
                            cacheService.setProgress(playlist.getUri(position), 0);
                            rewound = true;
                        }

                        // The redraw only happens when a rewind took place.
                        if (rewound) {
                            // Refresh view to match new cache status.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file directly when bound, otherwise by starting the service
                // with a DELETE intent; the DELETED broadcast then shows its toast.
                case 19:     // Delete context item selected.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // With a bound service the call goes straight to it.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 6:     // Show track details selected.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Stored so onPrepareDialog for GET_TRACK_INFO_DIALOG knows which item
                            // to look up.
                            trackInfoItem = audioItem;

                            // The lookup starts in onPrepareDialog, which showDialog calls before
                            // showing.
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                default:
                    // Groups not handled here, for example those added by the base class, are
                    // passed on.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        // Reached only for position -1.
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the two managed dialogs: an indeterminate progress dialog for the lookup, and an
     * alert dialog around the inflated track info layout. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case GET_TRACK_INFO_DIALOG:
                // The dialog keeps the same id across lookups, which is why showTrackInfo and the
                // cancel listener call removeDialog for it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup with interruption and
                // drops the pending item.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // When no task is running, cancelling only dismisses the dialog and
                        // trackInfoItem is left as it was.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            case TRACK_INFO_DIALOG:
                // Track information.
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can find its
                // child views later.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                // Cancellable, so a back press reaches the cancel listener below.
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK and cancel both clear trackInfoShowing, so the dialog is not treated
                        // as open on the next save.
                        trackInfoShowing = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        trackInfoShowing = false;
                    }
                });

                // Built once and then reused by the managed-dialog mechanism; onPrepareDialog
                // refreshes its content.
                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Resumes the ringtone flow after the system write-settings screen returns under request code
     * 50.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the code used by requestWriteSettingsAndSetRingtone.
            case 50:
                // The result code is not used; canWriteSettings is checked directly instead.
                if (!canWriteSettings()) {
                    pendingPermissionType = -1;
                    pendingItemId = -1;
                }
                else if (pendingPermissionType != -1 && pendingItemId != -1) {
                    // With the grant in place, the flow continues to the storage permission step
                    // with the recorded type and row.
                    requestFileSaveAndSetRingtone(pendingPermissionType, pendingItemId);
                }
                break;

            default:
                break;
        }

        // The base class still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone types recorded in requestFileSaveAndSetRingtone.
     * Example: code 2 with a grant calls setRingtone(pendingItemId, TYPE_NOTIFICATION). The
     * pending state is cleared afterwards for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Check if given permission was granted.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Uses the index stored before the prompt, since the permission result does
                    // not carry it.
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // Check if given permission was granted.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // Check if given permission was granted.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including the default case passed to the base class.
        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    /**
     * Fills TRACK_INFO_DIALOG from the trackInfo fields, or starts the lookup for
     * GET_TRACK_INFO_DIALOG. A source that is a live stream goes through Downloader, an asset
     * through AssetInfoTask, and any other item through StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // The base class runs first, then the dialog content for this class's ids is filled in.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Content is filled only while trackInfoShowing is set, so a reused dialog shown
                // after being closed keeps its previous text until a new lookup finishes.
                if (trackInfoShowing && trackInfoView != null) {
                    TextView trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTextView != null) {
                        // An empty or missing title falls back to the track_has_no_title text.
                        trackInfoTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistTextHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistTextLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section below follows the same rule: heading, divider and text are
                    // shown when the field has text and set to GONE otherwise, so empty sections
                    // take no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistTextHeading != null) {
                            artistTextHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistTextLine != null) {
                            artistTextLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistTextHeading != null) {
                            artistTextHeading.setVisibility(View.GONE);
                        }
                        if (artistTextLine != null) {
                            artistTextLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumTextHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumTextLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumTextHeading != null) {
                            albumTextHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumTextLine != null) {
                            albumTextLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumTextHeading != null) {
                            albumTextHeading.setVisibility(View.GONE);
                        }
                        if (albumTextLine != null) {
                            albumTextLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearTextHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearTextLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearTextHeading != null) {
                            yearTextHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearTextLine != null) {
                            yearTextLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearTextHeading != null) {
                            yearTextHeading.setVisibility(View.GONE);
                        }
                        if (yearTextLine != null) {
                            yearTextLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastTextHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastTextLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastTextHeading != null) {
                            shoutcastTextHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextLine != null) {
                            shoutcastTextLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastTextHeading != null) {
                            shoutcastTextHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastTextLine != null) {
                            shoutcastTextLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionTextHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionTextLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    // The description is the only section with a scroll position to restore.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionTextHeading != null) {
                            descriptionTextHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextLine != null) {
                            descriptionTextLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore saved scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            // The scroll is posted so it runs after the dialog has laid out, when
                            // the saved offset can take effect.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reapplies the offset captured in onSaveInstanceState, or
                                        // 0 after a fresh lookup.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionTextHeading != null) {
                            descriptionTextHeading.setVisibility(View.GONE);
                        }
                        if (descriptionTextLine != null) {
                            descriptionTextLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the lookup for the item chosen in the long-press menu; each task's listener
            // is built from this activity and the item, and the task is kept in trackInfoTask so
            // it can be cancelled.
            case GET_TRACK_INFO_DIALOG:
                // Copied into a final local so the branches below use one item even if the field
                // changes.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live sources go through Downloader, assets through AssetInfoTask, and all
                    // other items through StreamInfoTask.
                    if (item.type.isLiveStream()) {
                        // The network lookup is skipped for a URL recorded in lastBadHtml; the
                        // dialog then shows the item details without server data.
                        if (isHtmlChanged(item.uri)) {
                            trackInfoItem = item;

                            // The listener gets this activity and the item, which it needs to
                            // report the result back.
                            Podcast11069TrackDownloadListener listener = new Podcast11069TrackDownloadListener(this, item);

                            Downloader downloader = new Downloader(listener);
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{item.uri});
                        }
                        else {
                            // Passing the empty result makes showTrackInfo leave the server
                            // section empty.
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;

                        Podcast11069TrackInfoLoadListener listener = new Podcast11069TrackInfoLoadListener(this, item);

                        // Assets are read through an AssetFileDescriptor rather than by URL.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;

                            try {
                                String url = item.uri;

                                // A non-empty playlist folder is prefixed to the asset path.
                                // Example: folder "audio" and uri "1.mp3" open "audio/1.mp3".
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }

                                // openFd throws IOException for a missing asset, which is caught
                                // below.
                                AssetFileDescriptor assetDescriptor = getAssets().openFd(url);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                // On failure the task references are dropped and a runnable is
                                // posted that shows the dialog for the item without lookup data.
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    // Posted through the handler so the dialog change runs after
                                    // this preparation call has returned.
                                    handler.post(new Podcast11069ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Every item that is neither a live stream nor an asset is probed by
                            // URL.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    // With no item to look up, an error runnable is posted instead.
                    handler.post(new Podcast11069TrackInfoErrorRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Handles the options menu. Items that set handled return true; shuffle items and unknown ids
     * also reach super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message;
        Intent sendIntent;
        boolean handled = false;

        // Each case sets handled where it consumes the item, and the final return falls back to
        // the base class otherwise.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    // Opens the episode for the current row only when the service is on this
                    // playlist and a current index exists; otherwise a no-current-track toast
                    // appears.
                    if (isCurrentPlaylist && currentIndex != -1) {
                        Intent episodeIntent = new Intent(this, Podcast11069_Episode.class);
                        // Same launch pattern as onItemClick, without the interstitial ad.
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast11069_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episodeIntent);
                        handled = true;
                        break;
                    }
                }
                // Reached when either check above fails, since the successful branch breaks out
                // first.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so setupAdapter returns the list to the same
                // row once the expanded playlist arrives.
                savePlaylistPosition();
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast11069");
                handled = true;
                break;

            // Sets shuffle on the local playlist and on the service's copy when it plays this
            // list; handled stays false, so the item also reaches the base class.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                if (isPlayingThisPlaylist()) {
                    audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                // No toast here, unlike the shuffle indicator button.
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
                break;
            }

            // The repeat items do nothing without a playlist, and then also reach the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                message = "";
                // While the service is active the message uses its now-playing text and the
                // current item's URI; otherwise it describes this playlist's current row.
                if (audioService != null && audioService.isActive()) {
                    String trackName = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a track name.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    }

                    // The URI is appended after a space, or becomes the whole message when there
                    // was no usable track name.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Uses the same formatting as the share entry in the long-press menu.
                    message = getTrackDescription(playlist.getCurrentItem());
                }
                // An empty message falls back to the app name inside the listening_to text.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;

            // Stop asks the service to stop whatever it plays, and the item counts as handled even
            // without a service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // The preferences screen can change the default play mode, which onStart reads again
            // on return.
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Layout used by the base class when it sets up the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items, and captures
     * refreshMenuItem so a deferred refresh animation can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Show share menu item on action bar if required.
        if (!shareMenuVisible) {
            // Without share, the item is removed rather than hidden.
            menu.removeItem(R.id.share);
        }
        else {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // Share is pinned to the action bar with its icon.
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // Show refresh menu item if playlist can be refreshed.
        if (!refreshAvailable) {
            // Cleared together with the removal, so the animation methods see no item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else {
            // Captured here because startRefreshAnimation and stopRefreshAnimation need the item
            // to swap its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Picks up an animation requested while the menu did not exist.
            if (refreshing) {
                startRefreshAnimation();
            }
        }

        // The base class variant with the inflater and a true flag finishes the menu setup.
        return (super.onCreateOptionsMenu(menuInflater, menu, true));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is visible only when the service holds this playlist and it has a
        // current row; supportInvalidateOptionsMenu calls elsewhere bring this check up to date.
        MenuItem currentItem = menu.findItem(R.id.goto_current_track);
        if (currentItem != null) {
            // The same three conditions as isPlayingThisPlaylist.
            boolean currentItemAvailable = (playlist != null) && (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
            if (currentItemAvailable) {
                int currentIndex = playlist.getCurrentIndex();
                currentItemAvailable = (currentIndex != -1);
            }
            currentItem.setVisible(currentItemAvailable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Restoration happens in onCreate, so this only calls the base class.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog content, refresh state and title text read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved only while a lookup is underway, so its presence tells onCreate that one was
        // running.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // The key must match the one read in onCreate.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        // Grab scroll position if dialog is showing.
        if (trackInfoShowing && trackInfoView != null) {
            // The scroll position is taken only while the details dialog is showing; otherwise the
            // last stored value is kept.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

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

        // A spinner waiting for the menu survives recreation and restarts in onCreateOptionsMenu.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Coming back to a stopped screen resumes the manager's work for an expandable playlist, based
     * on the status the manager last recorded.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded here; a directly built playlist stays as it is.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            // The status comes from the manager's stored state, not from this activity.
            PlaylistStatus status = Podcast11069_PlaylistManager.readStatus(this);

            // EXPANDED leads to a fresh expansion; SAVED leads to a load of the saved file.
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // One-day max age: 1000 * 60 * 60 * 24 = 86,400,000 ms.
                loadPlaylist(1000L * 60L * 60L * 24L);
            }
        }
    }

    /**
     * Nothing is resumed here; binding and receiver registration happen in onStart.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and playlist state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Runs before onStop, so the position is stored before the services and receivers are
        // released.
        savePlaylistPosition();

        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change is under way.
        configChanging = false;
    }

    /**
     * Re-reads the play mode, binds the audio and cache services when no binding exists or is
     * pending, and registers the four local receivers. onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get player type from preferences since selection may have changed in Preferences activity.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to Service.
        if (!serviceBound && !serviceStartRequested) {
            // Marked before bindService, so a quick second onStart or playTrack does not bind
            // again before the connection arrives.
            serviceStartRequested = true;
            // The bind intent uses the START action with player type 2, the same value used for
            // every request to the service in this class.
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to service to manage track caching downloads.
        if (!cacheBound && !cacheBindRequested) {
            // Start service to ensure it survives after unbinding.
            cacheBindRequested = true;
            // The application context is used so the started service is not tied to this activity.
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the service before binding keeps it running after onStop unbinds.
            startService(intent);
            // BIND_IMPORTANT raises the bound service's priority to that of this client.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null) {
            // Already bound from an earlier start, so the cache files are selected and merged
            // again in the same order as on connect.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast11069_cache.dat");
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null.
        if (cacheServiceReceiver == null) {
            // Get updates on playlist item cache action progress.
            IntentFilter statusListItemFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");

            // The filter covers every action AudioCacheServiceReceiver tests for.
            statusListItemFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            statusListItemFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            statusListItemFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            statusListItemFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
            statusListItemFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            statusListItemFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            statusListItemFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Registered with the local broadcast manager, so only broadcasts sent inside this app
            // arrive.
            cacheServiceReceiver = new AudioCacheServiceReceiver();

            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, statusListItemFilter);
            }
        }

        // Get updates on playback state changes etc.
        if (audioServiceReceiver == null) {
            // These actions match AudioServiceReceiver's branches, and all of them are dropped
            // unless the service plays this playlist.
            IntentFilter broadcastReceiverIntentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");

            broadcastReceiverIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastReceiverIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            broadcastReceiverIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            broadcastReceiverIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            broadcastReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastReceiverIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // The ringtone service's result and error actions.
            IntentFilter mp3FileSavedListItemFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");

            mp3FileSavedListItemFilter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
            mp3FileSavedListItemFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, mp3FileSavedListItemFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Registered last; broadcasts sent by the manager while the receiver is not registered
            // do not reach this screen.
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast11069.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistManagerIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11069.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11069.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }
    }

    /**
     * Asks the base class to set up a toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    /**
     * Saves an expandable playlist, cancels the status pass, unbinds both services, detaches the
     * cache from the adapter, requests a cache save, unregisters all four receivers and clears
     * view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expanded playlist is saved, as it may hold track details received since the last
        // save.
        if (playlistExpandable) {
            // Save playlist if it was expanded, in case new track details have been received.
            if (!Podcast11069_PlaylistManager.isSaving(this)) {
                // Skipped while the manager is already saving, to avoid a second save request.
                savePlaylist();
            }
        }

        // cancel(true) makes the pass stop at its next item and skip its redraw.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbind from services.
        if (serviceBound) {
            // Unbinding resets both flags, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        // The adapter is detached from the cache before the service is unbound, so no row reads a
        // service that is no longer bound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }

        // Requested while cacheService still refers to the bound service; it is set to null a few
        // lines below.
        AudioCacheService.requestSaveCache(this, cacheService);

        // cacheBindRequested is reset only when a connection was made.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;

            // From here on, menu actions that need the cache fall back to starting
            // AudioCacheService with intents.
            cacheService = null;
        }

        // Unregistering each receiver and setting its field back to null lets onStart register a
        // fresh one.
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

        // View references are cleared so the lazy lookups and the progress updater use the current
        // views after the next start.
        titleView = null;
        seekBar = null;

        // Stops the spinner and clears any deferred start.
        stopRefreshAnimation();
    }

    /**
     * Parent activity class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    /**
     * The screen title resource doubles as the analytics title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11069_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Asks the shared parentChecker whether a parent screen is reachable, using the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
    }

    /**
     * Marks a configuration change before the base class returns its retained object; onPause
     * resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Loads the content banner again when the base class signals a delayed ad load, into the same
     * layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }
}
