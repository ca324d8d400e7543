/*
 * Runs a podcast screen that lists one playlist's episodes in a RecyclerView and drives playback,
 * downloads, track details and ringtone setting through separate services. The playlist is either
 * built straight from resource arrays or, when expandable, loaded or expanded by
 * Podcast11073_PlaylistManager; PlaylistManagerReceiver then adopts the result into the shared
 * playlist field. onStart binds AudioService and AudioCacheService and registers four local
 * receivers, and onStop saves state and undoes each of those steps. Each row's context menu tags
 * its entries with a group id for the action and the row position as item id, and
 * onContextItemSelected dispatches on that group. Track details are fetched by background tasks
 * behind managed dialog 3 and shown in managed dialog 2, with their fields carried across
 * recreation in the saved instance state.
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
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.media.AudioManager;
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
 * Implements the adapter's click and context-menu callbacks, so each row reports its position
 * straight back to this activity through onItemClick and onCreateItemContextMenu.
 */
public class Podcast11073 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One static checker is shared by every instance of this screen; isParentReachable asks it
     * about this activity with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set in onCreate, before onStart registers receivers on it and onStop unregisters them. Local
     * broadcasts stay inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    protected void setContentView() {
        // onCreate and later methods look up ids such as recycler, contentAdLayout, track_title
        // and time_current, so this layout must provide the views those lookups expect; missing
        // ones are mostly tolerated through null checks.
        setContentView(com.garvalix.alquranfull.quranmp3.R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string array resource rather than from
        // code.
        return getResources().getStringArray(com.garvalix.alquranfull.quranmp3.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.garvalix.alquranfull.quranmp3.R.string.Podcast11073_activity_title);
    }

    /**
     * Gates the two download entries of the row context menu; it starts true, and nothing in this
     * class changes it.
     */
    private static boolean canDownload = true;
    /**
     * -1 marks the colour as not yet resolved; onCreate fills it from AppUtils, and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int themeColor = -1;

    /**
     * Context-menu group of the ringtone action waiting for permission: 1 ringtone, 2 notification
     * sound, 3 alarm sound, -1 none. It survives the rationale dialog and the write-settings
     * screen, and it also serves as the runtime permission request code.
     */
    private int pendingPermissionGroup = -1;
    /**
     * Row position that pairs with pendingPermissionGroup; both are set together and reset to -1
     * together whenever the request finishes or is abandoned.
     */
    private int pendingItemIndex = -1;

    /**
     * Holds only the most recently started reconciliation task; startCacheStatusTask replaces it
     * and onStop cancels it.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Wraps the play intent as a service PendingIntent. Because PendingIntents that differ only in
     * extras match each other, the caller supplies a fresh request code so each track keeps its
     * own index and title extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int pos, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, pos, title), 0);
    }

    /**
     * Builds the play request for AudioService: track index, player type 2 (the value this screen
     * passes in every service call), the playlist id when known, the title when non-empty, and a
     * second PendingIntent that issues the manager's load request for Podcast11073_playlist.json.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int pos, String title) {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", pos);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast11073_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", title);
        }
        Intent actionIntent = Podcast11073_PlaylistManager.createLoadIntent(context, "Podcast11073_playlist.json");
        // RequestCodes.next gives this nested PendingIntent its own request code, so it is not
        // matched against other service PendingIntents created here.
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), actionIntent, 0));
        return intent;
    }

    /**
     * Builds "title (artist, album, date) uri" from whichever parts are present, or the uri alone
     * when the title is empty, then wraps the result in the listening_to string. Example: title
     * "Intro", no artist, album "Talks", a date → "Intro (Talks, <short date>) <uri>".
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String possibleShareText = audioItem.title;
            if (possibleShareText != null && possibleShareText.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String sdate = audioItem.date;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveDate = sdate != null && sdate.length() > 0;
                // Parentheses appear only when at least one of artist, album or date is present; a
                // title with none of them goes straight to the space and uri.
                if (haveArtist || haveAlbum || haveDate) {
                    possibleShareText = possibleShareText + " (";
                    // ", " is placed only between parts that exist: with artist and date but no
                    // album the bracket reads "(artist, date)"; with only a date it reads
                    // "(date)".
                    if (haveArtist) {
                        possibleShareText = possibleShareText + artist;
                        if (haveAlbum) {
                            possibleShareText = possibleShareText + ", " + album;
                        }

                        if (haveDate) {
                            // The stored date string is parsed and rendered as an abbreviated,
                            // date-only string in the device locale through DateUtils.
                            Date d = DateParser.parse(sdate);
                            possibleShareText = possibleShareText + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveAlbum) {
                        possibleShareText = possibleShareText + album;
                        if (haveDate) {
                            Date d = DateParser.parse(sdate);
                            possibleShareText = possibleShareText + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveDate) {
                        Date d = DateParser.parse(sdate);
                        possibleShareText = possibleShareText + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }

                    possibleShareText = possibleShareText + ")";
                }

                // The title is non-empty in this branch, so the uri is always separated from the
                // text before it by one space.
                if (possibleShareText.length() > 0) {
                    possibleShareText = possibleShareText + " ";
                }

                shareText = possibleShareText + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }

        // The result is always passed through the listening_to format string, including when
        // shareText is still empty, so callers receive the formatted string rather than the raw
        // text.
        shareText = getString(com.garvalix.alquranfull.quranmp3.R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * Remembers the requested group and row, then makes sure WRITE_EXTERNAL_STORAGE is granted
     * before setting the sound. If it is already granted the action runs at once; otherwise the
     * rationale dialog or the system prompt runs first and onRequestPermissionsResult finishes the
     * work.
     */
    private void requestRingtonePermission(int type, int pos) {
        this.pendingPermissionGroup = type;
        this.pendingItemIndex = pos;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the storage permission
        // is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(com.garvalix.alquranfull.quranmp3.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener: -1 is the positive button,
                        // which asks for the permission; -2 (negative) and anything else drop the
                        // pending request.
                        switch (which) {
                            case -1:
                                // The stored group becomes the request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm requests apart by code 1, 2 or 3.
                                ActivityCompat.requestPermissions(Podcast11073.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Podcast11073.this.pendingPermissionGroup);
                                break;
                            case -2:
                            default:
                                Podcast11073.this.pendingPermissionGroup = -1;
                                Podcast11073.this.pendingItemIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast11073.this.pendingPermissionGroup = -1;
                        Podcast11073.this.pendingItemIndex = -1;
                    }
                });
            } else {
                // No rationale needed: the system prompt is shown directly, again with the group
                // as the request code.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
        } else {
            // Maps the menu group to the type setAsRingtone and ringtoneTypeName accept: 1 → 1, 2
            // → 2, 3 → 4. Passing group 3 straight through would make ringtoneTypeName throw, so
            // the mapping must stay in step with onRequestPermissionsResult.
            switch (type) {
                case 1:
                    this.setAsRingtone(pos, type);
                    break;
                case 2:
                    this.setAsRingtone(pos, 2);
                    break;
                case 3:
                    this.setAsRingtone(pos, 4);
            }

            // The request is complete, so the pending pair is reset to avoid reuse by a later
            // onActivityResult.
            this.pendingPermissionGroup = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * of the stored copy that is acceptable. onCreate passes a day or 0, and onRestart passes a
     * day.
     */
    private void startPlaylistLoad(long ageMillisecs) {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11073.PlaylistManager.action.LOAD",
                null, this, Podcast11073_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11073_playlist.json");
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
        startService(intent);
    }

    /**
     * Scroll offset of the track-info description, saved and restored with the instance state and
     * applied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * True when the track types mark this playlist for expansion by the playlist manager; it
     * decides whether the refresh flow, saving in onStop and reloading in onRestart apply.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once the service and playlist are both ready;
     * onServiceConnected and setupAdapter consume and clear it.
     */
    private boolean autoStartPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    /**
     * The trackInfo* strings are the five sections of dialog 2; onPrepareDialog hides any section
     * whose string is null or empty, and onSaveInstanceState keeps all of them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 should be visible; its OK button and cancel clear it, and it is saved so
     * the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched; it is parcelled under "GettingTrackInfo" so a fetch
     * interrupted by recreation is known on restore.
     */
    AudioItem pendingTrackItem;
    /**
     * The running detail fetch, kept so dialog 3's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a write from another thread is seen by the UI thread's reads. isNewBadHtml
     * compares a live stream's uri against it to skip the download, and it is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Fills the dialog 2 fields from the item and the optional stream status, then swaps the
     * progress dialog for the info dialog. The fetch bookkeeping is cleared first, so a state save
     * after this point does not record a finished fetch.
     */
    void loadTrackInfo(final AudioItem audioItem, final DownloadResult streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            // The UI work is posted to the handler created with the activity, so dialogs and
            // fields change on that thread whichever thread calls this method.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast11073.this.removeDialog(3);
                    // DownloadResult.empty() is compared by identity as the "no stream
                    // information" marker, in which case only the item title is shown and the
                    // status section stays empty.
                    if (streamInfo != null && streamInfo != DownloadResult.empty()) {
                        String NL = System.getProperty("line.separator");
                        // Example: item title "Radio" and song "Track A" give "Radio", a blank
                        // line, then "Track A"; an empty song title leaves just "Radio".
                        Podcast11073.this.trackInfoTitle = streamInfo.getSongTitle().length() > 0
                                ? audioItem.title + NL + NL + streamInfo.getSongTitle()
                                : audioItem.title;
                        // Status 0 selects the offline text and any other value the online text;
                        // listener counts and bitrate follow on separate lines through formatted
                        // string resources.
                        Podcast11073.this.trackInfoShoutcast =
                                getString(streamInfo.status != 0
                                        ? com.garvalix.alquranfull.quranmp3.R.string.metadata_status_online
                                        : com.garvalix.alquranfull.quranmp3.R.string.metadata_status_offline)
                                        + NL + getString(com.garvalix.alquranfull.quranmp3.R.string.metadata_current_listeners, new Object[] { streamInfo.currentListeners, streamInfo.uniqueListeners })
                                        + NL + getString(com.garvalix.alquranfull.quranmp3.R.string.metadata_peak_listeners, new Object[] { streamInfo.peakListeners })
                                        + NL + getString(com.garvalix.alquranfull.quranmp3.R.string.metadata_max_listeners, new Object[] { streamInfo.maxListeners })
                                        + NL + getString(com.garvalix.alquranfull.quranmp3.R.string.metadata_bitrate, new Object[] { streamInfo.bitrate });
                    } else {
                        Podcast11073.this.trackInfoTitle = audioItem.title;
                        Podcast11073.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared so onPrepareDialog hides those three
                    // sections for this item.
                    Podcast11073.this.trackInfoArtist = "";
                    Podcast11073.this.trackInfoAlbum = "";
                    Podcast11073.this.trackInfoYear = "";
                    Podcast11073.this.trackInfoDescription = audioItem.description;
                    Podcast11073.this.trackInfoScrollY = 0;
                    Podcast11073.this.showingTrackInfo = true;
                    // showDialog creates dialog 2 the first time and calls onPrepareDialog on
                    // every call, which is where these fields reach the views.
                    showDialog(2);
                    Podcast11073.this.isNewBadHtml(audioItem.uri);
                }
            });
        }

    }

    /**
     * Applies the mode to the service and to this screen's playlist, stores its enum name under
     * REPEAT_MODE in a private preferences file, and optionally reports it. A null or empty text,
     * as the options menu passes, changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }

        SharedPreferences preferences = this.getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newMode.name());
                // commit writes synchronously, so the stored mode is on disk before the toast
                // appears.
                prefsEditor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            if (text != null && text.length() > 0) {
                // One Toast is created lazily and reused, so repeated taps replace the shown text
                // rather than queuing new toasts.
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (this.toast != null) {
                    this.toast.setText(text);
                    this.toast.show();
                }
            }
        }

    }

    /**
     * Shows a modal message with OK and Cancel. Both buttons call okListener, which tells them
     * apart by the which argument; dismissing with back calls cancelListener instead.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        Dialog dialog = dialogBuilder.setMessage(text).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /** Called by the track-info listener and runnable: the finished request is cleared. */
    void clearTrackInfoState() {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
    }

    /** The description opens scrolled to its top. */
    void prepareTrackInfoFields() {
        this.trackInfoScrollY = 0;
    }

    /** Dialog 2 is built afresh on the next showDialog, and onPrepareDialog fills it. */
    void refreshTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * True for a non-null uri that differs from the last one recorded in lastBadHtml. Example:
     * lastBadHtml "u1" and uri "u1" give false, so dialog 3 shows plain details for a live stream
     * instead of downloading again.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. Once
     * the user returns with the setting granted, the saved request moves on to the
     * storage-permission step; without it, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionGroup != -1 && this.pendingItemIndex != -1) {
                    this.requestRingtonePermission(this.pendingPermissionGroup, this.pendingItemIndex);
                }
            } else {
                this.pendingPermissionGroup = -1;
                this.pendingItemIndex = -1;
            }
        }

        // The superclass still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the pending group and row, then explains why system settings access is needed. OK
     * opens the system's per-app write-settings page; onActivityResult resumes the flow.
     */
    private void requestWriteSettingsPermission(int type, int pos) {
        this.pendingPermissionGroup = type;
        this.pendingItemIndex = pos;
        this.showPermissionDialog(this.getString(com.garvalix.alquranfull.quranmp3.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: uri selects this application's entry on the write-settings
                        // page.
                        intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
                        Podcast11073.this.startActivityForResult(intent, 50);
                        break;
                    case -2:
                    default:
                        Podcast11073.this.pendingPermissionGroup = -1;
                        Podcast11073.this.pendingItemIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast11073.this.pendingPermissionGroup = -1;
                Podcast11073.this.pendingItemIndex = -1;
            }
        });
    }

    @Override
    protected void onToolbarSwatchReady(int darkColor, int lightColor) {
        // -1 means no dark colour was found, in which case the previous swatch is kept.
        if (darkColor != -1) {
            this.toolbarSwatch = darkColor;
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The playlist shared by the adapter, the audio service and every receiver;
     * PlaylistManagerReceiver and onServiceConnected can replace the object at any time, so code
     * re-reads this field rather than caching it.
     */
    private Playlist playlist;
    private CacheSource cacheSource;
    /**
     * Overwritten from the preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Last status text shown in track_title, restored in onCreate after recreation.
     */
    private String statusText;
    private int toolbarSwatch;
    private Toast toast = null;
    private int lastPosition = -536870913;
    private int lastDuration = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect;
     * serviceBindRequested stops a second bindService call while a bind is still in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Tracks the binding to AudioCacheService: cacheServiceConnection sets and clears it, and
     * onStop unbinds when it is true.
     */
    private boolean audioServiceBound;
    private AudioService audioService;
    /**
     * Marks that onStart has already started and bound the cache service, so a second onStart
     * before the connection arrives does not repeat it.
     */
    private boolean audioCacheStarted;
    private AudioCacheService audioCacheService;
    /**
     * These three flags gate the ringtone, notification and alarm actions in
     * onContextItemSelected; when a flag is false, that group's selection does nothing.
     */
    private boolean ringtonePermissionPending = false;
    private boolean notificationPermissionPending = false;
    private boolean alarmPermissionPending = false;
    /**
     * shareEnabled gates the per-row share entry and its handler; shareVisible decides whether the
     * toolbar share action is kept.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private Podcast11073.AudioServiceReceiver audioServiceReceiver;
    private Podcast11073.AudioCacheServiceReceiver audioCacheReceiver;
    private Podcast11073.SetRingtoneReceiver setRingtoneReceiver;
    private Podcast11073.PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean progressBlinkState = false;
    /**
     * Created on the thread that builds the activity and used to post track-info UI work back to
     * that thread.
     */
    private final Handler handler = new Handler();
    private int screenRotation = -1;
    /**
     * Row to play as soon as the service and playlist are ready, taken from the "AutoPlayTrack"
     * intent extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Keeps the refresh action in the options menu; it follows playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner was requested before the menu item existed; onCreateOptionsMenu
     * shows the spinner then.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * The inflated body of dialog 2, read by onPrepareDialog to fill sections and by
     * onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder holding a reference to the running AudioService
            // instance.
            Podcast11073.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Podcast11073.this.serviceBound = true;
            if (Podcast11073.this.playlist != null && Podcast11073.this.audioService != null) {
                Playlist servicePlaylist = Podcast11073.this.audioService.getPlaylist();
                // When the service already has a non-empty playlist, this screen adopts the
                // service's object if it is the same playlist, so rows show the service's current
                // track and state; a different playlist is left alone so other playback continues.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Podcast11073.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast11073.this.playlist = servicePlaylist;
                        Podcast11073.this.audioService.playerType = 2;
                        Podcast11073.this.audioService.setCacheEnabled(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) Podcast11073.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An idle service with no tracks gets this screen's playlist, with caching
                    // switched on.
                    Podcast11073.this.audioService.setPlaylist(Podcast11073.this.playlist);
                    Podcast11073.this.audioService.playerType = 2;
                    Podcast11073.this.audioService.setCacheEnabled(true);
                }
                // Bindings change what each row should show, so the cache states are reconciled
                // again once the service is known.
                Podcast11073.this.startCacheStatusTask();
                // A track from the launch intent wins over a plain auto start; both are cleared
                // after use so a rebind does not restart playback.
                if (Podcast11073.this.autoPlayTrack >= 0) {
                    Podcast11073.this.playItem(Podcast11073.this.autoPlayTrack);
                    Podcast11073.this.autoPlayTrack = -1;
                    Podcast11073.this.autoStartPending = false;
                } else if (Podcast11073.this.autoStartPending) {
                    Podcast11073.this.playItem(0);
                    Podcast11073.this.autoStartPending = false;
                }
            }
            // Rebuilds the options menu so goto_current_track reflects the newly bound service.
            Podcast11073.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Podcast11073.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Podcast11073.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Podcast11073.this.audioServiceBound = true;
            // The shared cache file is selected first, then this podcast's own cache file is
            // merged into it.
            Podcast11073.this.audioCacheService.selectFile("audio_cache.dat");
            Podcast11073.this.audioCacheService.loadAndMerge("Podcast11073_cache.dat");
            // Caching is switched on only while the audio service plays this same playlist.
            if (Podcast11073.this.audioService != null && Podcast11073.this.playlist != null
                    && Podcast11073.this.playlist.isSamePlaylist(Podcast11073.this.audioService.getPlaylist())) {
                Podcast11073.this.audioService.setCacheEnabled(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast11073.this.recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter reads per-row download and progress states from the cache service.
                adapter.setCacheSnapshot(Podcast11073.this.audioCacheService);
            }
            Podcast11073.this.startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast11073.this.audioServiceBound = false;
            Podcast11073.this.cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast11073.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers receivers on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.garvalix.alquranfull.quranmp3.R.string.Podcast11073_activity_title);
        this.recyclerView = (RecyclerView)this.findViewById(com.garvalix.alquranfull.quranmp3.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppUtils.getThemeColor(this);
        }

        // True when the track-info dialog was showing or a track-info fetch was in progress
        // when the state was saved.
        boolean restoringTrackInfo = false;
        // Restores the dialog 2 fields, the fetch-in-progress item and the refresh flags written
        // by onSaveInstanceState; every key here must match the one used there.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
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
            // A restored status message is shown again in the track title view.
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which leaves autoplay off.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoStartPending = false;
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist to PlaylistManagerReceiver.
        if (!Podcast11073_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist is expandable is decided from the track types and files
            // resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this, com.garvalix.alquranfull.quranmp3.R.array.Podcast11073_track_types, com.garvalix.alquranfull.quranmp3.R.array.Podcast11073_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 24 hours. It drops to 0
                // while the track-info dialog or its fetch is being restored.
                this.startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays and
                // shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The name and settings must match those in expandPlaylist so that isSamePlaylist treats
                // both builds as one playlist.
                builder.id = "Podcast11073/podcast_playlist_41";
                builder = builder.addTracks(this,
                        com.garvalix.alquranfull.quranmp3.R.array.Podcast11073_track_files,
                        com.garvalix.alquranfull.quranmp3.R.array.Podcast11073_track_titles,
                        com.garvalix.alquranfull.quranmp3.R.array.Podcast11073_track_descriptions, com.garvalix.alquranfull.quranmp3.R.array.Podcast11073_track_types);
                builder.type = Playlist.PlaylistType.MANUAL;
                builder.shuffleMode = this.getPlaylistOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11073_Episode";
                this.playlist = builder.build();
                this.setupAdapter();
            }
        } else {
            // On a fresh start the flags are derived from resources; after recreation the saved
            // values from the bundle are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, com.garvalix.alquranfull.quranmp3.R.array.Podcast11073_track_types, com.garvalix.alquranfull.quranmp3.R.array.Podcast11073_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion still in progress keeps the refresh spinner visible, or queues it until
            // the menu exists.
            if (Podcast11073_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(com.garvalix.alquranfull.quranmp3.R.id.contentAdLayout));
        WindowManager wm = (WindowManager)this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Rotation at creation time is recorded for later comparison.
            this.screenRotation = display.getRotation();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a fetch is in progress, so restore's null check tells whether one was
        // interrupted.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view, since the field only holds the
        // value set at the last show.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View v = this.trackInfoView.findViewById(com.garvalix.alquranfull.quranmp3.R.id.scrollview);
            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the text for saving and shows it in track_title, looking the view up lazily; playItem
     * and onStop clear the cached view so it is found again after layout changes.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(com.garvalix.alquranfull.quranmp3.R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row and playback state are written on every pause, so
        // restoreScrollPosition has a recent index.
        this.savePlaylistState();
        this.retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained across a configuration change; onPause clears
        // the flag.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch here keeps its callback from showing dialogs for a destroyed
        // activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Selects the row, hands this playlist to the service and sends a play request for that index,
     * resuming from the cache's stored position when there is one. Nothing plays until the service
     * is bound and the adapter has the item.
     */
    private void playItem(int pos) {
        if (this.playlist != null) {
            // The current index is set before the service receives the playlist, so the service
            // sees the chosen row as current.
            this.playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(pos);
        }

        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setCacheEnabled(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", pos);
            if (this.audioCacheService != null) {
                // Example: a stored progress of 42000 is sent as SEEK_TO 42000; a negative value
                // means nothing was stored and playback starts from the beginning.
                int seekTo = this.audioCacheService.getProgress(audioItem.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);
                }
            }

            // startService keeps the service running on its own, independent of this activity's
            // binding.
            this.startService(intent);
            this.trackTitleView = null;
            // Binds only when not already bound, reusing the play intent.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Dispatches a context-menu choice by group id, with the row position carried as the item id;
     * the groups match those added in onCreateItemContextMenu. Handled groups return true, and
     * anything else goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // -1 is not a row position, so such items are passed to the superclass.
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 need settings access first: when it is already allowed the
                    // flow goes straight to the storage permission step, otherwise the
                    // write-settings request runs and onActivityResult continues it.
                    if (this.ringtonePermissionPending) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(1, id);
                        } else {
                            this.requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationPermissionPending) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(2, id);
                        } else {
                            this.requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmPermissionPending) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(3, id);
                        } else {
                            this.requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4: {
                    // Sharing does nothing while shareEnabled is false.
                    if (!this.shareEnabled) {
                        break;
                    }

                    String shareText = "";
                    AudioItem audioItem = null;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            shareText = this.buildShareText(audioItem);
                            // Falls back to "listening to <app name>" when the built text is
                            // empty.
                            if (shareText.length() == 0) {
                                shareText = this.getString(com.garvalix.alquranfull.quranmp3.R.string.listening_to, AppUtils.getAppName(this, this.themeColor));
                            }
                        } else {
                            Toast.makeText(this, com.garvalix.alquranfull.quranmp3.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.garvalix.alquranfull.quranmp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    Intent sendIntent = null;
                    // No share sheet opens when the item could not be found; the toast above
                    // explains why.
                    if (audioItem != null) {
                        sendIntent = new Intent("android.intent.action.SEND");
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                    }

                    if (sendIntent != null) {
                        this.startActivity(sendIntent);
                    }
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            // Remembering the item before showing dialog 3 is required, because
                            // onPrepareDialog reads pendingTrackItem to start the fetch.
                            this.pendingTrackItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        // Downloads apply only to downloadable items that are not live streams.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this track's autoplay PendingIntent apart
                            // from earlier ones.
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = createPlayPendingIntent(this, this.playlist, id, audioItem.title, requestCode);
                            if (pendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    // With a bound cache service the call is direct; otherwise a
                                    // DOWNLOAD intent starts the service with the same uri and
                                    // autoplay settings as extras.
                                    this.audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(intent);
                                }
                                buildEventName();
                                this.getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast11073");
                            } else {
                                Toast.makeText(this, com.garvalix.alquranfull.quranmp3.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                // Same as download-and-play, but autoplay is off and no
                                // PendingIntent is passed.
                                this.audioCacheService.downloadFile(audioItem.uri, false);
                            } else {
                                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling requires a bound cache service; otherwise the selection is
                    // ignored.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Stream (14) and play (15) both call playItem with the row.
                case 14:
                case 15:
                    this.playItem(id);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast11073");
                    break;
                case 16: {
                    if (this.audioService != null && this.playlist != null) {
                        // Pause and stop act only when the service is on this playlist and the
                        // chosen row is its current track.
                        boolean isPlayingThis = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id);
                        if (isPlayingThis) {
                            this.audioService.playerType = 2;
                            this.audioService.setCacheEnabled(true);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean isPlayingThis = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id);
                        if (isPlayingThis) {
                            this.audioService.playerType = 2;
                            this.audioService.setCacheEnabled(true);
                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                }
                // Rewinds the service when the row is playing and clears the stored resume point
                // either way. Example: a track saved at 90 s that is not playing has its cache
                // progress reset to 0, so the next play starts from the beginning.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean rewound = false;
                        boolean isPlayingThis = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id);
                        if (isPlayingThis) {
                            this.audioService.playerType = 2;
                            this.audioService.setCacheEnabled(true);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                String uri = this.playlist.getUri(id);
                                this.audioCacheService.setProgress(uri, 0);
                            }

                            rewound = true;
                        } else if (this.audioCacheService != null) {
                            String uri = this.playlist.getUri(id);
                            this.audioCacheService.setProgress(uri, 0);
                            rewound = true;
                        }

                        // Rows show progress, so the list is redrawn after a rewind.
                        if (rewound) {
                            RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            // Deletion goes through the bound cache service, or through a DELETE
                            // intent that starts it.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is refreshed from the preferences each time the screen becomes visible.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binding is requested only once until the connection arrives or onStop clears the flags.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds.
        // When the binding already exists, the cache files are selected and merged again instead.
        if (!this.audioServiceBound && !this.audioCacheStarted) {
            this.audioCacheStarted = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.audioServiceBound && this.audioCacheService != null) {
            this.audioCacheService.selectFile("audio_cache.dat");
            this.audioCacheService.loadAndMerge("Podcast11073_cache.dat");
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and resets the field, so each start registers exactly once.
        if (this.audioCacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            // The DEFAULT category is added to every filter here, so broadcasts sent with that
            // category still match.
            audioCacheFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new Podcast11073.AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioCacheReceiver, audioCacheFilter);
            }
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Podcast11073.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Podcast11073.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast11073.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11073.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11073.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11073.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Podcast11073.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }

    }

    /**
     * Starts a new reconciliation task and stores it; a task already running is not cancelled here
     * and keeps running alongside.
     */
    private void startCacheStatusTask() {
        this.cacheStatusTask = new CacheStatusTask();
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.execute(new Void[0]);
        }
    }

    // Reconciles the cache service's per-item state with the files on disk and the player state.
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        public CacheStatusTask() {
        }

        /**
         * Walks every playlist item on a background thread and corrects its cache state against
         * the files on disk and the audio service. It returns true when a state was changed, so
         * onPostExecute knows to redraw the list; a cancel stops the loop between items.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean found = false;
            // The cache service is copied to a local variable, so onStop setting the field to null
            // does not affect this loop.
            final AudioCacheService cache = Podcast11073.this.audioCacheService;
            if (Podcast11073.this.playlist != null && cache != null) {
                // Both flags come from the same storage check: file checks and queued downloads
                // proceed only when storage is available.
                boolean isStorageReady = StorageUtils.isStorageAvailable();
                boolean autodl = StorageUtils.isStorageAvailable();
                if (Podcast11073.this.audioService != null) {
                    boolean isPlayingThisPlaylist = Podcast11073.this.playlist.isSamePlaylist(Podcast11073.this.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used, so no row
                    // counts as current.
                    AudioItem currentItem = isPlayingThisPlaylist ? Podcast11073.this.audioService.getCurrentItem() : AudioItem.empty();

                    int sz = Podcast11073.this.playlist.size();
                    found = false;

                    for (int n = 0; n < sz && !this.isCancelled(); ++n) {
                        AudioItem audioItem = Podcast11073.this.playlist.getItem(n);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (cache.containsItem(uri)) {
                                CacheItem item = cache.getItem(uri);
                                // A pinned item whose file is missing, or whose key is null or
                                // empty, is unpinned.
                                if (item.pinned) {
                                    boolean fileExists = false;
                                    if (isStorageReady && cache != null) {
                                        fileExists = item.key != null && item.key.length() > 0 && (new File(cache.getFilePath(item.key))).exists();
                                    }

                                    if (!fileExists) {
                                        cache.setPinned(uri, false);
                                        found = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (isStorageReady && cache != null) {
                                        fileExists = item.key != null && item.key.length() > 0 && (new File(cache.getFilePath(item.key))).exists();
                                    }

                                    if (fileExists) {
                                        cache.setPinned(uri, true);
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    found = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // Queued items start downloading here, except non-downloadable
                                // items and live streams.
                                if (autodl && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cache.downloadFile(audioItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    found = true;
                                }
                            }

                            // The current track's state is taken from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; other service states
                            // leave it unchanged.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (Podcast11073.this.audioService.isPlaying()) {
                                    if (Podcast11073.this.audioService.isStreaming()) {
                                        cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    found = true;
                                } else if (Podcast11073.this.audioService.isPaused()) {
                                    cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    found = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playback states are left
                    // as they are.
                    int sz = Podcast11073.this.playlist.size();
                    found = false;

                    for (int n = 0; n < sz && !this.isCancelled(); ++n) {
                        AudioItem audioItem = Podcast11073.this.playlist.getItem(n);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cache.containsItem(uri)) {
                                CacheItem item = cache.getItem(uri);
                                boolean fileExists;
                                if (item.pinned) {
                                    fileExists = false;
                                    if (isStorageReady && cache != null) {
                                        fileExists = item.key != null && item.key.length() > 0 && (new File(cache.getFilePath(item.key))).exists();
                                    }

                                    if (!fileExists) {
                                        cache.setPinned(uri, false);
                                        found = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;
                                    if (isStorageReady && cache != null) {
                                        fileExists = item.key != null && item.key.length() > 0 && (new File(cache.getFilePath(item.key))).exists();
                                    }

                                    if (fileExists) {
                                        cache.setPinned(uri, true);
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    found = true;
                                }
                            }
                        }
                    }
                }
            } else if (Podcast11073.this.playlist != null) {
                AudioCacheService cacheService = Podcast11073.this.audioCacheService;
            }

            return found;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only when the task was not cancelled and reported a change.
            if (!this.isCancelled() && changed && Podcast11073.this.recyclerView != null) {
                RecyclerView.Adapter<?> adapter = Podcast11073.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds managed dialogs on first use: 2 shows track details, 3 is an indeterminate progress
     * dialog while they are fetched. The Activity caches each dialog until removeDialog, so
     * per-show content belongs in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(com.garvalix.alquranfull.quranmp3.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear showingTrackInfo, so recreation does not bring
                        // the dialog back.
                        Podcast11073.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast11073.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(com.garvalix.alquranfull.quranmp3.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch, forgets the item and
                        // discards the dialog so the next request builds it again.
                        if (Podcast11073.this.trackInfoTask != null) {
                            Podcast11073.this.trackInfoTask.cancel(true);
                            Podcast11073.this.trackInfoTask = null;
                            Podcast11073.this.pendingTrackItem = null;
                            Podcast11073.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs on every showDialog: for 2 it copies the trackInfo fields into the view, and for 3 it
     * starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id) {
            case 2:
                // Nothing is filled when the dialog is not meant to be showing or the view was not
                // inflated.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    textView = (TextView)this.trackInfoView.findViewById(com.garvalix.alquranfull.quranmp3.R.id.title_text);
                    if (textView != null) {
                        // An empty title is replaced with the no-title text rather than hidden.
                        textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(com.garvalix.alquranfull.quranmp3.R.string.track_has_no_title));
                    }

                    // Artist, album, year, stream status and description each use the same
                    // pattern: show the heading, line and text when the string is non-empty,
                    // otherwise hide all three.
                    View view = this.trackInfoView.findViewById(com.garvalix.alquranfull.quranmp3.R.id.artist_heading);
                    View divider = this.trackInfoView.findViewById(com.garvalix.alquranfull.quranmp3.R.id.artist_line);
                    textView = (TextView)this.trackInfoView.findViewById(com.garvalix.alquranfull.quranmp3.R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = this.trackInfoView.findViewById(com.garvalix.alquranfull.quranmp3.R.id.album_heading);
                    divider = this.trackInfoView.findViewById(com.garvalix.alquranfull.quranmp3.R.id.album_line);
                    textView = (TextView)this.trackInfoView.findViewById(com.garvalix.alquranfull.quranmp3.R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = this.trackInfoView.findViewById(com.garvalix.alquranfull.quranmp3.R.id.year_heading);
                    divider = this.trackInfoView.findViewById(com.garvalix.alquranfull.quranmp3.R.id.year_line);
                    textView = (TextView)this.trackInfoView.findViewById(com.garvalix.alquranfull.quranmp3.R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = this.trackInfoView.findViewById(com.garvalix.alquranfull.quranmp3.R.id.shoutcast_heading);
                    divider = this.trackInfoView.findViewById(com.garvalix.alquranfull.quranmp3.R.id.shoutcast_line);
                    textView = (TextView)this.trackInfoView.findViewById(com.garvalix.alquranfull.quranmp3.R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = this.trackInfoView.findViewById(com.garvalix.alquranfull.quranmp3.R.id.description_heading);
                    divider = this.trackInfoView.findViewById(com.garvalix.alquranfull.quranmp3.R.id.description_line);
                    textView = (TextView)this.trackInfoView.findViewById(com.garvalix.alquranfull.quranmp3.R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(com.garvalix.alquranfull.quranmp3.R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling before layout would have no content to move through.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Podcast11073.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Picks the fetch by item kind: live streams download their uri unless it matches
                // lastBadHtml, assets go through AssetInfoTask on an opened descriptor, and other
                // files go through StreamInfoTask.
                if (this.pendingTrackItem != null) {
                    final AudioItem audioItem = this.pendingTrackItem;
                    if (audioItem.type.isLiveStream()) {
                        if (this.isNewBadHtml(audioItem.uri)) {
                            this.pendingTrackItem = audioItem;
                            Downloader task = new Downloader(new Podcast11073TrackInfoDownloadListener(this, audioItem));
                            this.trackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        } else {
                            // A live stream whose uri matches lastBadHtml skips the download and
                            // shows plain details.
                            this.loadTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else {
                        this.pendingTrackItem = audioItem;
                        final Podcast11073TrackInfoCallback trackInfoListener = new Podcast11073TrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                            this.trackInfoTask = task;

                            try {
                                String uri = audioItem.uri;
                                String folder = this.playlist.folder;
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3" in
                                // the assets; a null or empty folder leaves the uri unchanged.
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }

                                AssetManager assets = this.getAssets();
                                AssetFileDescriptor afd = assets.openFd(uri);
                                task.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                // If the asset cannot be opened, the progress dialog is removed
                                // and the item's own title and description are shown.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Podcast11073TrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(trackInfoListener);
                            this.trackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Podcast11073TrackInfoErrorRunnable(this));
                }
        }

    }

    /**
     * Hands the manager a template playlist with the same id and settings as onCreate's direct
     * build, plus the resource ids of the track arrays, and asks it to expand and save the result.
     * The refresh spinner stays until PlaylistManagerReceiver receives PLAYLIST_EXPANDED or an
     * expanding error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11073.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast11073_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Podcast11073/podcast_playlist_41";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = this.getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11073_Episode";
        // The template travels through the manager's static current playlist, not through the
        // intent.
        Podcast11073_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", com.garvalix.alquranfull.quranmp3.R.array.Podcast11073_track_files);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", com.garvalix.alquranfull.quranmp3.R.array.Podcast11073_track_titles);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.garvalix.alquranfull.quranmp3.R.array.Podcast11073_track_descriptions);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.garvalix.alquranfull.quranmp3.R.array.Podcast11073_track_types);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11073_playlist.json");
        // The expanded playlist is saved by the manager, which is why the EXPANDED branch of the
        // receiver does not save it again.
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist and cache,
     * restores the scroll position, then handles pending autoplay once the service is bound.
     */
    private void setupAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this,
                                this.playlist, this.audioCacheService,
                                com.garvalix.alquranfull.quranmp3.R.layout.podcast_list_row_podcast11073));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if (this.audioCacheService != null) {
                        adapter.setCacheSnapshot(this.audioCacheService);
                    }
                }
            }

            // Returning to the stored row happens after each adapter update, including playlist
            // reloads.
            this.restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                boolean isPlayingThis;
                if (this.autoPlayTrack >= 0) {
                    isPlayingThis = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Autoplay starts only when the service is stopped or paused on another
                    // playlist, so it does not interrupt playback that is already running.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingThis)) {
                        this.playItem(this.autoPlayTrack);
                    }

                    // The launch track is consumed even when playback was not started, so it is
                    // tried once.
                    this.autoPlayTrack = -1;
                } else {
                    // Without a pending auto start there is nothing more to do, and
                    // autoStartPending is left as it is.
                    if (!this.autoStartPending) {
                        return;
                    }

                    isPlayingThis = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingThis)) {
                        this.playItem(0);
                    }
                }

                this.autoStartPending = false;
            }
        }

    }

    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                order = this.audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    private void restoreScrollPosition() {
        // Uses this activity's private preferences; the index written by savePlaylistState
        // defaults to 0.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, which is stored as row 0.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        // The playback state name and current index are stored only when a
                        // playlist exists.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    // Hands the new playlist to the audio service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist, nothing is handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service still holds a playlist identical to this screen's one, no index
                // correction is needed; a different playlist id stops the handover entirely.
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int curIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // reports as current. Otherwise that item is searched in the new playlist,
                    // first as an item and then by uri. Example: current item at index 4 in the
                    // old list and 6 after a refresh → index 6 is selected.
                    if (curIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(curIndex), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            curIndex = newPlaylist.indexOf(audioItem);
                            if (curIndex == -1) {
                                curIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            curIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(curIndex)) {
                        newPlaylist.setCurrentIndex(curIndex);
                    }
                }

                // The new playlist takes the service's playback state, so rows show play or pause
                // correctly.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // The new playlist is handed over even when the service had no playlist before.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays a different playlist.
            if (Podcast11073.this.isPlayingCurrentPlaylist()) {
                if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                    intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter<?> adapter = Podcast11073.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Podcast11073.this.seekBar != null) {
                        // The seek bar and time label follow the position sent with the broadcast,
                        // defaulting to 0 when it is missing.
                        int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                        Podcast11073.this.seekBar.setProgress(position);
                        if (Podcast11073.this.currentTimeView == null) {
                            Podcast11073.this.currentTimeView = (TextView)Podcast11073.this.findViewById(com.garvalix.alquranfull.quranmp3.R.id.time_current);
                        }

                        if (Podcast11073.this.currentTimeView != null) {
                            Podcast11073.this.currentTimeView.setText(TimeFormatter.formatMillis(position));
                        }
                    }
                } else if (!"com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    if (!"com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                        if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                            String error = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                            if (error != null) {
                                Podcast11073.this.setStatusText(error);
                            }
                        }
                    }
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter<?> adapter;
            String action = intent.getAction();
            // A status change from the cache service redraws every row.
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                adapter = Podcast11073.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && Podcast11073.this.playlist != null) {
                    Podcast11073.this.playlist.indexOfUri(fromUri);
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && Podcast11073.this.playlist != null) {
                    int n = Podcast11073.this.playlist.indexOfUri(fromUri);
                    // The deletion toast appears only for uris that belong to this playlist.
                    if (n != -1) {
                        Toast.makeText(Podcast11073.this, com.garvalix.alquranfull.quranmp3.R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                // Either the shared cache file or this podcast's own file finishing its load
                // triggers a fresh reconciliation and redraw.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast11073_cache.dat"))) {
                    Podcast11073.this.startCacheStatusTask();

                    adapter = Podcast11073.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                // Cache errors with a non-empty message are shown as a long toast.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast11073.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Adopts playlists the manager has loaded or expanded, asks for an expansion when no
            // saved copy was loaded, and stops the refresh spinner when expansion finishes or
            // fails.
            String action = intent.getAction();
            Playlist existingPlaylist;
            boolean wasPlaying;
            if ("com.garvalix.alquranfull.quranmp3.Podcast11073.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying compares the service with the playlist before it is replaced below,
                // so this order must stay.
                wasPlaying = Podcast11073.this.audioService != null && (Podcast11073.this.audioService.getPlaylist() == null || Podcast11073.this.audioService.getPlaylist().isSamePlaylist(Podcast11073.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast11073.this.getPlaylistOrder();
                existingPlaylist = Podcast11073_PlaylistManager.getCurrentPlaylist();
                if (existingPlaylist != null) {
                    // The manager's playlist replaces the current one, with repeat reset to OFF
                    // and shuffle taken from getPlaylistOrder.
                    Podcast11073.this.playlist = existingPlaylist;
                    Podcast11073.this.playlist.repeatMode = repeatMode;
                    Podcast11073.this.playlist.shuffleMode = shuffleMode;
                    Podcast11073.this.syncServicePlaylist(Podcast11073.this.playlist);
                    Podcast11073.this.setupAdapter();
                    // A loaded playlist is written back to disk; the expanded case skips this
                    // because the manager already saves after expanding.
                    Podcast11073.this.savePlaylist();
                    if (wasPlaying) {
                        Podcast11073.this.audioService.setPlaylist(Podcast11073.this.playlist);
                        Podcast11073.this.audioService.playerType = 2;
                    }

                    Podcast11073.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from the resources.
                Podcast11073.this.expandPlaylist();
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11073.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                wasPlaying = Podcast11073.this.audioService != null && (Podcast11073.this.audioService.getPlaylist() == null || Podcast11073.this.audioService.getPlaylist().isSamePlaylist(Podcast11073.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast11073.this.getPlaylistOrder();
                existingPlaylist = Podcast11073_PlaylistManager.getCurrentPlaylist();
                if (existingPlaylist != null) {
                    Podcast11073.this.playlist = existingPlaylist;
                    Podcast11073.this.playlist.repeatMode = repeatMode;
                    Podcast11073.this.playlist.shuffleMode = shuffleMode;
                    Podcast11073.this.syncServicePlaylist(Podcast11073.this.playlist);
                    Podcast11073.this.setupAdapter();
                    if (wasPlaying) {
                        Podcast11073.this.audioService.setPlaylist(Podcast11073.this.playlist);
                        Podcast11073.this.audioService.playerType = 2;
                    }

                    Podcast11073.this.supportInvalidateOptionsMenu();
                }

                Podcast11073.this.hideRefreshProgress();
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11073.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.garvalix.alquranfull.quranmp3.Podcast11073.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Podcast11073.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action) && "com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Copies the service position into the seek bar and time label, then reposts itself every
     * second while the service is playing; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(com.garvalix.alquranfull.quranmp3.R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(progress));
                        }
                    } else {
                        seekBar.setProgress(progress);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(com.garvalix.alquranfull.quranmp3.R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    // Rescheduling only while playing lets the loop end by itself when playback
                    // stops or pauses.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast11073.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Each run flips the time label between visible and invisible, giving a blink when run
     * repeatedly.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (progressBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressBlinkState = !progressBlinkState;
            }
        }
    });

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, coming back after a stop repeats the last completed step: an
        // EXPANDED status is expanded again, and a SAVED status is reloaded if it is at most a day
        // old.
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast11073_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding.
        if (this.playlistExpandable && !Podcast11073_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The reconciliation task is cancelled, since it reads the services that are unbound
        // below.
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }

        // The cache save is requested while the service reference is still set, before it is
        // cleared below.
        AudioCacheService.requestSaveCache(this, this.audioCacheService);
        if (this.audioServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.audioServiceBound = false;
            this.audioCacheStarted = false;
            this.audioCacheService = null;
        }

        if (this.audioCacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again, and any refresh spinner
        // is stopped.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(com.garvalix.alquranfull.quranmp3.R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(com.garvalix.alquranfull.quranmp3.R.menu.podcast_list_options_menu, menu);
        // The share action is forced onto the toolbar with its icon, or removed when shareVisible
        // is false.
        if (this.shareVisible) {
            MenuItem shareMenuItem = menu.findItem(com.garvalix.alquranfull.quranmp3.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.garvalix.alquranfull.quranmp3.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            int id = com.garvalix.alquranfull.quranmp3.R.id.share;
            menu.removeItem(id);
        }
        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed is shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.garvalix.alquranfull.quranmp3.R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            int id = com.garvalix.alquranfull.quranmp3.R.id.refresh;
            menu.removeItem(id);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);

    }

    /**
     * Shows the spinner on the refresh item when it exists; otherwise sets progressWhenReady so
     * onCreateOptionsMenu shows it later. Example: expanding during onCreate, before the menu is
     * built, sets the flag to true.
     */
    private void showRefreshProgress() {
        boolean start = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, com.garvalix.alquranfull.quranmp3.R.layout.refresh_progress);
            start = false;
        }

        this.progressWhenReady = start;
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            // Clearing the action view restores the normal refresh icon.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.progressWhenReady = false;
    }

    /**
     * Hands this playlist to the manager through its static field, then asks it to write
     * Podcast11073_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11073.PlaylistManager.action.SAVE",
                null, this, Podcast11073_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11073_playlist.json");
        Podcast11073_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isOn = false;
        // goto_current_track is visible only while the service plays this playlist and a current
        // index is set.
        MenuItem menuItem = menu.findItem(com.garvalix.alquranfull.quranmp3.R.id.goto_current_track);
        if (menuItem != null) {
            if (this.playlist != null) {
                if (this.audioService != null) {
                    isOn = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int pos = this.playlist.getCurrentIndex();
                    if (!isOn || pos == -1) {
                        isOn = false;
                    }
                }
            }

            menuItem.setVisible(isOn);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case com.garvalix.alquranfull.quranmp3.R.id.preferences: {
                Intent settingsIntent = new Intent(this, PodcastPreferences.class);
                this.startActivity(settingsIntent);
                handled = true;
                break;
            }
            case com.garvalix.alquranfull.quranmp3.R.id.refresh:
                // The list position is saved before the playlist is rebuilt.
                this.savePlaylistState();
                this.expandPlaylist();
                buildEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast11073");
                handled = true;
                break;
            case com.garvalix.alquranfull.quranmp3.R.id.share: {
                String shareText = "";
                // While the service is active, the share text is "listening to" the now-playing
                // text plus the current uri, leaving out the no_track placeholder. Otherwise the
                // current row of this playlist is described, and the app name is the last
                // fallback.
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(com.garvalix.alquranfull.quranmp3.R.string.no_track))) {
                        shareText = this.getString(com.garvalix.alquranfull.quranmp3.R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    shareText = this.buildShareText(audioItem);
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(com.garvalix.alquranfull.quranmp3.R.string.listening_to, AppUtils.getAppName(this, this.themeColor));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case com.garvalix.alquranfull.quranmp3.R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
            case com.garvalix.alquranfull.quranmp3.R.id.goto_current_track: {
                if (this.playlist != null && this.audioService != null) {
                    boolean isPlayingThis = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int pos = this.playlist.getCurrentIndex();
                    // The break inside this block ends the switch; when the check fails, control
                    // falls to the no-current-track toast.
                    if (isPlayingThis && pos != -1) {
                        Intent intent = new Intent(this, Podcast11073_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", pos);
                        Podcast11073_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(intent);
                        handled = true;
                        break;
                    }
                }

                Toast.makeText(this, com.garvalix.alquranfull.quranmp3.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case com.garvalix.alquranfull.quranmp3.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.garvalix.alquranfull.quranmp3.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.garvalix.alquranfull.quranmp3.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.garvalix.alquranfull.quranmp3.R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                // Shuffle is set on this screen's playlist and, when the service plays the same
                // playlist, on the service's copy too, which can be a separate object that
                // isSamePlaylist matches.
                if (this.playlist != null) {
                    this.playlist.shuffleMode = shuffleMode;
                }
                if (this.isPlayingCurrentPlaylist()) {
                    this.audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                break;
            }
            case com.garvalix.alquranfull.quranmp3.R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (this.playlist != null) {
                    this.playlist.shuffleMode = shuffleMode;
                }
                if (this.isPlayingCurrentPlaylist()) {
                    this.audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound and its playlist is the same playlist as this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingThis = false;
        if (this.audioService != null && this.playlist != null) {
            isPlayingThis = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        }

        return isPlayingThis;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Next and previous go through the service when it plays this playlist; otherwise only
            // the local current index moves and the list is redrawn.
            if (id == com.garvalix.alquranfull.quranmp3.R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.garvalix.alquranfull.quranmp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.garvalix.alquranfull.quranmp3.R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a playlist the play request uses index 0.
                    int pos = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", pos);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast11073");
                }
            } else if (id == com.garvalix.alquranfull.quranmp3.R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == com.garvalix.alquranfull.quranmp3.R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == com.garvalix.alquranfull.quranmp3.R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter<?> adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.garvalix.alquranfull.quranmp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.garvalix.alquranfull.quranmp3.R.id.indicator_shuffle) {
                String toastText = "";
                // Shuffle toggles from the playlist's mode, or from getPlaylistOrder when there is
                // no playlist, and a reused toast reports the new mode.
                boolean isSequential = (this.playlist != null ? this.playlist.shuffleMode : this.getPlaylistOrder()) == Playlist.ShuffleMode.SEQUENTIAL;
                Playlist.ShuffleMode newOrder;
                if (isSequential) {
                    newOrder = Playlist.ShuffleMode.SHUFFLE;
                    toastText = this.getString(com.garvalix.alquranfull.quranmp3.R.string.audio_shuffle_is_on);
                } else {
                    newOrder = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = this.getString(com.garvalix.alquranfull.quranmp3.R.string.audio_shuffle_is_off);
                }
                if (this.playlist != null) {
                    this.playlist.shuffleMode = newOrder;
                }
                if (this.isPlayingCurrentPlaylist()) {
                    this.audioService.getPlaylist().shuffleMode = newOrder;
                }
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                this.toast.setText(toastText);
                this.toast.show();

            } else if (id == com.garvalix.alquranfull.quranmp3.R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step; a
                // missing playlist counts as OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.garvalix.alquranfull.quranmp3.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.garvalix.alquranfull.quranmp3.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.garvalix.alquranfull.quranmp3.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    @Override
    public void onItemClick(int pos) {
        // Negative positions are ignored. The playlist is handed over through the manager's static
        // field, and the episode screen opens after any interstitial ad.
        if (pos >= 0) {
            Intent intent = new Intent(this, Podcast11073_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", pos);
            Podcast11073_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, intent));
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the permission groups chosen in onContextItemSelected; grantResults[0]
        // == 0 means granted, and group 3 maps to type 4 as in requestRingtonePermission.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome.
        this.pendingPermissionGroup = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Checks storage, playlist, index and item in turn, each with its own toast, before starting
     * SetRingtoneService with the item, its folder and the type. Example: on a device without
     * telephony, type 2 goes through, while type 1 shows the wifi-only message.
     */
    private void setAsRingtone(int pos, int type) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(pos)) {
                    audioItem = this.playlist.getItem(pos);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.ringtoneTypeName(type) }), Toast.LENGTH_LONG).show();
                    } else if (this.hasPhone() || type != 1) {
                        Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                        ringtoneService.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneService.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneService.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(ringtoneService);
                    } else {
                        Toast.makeText(this, com.garvalix.alquranfull.quranmp3.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.garvalix.alquranfull.quranmp3.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.garvalix.alquranfull.quranmp3.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.ringtoneTypeName(type) }), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Valid types are 1, 2 and 4 only; anything else, including the menu group value 3, throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(state);
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Settings access is a runtime grant only from Android 6.0 (API 23); earlier versions
        // treat it as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    // True unless the device reports no telephony radio.
    private boolean hasPhone() {
        // A missing TelephonyManager also counts as having a phone; getPhoneType returning 0 is
        // PHONE_TYPE_NONE.
        TelephonyManager mgr = (TelephonyManager)this.getSystemService("phone");
        return mgr == null || mgr.getPhoneType() != 0;
    }

    private static String buildEventName() {
        // Yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds a row's context menu, using the action as group id and the row position as item id,
     * so onContextItemSelected can find both. Download and playback entries appear only with a
     * bound cache service; track info, and share when enabled, are always added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (this.playlist != null && this.playlist.isValidIndex(pos)) {
            AudioItem audioItem = this.playlist.getItem(pos);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(com.garvalix.alquranfull.quranmp3.R.string.audio_context_menu_title);
            }

            if (this.audioCacheService != null) {
                boolean isPlayingThisPlaylist;
                // Remote downloadable items not yet cached get download, cancel, stream, pause,
                // stop and rewind entries; local, non-downloadable or cached items get the
                // play-oriented entries in the else branch.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocal() && !this.audioCacheService.isCached(audioItem.uri)) {
                    String uri = audioItem.uri;
                    if (canDownload) {
                        boolean downloadable = false;
                        if (this.audioCacheService != null) {
                            CacheItem.CacheState state = this.audioCacheService.getStatus(uri);
                            // Downloads are offered unless the item is already queued,
                            // downloading, downloaded or playing; download-and-play is also hidden
                            // while it streams.
                            if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                                downloadable = true;
                            }
                        }

                        if (downloadable) {
                            if (this.audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, pos, 0, com.garvalix.alquranfull.quranmp3.R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, pos, 0, com.garvalix.alquranfull.quranmp3.R.string.audio_context_menu_download);
                        }
                    }

                    boolean canCancel = false;
                    if (this.audioCacheService != null) {
                        CacheItem.CacheState state = this.audioCacheService.getStatus(uri);
                        if (state == CacheItem.CacheState.DOWNLOADING) {
                            canCancel = true;
                        }
                    }

                    if (canCancel) {
                        menu.add(13, pos, 0, com.garvalix.alquranfull.quranmp3.R.string.audio_context_menu_cancel_download);
                    }

                    boolean canPlay = false;
                    if (this.audioCacheService != null) {
                        CacheItem.CacheState state = this.audioCacheService.getStatus(uri);
                        // Streaming is offered unless the item is streaming, downloading,
                        // downloaded or playing.
                        if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                            canPlay = true;
                        }
                    }

                    if (canPlay) {
                        menu.add(14, pos, 0, com.garvalix.alquranfull.quranmp3.R.string.audio_context_menu_stream);
                    }

                    isPlayingThisPlaylist = false;
                    if (this.audioService != null) {
                        isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    }

                    // Pause appears only while this row is the service's current track and is
                    // playing; stop appears while it plays or is paused.
                    boolean isCurrent = isPlayingThisPlaylist && this.playlist.isCurrentIndex(pos);
                    if (isCurrent && this.audioService.isPlaying()) {
                        menu.add(16, pos, 0, com.garvalix.alquranfull.quranmp3.R.string.audio_context_menu_pause);
                    }

                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, pos, 0, com.garvalix.alquranfull.quranmp3.R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, pos, 0, com.garvalix.alquranfull.quranmp3.R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, pos, 0, com.garvalix.alquranfull.quranmp3.R.string.audio_context_menu_rewind);
                    }
                } else {
                    isPlayingThisPlaylist = false;
                    if (this.audioService != null) {
                        isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    }

                    boolean isCurrent = isPlayingThisPlaylist && this.playlist.isCurrentIndex(pos);
                    // Here the playlist's own playback state decides the entries: play unless it
                    // is the current row and playing, pause while playing or preparing, and stop
                    // unless stopped.
                    AudioService.PlaybackState s = this.playlist.playbackState;
                    if (!isCurrent || s != AudioService.PlaybackState.Playing) {
                        menu.add(15, pos, 0, com.garvalix.alquranfull.quranmp3.R.string.audio_context_menu_play);
                    }

                    if (isCurrent) {
                        if (s == AudioService.PlaybackState.Playing || s == AudioService.PlaybackState.Preparing) {
                            menu.add(16, pos, 0, com.garvalix.alquranfull.quranmp3.R.string.audio_context_menu_pause);
                        }

                        if (s != AudioService.PlaybackState.Stopped) {
                            menu.add(17, pos, 0, com.garvalix.alquranfull.quranmp3.R.string.audio_context_menu_stop);
                        }

                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, pos, 0, com.garvalix.alquranfull.quranmp3.R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, pos, 0, com.garvalix.alquranfull.quranmp3.R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items the cache reports as cached.
                    if (audioItem != null && this.audioCacheService.isCached(audioItem.uri)) {
                        menu.add(19, pos, 0, com.garvalix.alquranfull.quranmp3.R.string.audio_context_menu_delete);
                    }
                }
            }

            menu.add(6, pos, 0, com.garvalix.alquranfull.quranmp3.R.string.track_info);
            if (this.shareEnabled) {
                menu.add(4, pos, 0, com.garvalix.alquranfull.quranmp3.R.string.audio_context_menu_share);
            }
        }

    }

}
