/*
 * Runs a podcast episode list screen. It shows a Playlist in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for downloads, and passes user actions to them as service
 * intents. onStart binds both services and registers four local broadcast receivers; onStop saves
 * the playlist, cancels the cache refresh, and unbinds and unregisters them again. The playlist is
 * built straight from resource arrays or, when those need expanding, comes from
 * Podcast36259_PlaylistManager through LOAD, EXPAND and SAVE intents whose results return as
 * broadcasts. Each track's long-press menu offers actions chosen from its cache and playback
 * state, and the ringtone actions step through write-settings and storage permission requests
 * using pendingRequestCode and pendingTrackIndex. A CacheRefreshTask brings each item's cache
 * entry in line with the files on storage and the player's state, and redraws the list when
 * anything changed.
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
 * Gets player button taps through onClick and row taps and long-press menus through the two
 * PlaylistAdapter interfaces. setupAdapter passes this instance as three of the adapter's
 * constructor arguments.
 */
public class Podcast36259 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so it is shared by every instance of this screen. onCreateItemContextMenu adds the
     * download entries (groups 11 and 12) only while it is true.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared checker that isParentReachable queries with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker
            = new AndromoActivity.ParentChecker();

	/**
	 * 0xFFFFFFFF is the int value -1 in Java, so the defaultColor == -1 test in onCreate passes
	 * and replaces it with AppUtils.getThemeColor. The result is also passed to
	 * AppUtils.getAppName when building share text.
	 */
	int defaultColor = 0xFFFFFFFF;
	/**
	 * Last text given to setStatusText. onSaveInstanceState stores it under "StatusText" and
	 * onCreate puts it back on the title view.
	 */
	private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
	private AudioCacheService audioCacheService;
    private CacheRefreshTask cacheRefreshTask;
	private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Holds the pending ringtone action while the permission dialogs, the settings screen and the
     * permission callbacks run: 1 is ringtone, 2 notification and 3 alarm, and -1 means nothing is
     * pending. Every path that ends the flow resets both this field and pendingTrackIndex to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set true by audioServiceConnection.onServiceConnected and false by onStop's unbind or
     * onServiceDisconnected.
     */
    private boolean audioServiceConnected = false;
    private boolean cacheServiceConnected;
    /**
     * Set before bindService so a second onStart before the connection arrives does not bind
     * twice. onStop clears it together with audioServiceConnected.
     */
    private boolean audioBindRequested = false;
    private boolean cacheBindRequested;
    /**
     * Context-menu groups 1, 2 and 3 in onContextItemSelected act only when the matching one of
     * these three flags is true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * showShareMenuItem controls the per-track share entry (group 4). showShareActionItem controls
     * whether the toolbar share item is kept and pinned as an action.
     */
    private boolean showShareMenuItem = true;
    private boolean showShareActionItem = true;
    /**
     * True when the track resource arrays need expanding. In that case the playlist is loaded,
     * expanded and saved through Podcast36259_PlaylistManager, and onRestart and onStop take their
     * manager paths. The value is saved under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. setupAdapter or
     * the audio service connection consumes it, whichever runs first with both a playlist and a
     * bound service, and then resets it to -1.
     */
    private int autoPlayTrack = -1;
	/**
	 * True when showRefreshSpinner ran before the refresh menu item existed. onCreateOptionsMenu
	 * then shows the spinner once it finds the item.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh item stays in the options menu. It follows playlistExpandable at
	 * creation and is saved under "NeedRefreshAction".
	 */
	private boolean refreshNeeded;
	private boolean blinkVisible = false;
    private boolean retaining;
	/**
	 * Created with the no-argument constructor while the activity is built, so it posts to the
	 * main thread's looper. showTrackInfo and the track-info error paths post dialog work through
	 * it.
	 */
	private final Handler handler = new Handler();
	/**
	 * The playlist on screen. It is replaced by the service's own instance when both describe the
	 * same list, and by the manager's loaded playlist on PLAYLIST_LOADED or PLAYLIST_EXPANDED.
	 */
	private Playlist currentPlaylist;
    private CacheSnapshot cacheSnapshot;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
	private MenuItem refreshItem;
	private TextView currentTimeText;
	private SeekBar seekBar;
    private View trackInfoView;
    private TextView trackTitleText;
	/**
	 * Scroll offset of the track-info dialog's ScrollView. onSaveInstanceState reads it from the
	 * live view, and onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;
    /**
     * The trackInfo strings fill the sections of dialog 2 in onPrepareDialog. They are saved and
     * restored by key so the dialog content survives recreation of the activity.
     */
    String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose information is being fetched while progress dialog 3 is up. It is saved under
	 * "GettingTrackInfo", and a restored non-null value makes onCreate request the playlist with a
	 * max age of 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running fetch started by onPrepareDialog for dialog 3. It is cancelled with interruption
	 * when that dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml compares URIs against this value, which is saved and restored under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True from the moment showTrackInfo shows dialog 2 until its OK button or cancel clears it.
	 * onSaveInstanceState saves the scroll offset only while it is true.
	 */
	boolean showingTrackInfo;

    /**
     * Reset from PodcastPreferences.getDefaultPlayMode at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Toggles the visibility of the current time text.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText == null) { return; }
            // blinkVisible holds the state to apply on this run and is then flipped, so successive
            // runs give VISIBLE, INVISIBLE, VISIBLE and so on.
            int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
            currentTimeText.setVisibility(visibility);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Reads the service's playback position into the seek bar and the time label. It reposts
     * itself on the seek bar every 1000 ms while the service reports playing, so the updates stop
     * by themselves once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a bound service or a seek bar there is nothing to read or show, and
            // returning here also ends the repost chain.
            if (audioService == null || seekBar == null) { return; }
            int position = audioService.getPosition();
            // A position of -1 stands for no position. The label then reads "0:00" instead of a
            // formatted time.
            if (position != -1) {
                seekBar.setProgress(position);
                // The label is looked up on first use, and a failed lookup leaves the text
                // untouched for this run.
                if (currentTimeText == null) {
                    currentTimeText = (TextView)findViewById(R.id.time_current);
                }
                if (currentTimeText != null) {
                    currentTimeText.setText(TimeFormatter.formatMillis(position));
                }
            }
            else {
                seekBar.setProgress(position);
                if (currentTimeText == null) {
                    currentTimeText = (TextView)findViewById(R.id.time_current);
                }
                if (currentTimeText != null) {
                    currentTimeText.setText("0:00");
                }
            }
            if (audioService.isPlaying()) {
                // postDelayed on the view runs the next update on the main thread, which is where
                // seek bar and label changes have to happen.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * One reused Toast, so quick repeated taps on the shuffle and repeat controls replace the text
     * rather than queueing several toasts.
     */
    private Toast toast = null;

    private int tintColor = 0xDFFFFFFF;
    /**
     * Set from onToolbarSwatchReady whenever it is given a colour other than -1.
     */
    private int swatchColor;
    private int toolbarColor = 0xDFFFFFFF;

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Builds a service PendingIntent that plays trackIndex of the playlist. With flags 0, a
     * request code and intent equal to an earlier one return the existing PendingIntent, whose
     * extras are kept. Callers therefore pass a fresh RequestCodes.next() code, so each track keeps
     * its own TRACK_INDEX and TITLE.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                String description, int requestCode) {
        // Flag 0 means an equal, still-existing PendingIntent with the same requestCode is
        // returned as is, as the note above describes.
        PendingIntent intent = PendingIntent.getService(context, requestCode,
                buildPlayIntent(context, playlist, trackIndex, description), 0);
        return intent;
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
     * and the manager's action prefix. It also nests a service PendingIntent that, when sent,
     * starts a load of "Podcast36259_playlist.json" by the playlist manager.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
                                          String description) {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
        // With no playlist the PLAYLIST_ID extra is left out, and the intent carries only the
        // index and the other extras.
        if (playlist != null) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }
        String playlistManagerClassName = Podcast36259_PlaylistManager.getActionPrefix();
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerClassName);
        // A null or empty description adds no TITLE extra, so no blank title travels with the
        // intent.
        if (description != null && !description.isEmpty()) {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", description);
        }
        Intent playlistLoadIntent = Podcast36259_PlaylistManager.newLoadIntent(context, "Podcast36259_playlist.json");
        // A fresh request code gives every nested load PendingIntent its own identity instead of
        // matching an earlier one under flag 0.
        int requestCode = RequestCodes.next();
        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(context, requestCode, playlistLoadIntent, 0);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
        return intent;
    }

    /**
     * Builds the share text "title (artist, album, date) uri" and formats it into
     * R.string.listening_to. Example: title "Ep 1", artist "A", album "B" and no date give "Ep 1
     * (A, B) <uri>". With no title the URI alone is used. A null item, or one with neither title
     * nor URI, formats an empty string into the template.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String host = audioItem.artist;
                String path = audioItem.album;
                String date = audioItem.date;
                boolean hasArtist = host != null && host.length() > 0;
                boolean hasAlbum = path != null && path.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                String details = audioItem.title;
                // The parentheses are added only when at least one of artist, album or date is
                // present, so a bare title gives "Ep 1 <uri>".
                if (hasArtist || hasAlbum || hasDate) {
                    details = audioItem.title + " (";
                    // Artist leads when present, and album and date follow after ", ". Without an
                    // artist the album leads, and a lone date stands inside the parentheses by
                    // itself.
                    if (hasArtist) {
                        details += host;
                        if (hasAlbum) {
                            details += ", " + path;
                        }
                        if (hasDate) {
                            // The raw date string is parsed and shown as a date only, with
                            // abbreviated month and weekday, following the device locale through
                            // DateUtils.
                            Date d = DateParser.parse(date);
                            details += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum) {
                        details += path;
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            details += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate) {
                        Date d = DateParser.parse(date);
                        details += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    details += ")";
                }
                text = details.length() > 0 ? details + " " + audioItem.uri : details + audioItem.uri;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        String description = getString(R.string.listening_to, text);
        return description;
    }

    /**
     * Last step before SetRingtoneService: it checks WRITE_EXTERNAL_STORAGE. When the permission
     * is granted it calls setAsSound with the type for codes 1 to 3 at once. Otherwise it asks the
     * system, with a rationale dialog first when Android asks for one, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // Stored before any dialog or request because the answers arrive later in callbacks that
        // read these fields.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field instead of the parameter because this
                                        // listener runs after the method has returned. A decline
                                        // or dismissal resets both pending fields.
                                        ActivityCompat.requestPermissions(Podcast36259.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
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
                // Returns with the pending fields still set, since the dialog or the permission
                // result callback now owns the flow.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm
        // types. Any other code does nothing and just clears the pending state below.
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
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks Podcast36259_PlaylistManager to load "Podcast36259_playlist.json", passing the allowed
     * age in milliseconds. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMS) {
        Intent loadIntent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast36259.PlaylistManager.action.LOAD", null, this,
                Podcast36259_PlaylistManager.class);
        loadIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast36259_playlist.json");
        loadIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(loadIntent);
    }

    /**
     * Called when a track-info fetch ends, with or without a result. It clears the fetch state at
     * once, then on the main thread closes progress dialog 3, fills the dialog fields and shows
     * info dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String description = "";
                    // A result counts only when it is non-null and not the very object
                    // DownloadResult.empty() returns, because != compares references.
                    if (downloadResult != null && downloadResult != DownloadResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A non-empty song title is put two line separators below the item title.
                        // For example, "Radio" and "Song" give "Radio", an empty line, then
                        // "Song".
                        trackInfoTitle = downloadResult.getSongTitle().length() > 0
                                ? audioItem.title + separator + separator + downloadResult.getSongTitle() : audioItem.title;
                        // Any non-zero status reads as online. The listener counts, peak, maximum
                        // and bitrate lines follow, each ended by a line separator except the
                        // last.
                        String listeners = getString(downloadResult.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                        listeners += getString(R.string.metadata_current_listeners,
                                downloadResult.currentListeners, downloadResult.uniqueListeners) + separator;
                        listeners += getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + separator;
                        listeners += getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + separator;
                        listeners += getString(R.string.metadata_bitrate, downloadResult.bitrate);
                        description += listeners;
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = description;
                    // Artist, album and year are blanked so values from an earlier item do not
                    // appear, and the description scroll starts again at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, and stores its name under
     * "REPEAT_MODE" in the "com.garvalix.alquranfull.quranmp3.SoundBoardActivity" preferences.
     * commit() writes synchronously. A null or empty toastString, as the options menu passes,
     * shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        // Repeat mode is stored by enum name, so renaming a RepeatMode constant would orphan
        // values written earlier.
        SharedPreferences prefs = getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            if (toastString != null && toastString.length() > 0) {
                // The shared toast is reused here as in onClick.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastString);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one listener that switches on the button id, while the cancel listener
     * covers back presses and outside taps. Callers reset the pending ringtone state in both of
     * the latter paths.
     */
    private void showPermissionDialog(String message,
                                        DialogInterface.OnClickListener onDialogClick,
                                        DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder;
        builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onDialogClick)
                .setNegativeButton(android.R.string.cancel, onDialogClick)
                .setOnCancelListener(onCancel);
        builder.create().show();
    }

    /**
     * Returns true only for a non-null URI that differs from lastBadHtml, so a null URI counts as
     * not new. onPrepareDialog downloads live-stream details only for new URIs and otherwise shows
     * the item's own info.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if (html != null && !html.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * The text is cached in statusText for onSaveInstanceState. The view is looked up again when
     * needed because onStop and playTrack set trackTitleText to null.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * The item id carries the track index and the group id the action. These group numbers must
     * match those passed to menu.add in onCreateItemContextMenu. An index of -1 goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 first make sure system settings are writable. When they are, the
                // flow goes on to the storage permission step; when they are not, the user is sent
                // to the write-settings screen and onActivityResult picks the flow up again under
                // code 50.
                case 1:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, trackIndex);
                        }
                        else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, trackIndex);
                        }
                        else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, trackIndex);
                        }
                        else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                // Stream (14) and play (15) both go through playTrack, which hands this playlist
                // to the service and resumes from any saved cache progress.
                case 14:
                case 15: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast36259");
                    break;
                }
                // Pause acts only when the service holds this playlist and the chosen row is its
                // current track. Any other row ends silently.
                case 16: {
                    if (audioService != null && currentPlaylist != null) {
                        boolean sameBoard = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        boolean matchingTrack = currentPlaylist.isCurrentIndex(trackIndex);
                        if (!sameBoard || !matchingTrack) {
                            break;
                        }
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        // The action and class come from the bound service itself, so the intent
                        // reaches the same service instance the screen is bound to.
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && currentPlaylist != null) {
                        boolean sameBoard = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        boolean matchingTrack = currentPlaylist.isCurrentIndex(trackIndex);
                        if (!sameBoard || !matchingTrack) {
                            break;
                        }
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // Rewind on the playing track seeks the service to 0 and clears the saved cache
                // progress. On any other row it clears only the saved progress, provided the cache
                // service is bound. The list then redraws so the progress markers update.
                case 18: {
                    if (audioService != null && currentPlaylist != null) {
                        boolean sameBoard = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        boolean matchingTrack = currentPlaylist.isCurrentIndex(trackIndex);
                        boolean refreshAdapter = false;
                        if (sameBoard && matchingTrack) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            refreshAdapter = true;
                            if (audioCacheService != null) {
                                String url = currentPlaylist.getUri(trackIndex);
                                audioCacheService.setProgress(url, 0);
                            }
                        } else if (audioCacheService != null) {
                            String url = currentPlaylist.getUri(trackIndex);
                            audioCacheService.setProgress(url, 0);
                            refreshAdapter = true;
                        }
                        if (refreshAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Delete goes to the bound cache service when there is one. Otherwise it starts
                // AudioCacheService with a DELETE intent carrying FROM_URI, so it works before the
                // bind completes.
                case 19: {
                    if (currentPlaylist == null) { break; }
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem != null) {
                        final String uri = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                }
                // Download-and-play applies only to remote items that are not live streams. The
                // PendingIntent gets a fresh request code, so it keeps this track's index and
                // title, and it is handed to the cache service as the autoplay intent.
                case 11: {
                    if (currentPlaylist == null) { break; }
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int intentId = RequestCodes.next();
                        // Without a bound cache service the same URI and PendingIntent travel in a
                        // DOWNLOAD intent with AUTOPLAY set to true.
                        PendingIntent playIntent = buildPlayPendingIntent(this,
                                currentPlaylist, trackIndex, audioItem.title, intentId);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast36259");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Plain download uses the same remote, non-live rule as group 11, but with
                // AUTOPLAY false and no PendingIntent.
                case 12: {
                    if (currentPlaylist == null) { break; }
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                }
                // Cancel needs the bound cache service and has no intent fallback, so before the
                // bind it does nothing.
                case 13: {
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Shares describeItem's text as plain text through ACTION_SEND. Toasts report a
                // missing item or a missing playlist instead.
                case 4: {
                    if (showShareMenuItem) {
                        Intent shareItem = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                            if (audioItem != null) {
                                String description = describeItem(audioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                                }
                                shareItem = new Intent(Intent.ACTION_SEND);
                                shareItem.setType("text/plain");
                                shareItem.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareItem != null) {
                            startActivity(shareItem);
                        }
                    }
                    break;
                }
                // Only records the item and shows progress dialog 3. onPrepareDialog starts the
                // actual fetch when the dialog is prepared.
                case 6: {
                    if (currentPlaylist == null) { break; }
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                    break;
                }
                // Groups this screen does not handle fall through to the superclass, as does an
                // item id of -1 below.
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showInfo = false;
        super.onCreate(savedInstanceState);
        // Obtained here, because onStart registers every receiver through it and onStop
        // unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36259_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize(true) tells RecyclerView that content changes do not alter the list's
        // own size, which lets it skip a full layout when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The default 0xFFFFFFFF equals -1, so this branch runs and the theme colour replaces it.
        if (defaultColor == -1) {
            defaultColor = AppUtils.getThemeColor(this);
        }

        // Restores the track-info, status and refresh state saved by onSaveInstanceState. Every
        // key here must match the one written there, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was interrupted by recreation. showInfo then
            // makes the playlist load below pass a max age of 0.
            if (pendingTrackItem != null) {
                showInfo = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent receivedIntent = getIntent();
        if (receivedIntent != null) {
            autoPlayTrack = receivedIntent.getIntExtra("AutoPlayTrack", -1);
            receivedIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the manager is already loading, the result arrives later through
        // PlaylistManagerReceiver. Expandability is worked out again only on first creation, since
        // on recreation it came from the bundle.
        if (Podcast36259_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36259_track_types,
                        R.array.Podcast36259_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The spinner is requested here even though the menu may not exist yet, in which case
            // progressPending defers it to onCreateOptionsMenu.
            if (Podcast36259_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36259_track_types,
                    R.array.Podcast36259_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A max age of 0 is passed while track info was showing or being fetched;
                // otherwise DateUtils.DAY_IN_MILLIS, one day, is used.
                long maxAgeMS = (showingTrackInfo || showInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAgeMS);
            }
            else {
                // Non-expandable lists are built directly from the resource arrays, with the same
                // id, type, modes and episode class that refreshPlaylist uses. So isSamePlaylist
                // can match them with the service's list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast36259" + "/" + "podcast_playlist_15";
                expander = expander.addTracks(this, R.array.Podcast36259_track_files,
                        R.array.Podcast36259_track_titles,
                        R.array.Podcast36259_track_descriptions,
                        R.array.Podcast36259_track_types);
                expander.type = Playlist.PlaylistType.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast36259_Episode";
                currentPlaylist = expander.build();
                setupAdapter();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        // Reads the current screen rotation once at creation into displayRotation.
        Display display  = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs: onCreateDialog runs the first time an id is shown and onPrepareDialog on
     * every show. So dialog 2 is built once and refilled each time, while dialog 3 is dropped with
     * removeDialog so that each request builds it and starts a fetch anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder;
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both closing paths clear showingTrackInfo, so a later
                                // onSaveInstanceState does not record the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the running task and drops the dialog.
                // Without a task the cancel leaves the fetch state unchanged.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu mainMenu) {
        MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu,
                mainMenu);
        // The share item is pinned to the toolbar with its share icon when enabled, and removed
        // from the menu entirely otherwise.
        if (showShareActionItem) {
            MenuItem shareItem = mainMenu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            mainMenu.removeItem(R.id.share);
        }
        // refreshItem is kept so showRefreshSpinner and hideRefreshSpinner can swap its action
        // view. Without refreshNeeded the item is removed and the field set to null, which makes
        // those methods fall back to progressPending alone.
        if (refreshNeeded) {
            refreshItem = mainMenu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            mainMenu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, mainMenu, true);
	}

    /**
     * Opens the episode screen for the tapped row once the interstitial step in
     * AdLoader.runAfterInterstitial has run. FLAG_ACTIVITY_CLEAR_TOP brings back an episode screen
     * already in the task instead of stacking a new one.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) { return; }
        Intent episodeIntent = new Intent(this, Podcast36259_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", position);
        // Hands currentPlaylist to Podcast36259_PlaylistManager before the launch.
        Podcast36259_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        EpisodeLauncher launcher = new EpisodeLauncher(this, episodeIntent);
        AdLoader.runAfterInterstitial(this, launcher);
    }

    /**
     * Builds a track's long-press menu. Each entry carries the row position as its item id and the
     * action as its group id, matching the cases in onContextItemSelected. Without a bound cache
     * service only track info and share are offered.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(position)) { return; }
        final AudioItem audioItem = currentPlaylist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCacheService != null) {
            boolean isOnline = false;
            // Remote items that are not local and not cached get the download, cancel and stream
            // choices. Local or cached items go to the play branch further down.
            if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !audioCacheService.isCached(audioItem.uri)) {
                if (downloadEnabled) {
                    boolean canDownload = true;
                    String url = audioItem.uri;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getStatus(url);
                        // Downloads are offered only while the item is not queued, downloading,
                        // downloaded or playing. Download-and-play is also left out while the item
                        // is streaming.
                        if (status == CacheItem.CacheState.QUEUED
                                || status == CacheItem.CacheState.DOWNLOADING
                                || status == CacheItem.CacheState.DOWNLOADED
                                || status == CacheItem.CacheState.PLAYING) {
                            canDownload = false;
                        }
                    }
                    if (canDownload) {
                        url = audioItem.uri;
                        if (audioCacheService.getStatus(url) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                boolean canCancel = false;
                String url = audioItem.uri;
                if (audioCacheService != null) {
                    CacheItem.CacheState status = audioCacheService.getStatus(url);
                    // Cancel appears only while a download is actually running for this URI.
                    if (status == CacheItem.CacheState.DOWNLOADING) {
                        canCancel = true;
                    }
                }
                if (canCancel) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                boolean canStream = true;
                url = audioItem.uri;
                if (audioCacheService != null) {
                    CacheItem.CacheState status = audioCacheService.getStatus(url);
                    // Stream is hidden while the item is streaming, downloading, downloaded or
                    // playing, so a track is not started twice.
                    if (status == CacheItem.CacheState.STREAMING
                            || status == CacheItem.CacheState.DOWNLOADING
                            || status == CacheItem.CacheState.DOWNLOADED
                            || status == CacheItem.CacheState.PLAYING) {
                        canStream = false;
                    }
                }
                if (canStream) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }
                // isOnline means the service holds this same playlist and the row is that
                // playlist's current track. Pause needs it to be playing; stop needs it playing or
                // paused, with rewind added when the position is above 0.
                boolean sameBoard = (audioService != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
                isOnline = sameBoard && currentPlaylist.isCurrentIndex(position);
                if (isOnline && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (isOnline && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            }
            else {
                boolean sameBoard = (audioService != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
                isOnline = sameBoard && currentPlaylist.isCurrentIndex(position);
                // Here the playlist's stored playbackState decides. Play is offered unless this
                // row is current and Playing, pause while Playing or Preparing, and stop unless
                // Stopped.
                AudioService.PlaybackState playbackState = currentPlaylist.playbackState;

                if (!isOnline || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (isOnline) {
                    if (playbackState == AudioService.PlaybackState.Playing
                            || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete is offered only for items the cache service reports as cached.
                if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Track info and, when enabled, share are added for every valid row, whatever the cache
        // state.
        menu.add(6, position, 0, R.string.track_info);
        if (showShareMenuItem) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36259_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names for the parent check come from the R.array.activity_000_classes resource.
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * Code 50 is the one requestWriteSettings passes when it opens the write-settings screen. If
	 * the user granted it, the saved ringtone action resumes at the storage permission step; if
	 * not, the pending action is dropped. Other codes go straight to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default:
                break;
        }
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public void onClick(View view) {
        if (view == null) { return; }
        int viewId = view.getId();
        // Play hands the whole playlist to the service and starts its current index, or index 0
        // when no playlist is loaded.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 2;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast36259");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service holds this playlist, previous and next go to it. Otherwise only the
            // local playlist's current index moves and the list redraws so the highlight follows,
            // without any playback.
            if (isPlaylistActive()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode;
            String toastString;
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. It starts from the playlist's mode,
            // or from getShuffleMode when no playlist exists, and the change is mirrored into the
            // service's playlist when that is this list. Unlike repeat, it is not written to
            // preferences.
            if ((currentPlaylist != null ? currentPlaylist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                toastString = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                toastString = getString(R.string.audio_shuffle_is_off);
            }
            if (currentPlaylist != null) {
                currentPlaylist.shuffleMode = mode;
            }
            if (isPlaylistActive()) {
                audioService.getPlaylist().shuffleMode = mode;
            }
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(toastString);
            toast.show();
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode;
            String toastString;
            // The current repeat mode is taken from the playlist, or OFF without one.
            Playlist.RepeatMode currentMode = (currentPlaylist != null && currentPlaylist.repeatMode != null)
                    ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. setRepeatMode stores
            // each step and shows the matching toast.
            switch (currentMode) {
                case OFF: {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    toastString = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, toastString);
                    break;
                }
                case ONE_TRACK: {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    toastString = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, toastString);
                    break;
                }
                case ALL_TRACKS: {
                    mode = Playlist.RepeatMode.OFF;
                    toastString = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, toastString);
                    break;
                }
                default:
                    break;
            }
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		boolean handled = true;

		switch (item.getItemId()) {
            // With an active service, the share text is its now-playing text, unless empty or
            // equal to the no_track string, followed by the current item's URI. Otherwise
            // describeItem of the playlist's current item is used, and an empty result falls back
            // to the app name.
            case R.id.share: {
                String share = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (share.length() > 0) {
                            share += " ";
                        }
                        share += currentItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    share = describeItem(currentPlaylist.getCurrentItem());
                }
                if (share.length() == 0) {
                    share = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(shareIntent);
                break;
            }
            // The shuffle items update the mode but leave handled false, so the superclass's
            // onOptionsItemSelected also receives the item below.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (currentPlaylist != null) {
                    currentPlaylist.shuffleMode = newMode;
                }
                if (isPlaylistActive()) {
                    audioService.getPlaylist().shuffleMode = newMode;
                }
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                if (currentPlaylist != null) {
                    currentPlaylist.shuffleMode = newMode;
                }
                if (isPlaylistActive()) {
                    audioService.getPlaylist().shuffleMode = newMode;
                }
                handled = false;
                break;
            }
            // The repeat items call setRepeatMode without toast text. Without a playlist they are
            // passed on to the superclass instead.
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the playlist is rebuilt, so setupAdapter can
                // restore it when PLAYLIST_EXPANDED arrives.
                saveScrollPosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast36259");
                break;
            }
            case R.id.goto_current_track: {
                boolean playing = false;
                int currentIndex = -1;
                if (currentPlaylist != null && audioService != null) {
                    playing = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    currentIndex = currentPlaylist.getCurrentIndex();
                }
                intent = null;
                // Opens the episode screen only when the service holds this playlist and it has a
                // current index, which is the same test onPrepareOptionsMenu uses to show the
                // item. Otherwise a toast explains there is no current track.
                if (playing && currentIndex != -1) {
                    intent = new Intent(this, Podcast36259_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast36259_PlaylistManager.setLoadedPlaylist(currentPlaylist);
                    break;
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    intent = null;
                    break;
                }
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
		}
		// Any activity intent chosen above is started here, which also marks the item handled.
		if (intent != null) {
			startActivity(intent);
			handled = true;
		}
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
		return handled;
	}

	@Override
	public void onPause() {
        super.onPause();
        // Saves the list position and track state to the activity's preferences each time the
        // screen leaves the foreground.
        saveScrollPosition();
        retaining = false;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider line and text only when its value is non-empty, and all three
                // are hidden with GONE otherwise. The title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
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
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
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
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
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
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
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
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description text has
                                // been laid out. Scrolling before that point would have no content
                                // height to move through.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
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
                }
                break;
            }
            case 3: {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams with a new URI are fetched with Downloader. A URI matching
                    // lastBadHtml goes straight to showTrackInfo with an empty result, so only the
                    // item's own title and description appear.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            Downloader downloader = new Downloader(new Podcast36259TrackDownloadListener(this, audioItem));
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else if (audioItem.isAsset()) {
                        pendingTrackItem = audioItem;
                        AssetInfoTask assetInfoTask = new AssetInfoTask(new Podcast36259TrackInfoListener(this, audioItem));
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = audioItem.uri;
                            // Asset paths are prefixed with the playlist folder when it is set:
                            // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            String folder = currentPlaylist.folder;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            assetInfoTask.execute(getAssets().openFd(uri));
                        } catch (IOException ex) {
                            // An unreadable asset clears the fetch state and closes the progress
                            // dialog, and the item's own title and description are shown.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Podcast36259ShowTrackInfoTask(this, audioItem));
                            }
                        }
                    } else {
                        // Any other item, neither live stream nor asset, is read by StreamInfoTask
                        // from its URI.
                        pendingTrackItem = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Podcast36259TrackInfoListener(this, audioItem));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    }
                } else if (handler != null) {
                    handler.post(new Podcast36259ErrorRunnable(this));
                }
                break;
            }
        }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only when the service holds this playlist and a
        // current index is set.
        MenuItem currentItem = menu.findItem(R.id.goto_current_track);
        if (currentItem != null) {
            boolean enableCurrent = false;
            if (currentPlaylist != null && audioService != null) {
                boolean playing = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = currentPlaylist.getCurrentIndex();
                enableCurrent = playing && currentIndex != -1;
            }
            currentItem.setVisible(enableCurrent);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int permissionRequestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 map to the ringtone, notification and alarm types, using the track stored
        // in pendingTrackIndex. A denial or an empty result array does nothing, and in every case
        // the pending state is cleared afterwards.
        switch (permissionRequestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(permissionRequestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's stored status decides what happens on return:
        // EXPANDED leads to a new expansion and SAVED to a load allowing one day of age. Other
        // statuses leave the list as it is.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast36259_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        // Marks that a configuration-change instance is being kept; onPause sets the flag back to
        // false.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is running, and onCreate treats its
        // presence as an interrupted fetch.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so reopening the dialog after
        // recreation returns to the same spot in the description.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	@Override
	public void onStart() {
        super.onStart();
        // The default play mode is read again on each start, so a change made in the preferences
        // screen applies on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is bound once per start cycle with a START action. The connection
        // callback then sets audioService and syncs the playlist.
        if (!audioServiceConnected && !audioBindRequested) {
            audioBindRequested = true;
            Intent audioServiceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started before it is bound, so it keeps running after this screen
        // unbinds in onStop. BIND_IMPORTANT raises its priority while bound.
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceConnected && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast36259_cache.dat");
        }

        // Each receiver is registered only if its field is null. onStop unregisters it and clears
        // the field, so every start registers exactly one of each on the local broadcast manager.
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast36259.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36259.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast36259.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

	@Override
	public void onStop() {
		super.onStop();
        // The playlist is saved on stop unless the manager is still saving or expanding it.
        if (playlistExpandable) {
            boolean expanding = Podcast36259_PlaylistManager.isSavingOrExpanding(this);
            if (!expanding) {
                savePlaylist();
            }
        }
        // Cancelling with interruption makes the refresh loop stop at its next item check.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (audioServiceConnected) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
        }
        // The adapter drops its cache snapshot before the cache service is unbound and the field
        // is cleared.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }
        // Asks for the cache to be saved using the current service reference, which may already be
        // null.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheServiceConnected) {
            unbindService(cacheServiceConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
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
        // The views looked up lazily are cleared here and found again on next use. The spinner is
        // also hidden, since the expand broadcast that would hide it can no longer arrive.
        trackTitleText = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled with interruption so its callbacks do not come back to this
        // destroyed instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // -1 is treated as no colour, so the earlier swatchColor is kept.
        if (color != -1) {
            swatchColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout for the activity's content view.
        setContentView(R.layout.audio_main);
    }

    private void restoreScrollPosition() {
        // getPreferences(0) is this activity's private preference file. A missing "listIndex"
        // scrolls to the top.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list or no fully visible row, is stored as 0.
            // The playlist's playback state name and current index are saved alongside it, and
            // commit() writes synchronously.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast36259.PlaylistManager.action.SAVE", null, this, Podcast36259_PlaylistManager.class);
        saveIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast36259_playlist.json");
        // The playlist is handed to the manager before SAVE is started, so the service writes this
        // list to "Podcast36259_playlist.json".
        Podcast36259_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    private void setupAdapter() {
        if (recyclerView == null) { return; }
        // The adapter is created once with the cache service reference of that moment. Later calls
        // only swap in the new playlist and, when bound, a fresh cache snapshot.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, audioCacheService,
                    R.layout.podcast_list_row_podcast36259));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
                if (audioCacheService != null) {
                    adapter.setCacheSnapshot(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (currentPlaylist != null && audioService != null) {
            // Auto-play starts the requested track only when the service is stopped, or paused on
            // a different playlist, so playback already under way is not cut off. Either way the
            // request is consumed. Example: AutoPlayTrack 3 with the service stopped calls
            // playTrack(3).
            if (autoPlayTrack >= 0) {
                boolean isSameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                boolean isSameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    private void playTrack(int index) {
        if (currentPlaylist != null) {
            // The index is set on the playlist before the item is fetched through the adapter.
            // This needs the adapter to be in place, and without it nothing is played.
            currentPlaylist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // Any saved progress of 0 or more goes along as SEEK_TO, so a partly heard cached
                // episode resumes where it left off.
                int progress = audioCacheService.getProgress(audioItem.uri);
                if (progress >= 0) {
                    playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", progress);
                }
            }
            startService(playIntent);
            // Clearing the title view makes the next setStatusText look it up again.
            trackTitleText = null;
            // If the service is not bound yet, the play intent is also used to bind, so the
            // connection callback can attach the playlist.
            if (!audioServiceConnected) {
                audioBindRequested = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void showRefreshSpinner() {
        // With the refresh item present, its action view becomes the progress layout. Without it
        // the request is remembered in progressPending and applied by onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item is not a live stream, and shows a toast on each failure. It then asks
     * SetRingtoneService to apply the item, with its folder and type; results come back to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    audioItem = currentPlaylist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The ringtone type, and only that type, is refused with a toast when
                    // isNonPhoneDevice() returns false. That happens when a TelephonyManager
                    // exists and reports PHONE_TYPE_NONE.
                    if (!isNonPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    setRingtoneIntent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        int stringId;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException. Every caller in this class passes one of the three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(stringId);
    }

    private static String getEventName() {
        // Gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to the ServiceBinder type that AudioService returns, and the
            // service is read from its serviceRef.
            ServiceBinder<AudioService> serviceBinder = (ServiceBinder<AudioService>)binder;
            audioService = serviceBinder.serviceRef.get();
            audioServiceConnected = true;
            if (currentPlaylist != null && audioService != null) {
                Playlist boundPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this screen's playlist. When it
                // holds the same list, this screen adopts the service's instance so its current
                // index and state show, and the adapter is switched to it. A different playlist
                // stays with the service untouched.
                if (boundPlaylist == null || boundPlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }
                else {
                    if (currentPlaylist.isSamePlaylist(boundPlaylist)) {
                        currentPlaylist = boundPlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(boundPlaylist);
                        }
                    }
                }
                // After each bind a new cache refresh brings the row states in line with the
                // player, and any pending auto-play request is then consumed.
                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null) {
                    cacheRefreshTask.execute();
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Rebuilding the menu lets onPrepareOptionsMenu show or hide go-to-current-track now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            audioServiceConnected = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder<AudioCacheService> serviceBinder = (ServiceBinder<AudioCacheService>)binder;
            audioCacheService = serviceBinder.serviceRef.get();
            cacheServiceConnected = true;
            // The cache service uses "audio_cache.dat" as its file and merges this screen's
            // "Podcast36259_cache.dat" into it. The same two names are matched by the LOADED
            // broadcast handler.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast36259_cache.dat");
            // Caching is switched on in the player only when it is playing this screen's playlist.
            if (audioService != null && currentPlaylist != null) {
                if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setCacheEnabled(true);
                }
            }
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheSnapshot(audioCacheService);
            }
            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null) {
                cacheRefreshTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceConnected = false;
            // On an unexpected disconnect the adapter loses its snapshot, so rows stop showing
            // cache states until the service reconnects.
            cacheSnapshot = null;
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheSnapshot(null);
            }
        }
    };

    /**
     * Stores an empty playlist with the same id, type and modes as in onCreate with the manager,
     * then asks it to expand the resource arrays and save the result. PLAYLIST_EXPANDED brings the
     * list back, and the spinner shows until then.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast36259.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Podcast36259_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast36259" + "/" + "podcast_playlist_15";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast36259_Episode";
        Podcast36259_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36259_track_files);
        expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36259_track_titles);
        expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36259_track_descriptions);
        expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36259_track_types);
        expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast36259_playlist.json");
        expandIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * Returns the shuffle mode given to newly built and newly loaded playlists: SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its position on the track the
     * service is already on. A service holding a different playlist is left unchanged. Example:
     * with no valid old index and the service on URI U, an item not found with indexOf but with U
     * at position 2 gives index 2.
     */
    private void setPlaylistAsCurrent(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepareComparison();
                if (!oldPlaylist.isIdenticalTo(currentPlaylist)) {
                    if (!oldPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int newIndex = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only if its item matches the service's current
                    // item. Otherwise the service's item is searched for in the new playlist,
                    // first as an equal item and then by URI, and a missing item leaves -1.
                    if (newIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem serviceCurrent = audioService.getCurrentItem();
                        if (serviceCurrent != null) {
                            newIndex = playlist.indexOf(serviceCurrent);
                            if (newIndex == -1) {
                                newIndex = playlist.indexOfUri(serviceCurrent.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    // An index that is not valid in the new playlist leaves its current index as
                    // loaded. The service's playback state is copied over either way.
                    if (playlist.isValidIndex(newIndex)) {
                        playlist.setCurrentIndex(newIndex);
                    }
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    private boolean isPlaylistActive() {
        // True when the service's playlist is the same list as the one on screen, judged by
        // isSamePlaylist rather than by object identity.
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Records the pending ringtone action and explains in a dialog why system settings access is
     * needed. OK opens the system page for this package with request code 50; cancel or dismiss
     * drops the pending action.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent modifySettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                modifySettings.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
                                startActivityForResult(modifySettings, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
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

    private boolean canWriteSettings() {
        boolean granted = true;
        // Before API 23 (M) writing system settings counts as granted. From API 23 on,
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                granted = false;
            }
        }
        return granted;
    }

    private boolean isNonPhoneDevice() {
        TelephonyManager tman = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true when there is no TelephonyManager or when its phone type is anything other
        // than PHONE_TYPE_NONE.
        return tman == null || tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, meaning external storage is
        // readable and writable.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Player broadcasts are ignored unless the service holds this screen's playlist, so
            // another list's playback does not move this screen's rows or seek bar.
            if (!isPlaylistActive()) { return; }
            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
                intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                // A state change redraws every row so the play, pause and stop markers follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, and the seek bar and time label
                    // show that value.
                    int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeText == null) {
                        currentTimeText = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeText != null) {
                        currentTimeText.setText(TimeFormatter.formatMillis(position));
                    }
                }

            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                // A player error message replaces the track title text, and the change is kept for
                // onSaveInstanceState.
                String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any cache status change redraws the list so the download markers update.
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && currentPlaylist != null) {
                    currentPlaylist.indexOfUri(uri);
                }

            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && currentPlaylist != null) {
                    // The deletion toast appears only when the deleted URI belongs to this
                    // screen's playlist.
                    int trackIndex = currentPlaylist.indexOfUri(uri);
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast36259.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }

            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                // When either of the two cache files this screen merges finishes loading, a new
                // refresh task runs and the list redraws.
                if (cacheFilename != null && (cacheFilename.equals("audio_cache.dat") ||
                    cacheFilename.equals("Podcast36259_cache.dat"))) {
                    cacheRefreshTask = new CacheRefreshTask();
                    if (cacheRefreshTask != null) {
                        cacheRefreshTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                // Cache errors with a non-empty message are shown as a long toast.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast36259.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isSameList is computed before currentPlaylist is replaced, and it is also true when
            // the service has no playlist. The loaded list then gets repeat OFF and the default
            // shuffle, is aligned with the service, shown and saved, and goes to the service only
            // in that case.
            if ("com.garvalix.alquranfull.quranmp3.Podcast36259.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSameList = false;
                if (audioService != null) {
                    isSameList = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(currentPlaylist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast36259_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    setPlaylistAsCurrent(currentPlaylist);
                    setupAdapter();
                    savePlaylist();
                    if (isSameList) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

            } else if ("com.garvalix.alquranfull.quranmp3.Podcast36259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the resource arrays are expanded
                // instead, and the result arrives as PLAYLIST_EXPANDED.
                refreshPlaylist();

            } else if ("com.garvalix.alquranfull.quranmp3.Podcast36259.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled as PLAYLIST_LOADED, except that nothing is saved here, since the expand
                // request asked for SAVE_AFTER_EXPANDING, and the refresh spinner is hidden.
                boolean isSameList = false;
                if (audioService != null) {
                    isSameList = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(currentPlaylist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast36259_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    setPlaylistAsCurrent(currentPlaylist);
                    setupAdapter();
                    if (isSameList) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshSpinner();

            } else if ("com.garvalix.alquranfull.quranmp3.Podcast36259.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.garvalix.alquranfull.quranmp3.Podcast36259.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of the error statuses, only ERROR_EXPANDING changes the screen, by hiding the
                // refresh spinner.
                String statusValue = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheRefreshTask extends AsyncTask {
        public CacheRefreshTask() { }

        @Override
        protected Object doInBackground(Object[] args) {
            final AudioCacheService audioCacheService = Podcast36259.this.audioCacheService;
            boolean needRefresh = false;
            if (currentPlaylist != null && audioCacheService != null) {
                boolean storageReady = StorageUtils.isStorageAvailable();
                boolean networkReady = StorageUtils.isStorageAvailable();
                if (audioService != null) {
                    boolean isPlaylistActive = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item, so no item matches in this pass.
                    AudioItem currentItem = isPlaylistActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int index = 0;
                    int size = currentPlaylist.size();
                    while (index < size) {
                        if (isCancelled()) {
                            break;
                        }
                        else {
                            AudioItem audioItem = currentPlaylist.getItem(index);
                            if (audioItem != null) {
                                String url = audioItem.uri;
                                boolean isMatch = audioItem.isSameAs(currentItem);
                                if (audioCacheService.containsItem(url)) {
                                    CacheItem cacheItem = audioCacheService.getItem(url);
                                    // A pinned entry whose file is gone, or whose storage is
                                    // unavailable, is unpinned. An unpinned DOWNLOADED entry is
                                    // pinned if its file exists and reset to NONE if it does not.
                                    if (cacheItem.pinned) {
                                        boolean fileFound = storageReady && audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (!fileFound) {
                                            audioCacheService.setPinned(url, false);
                                            needRefresh = true;
                                        }
                                    }
                                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileFound = storageReady && audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (fileFound) {
                                            audioCacheService.setPinned(url, true);
                                        }
                                        else {
                                            audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        needRefresh = true;
                                    }
                                    CacheItem.CacheState state = cacheItem.state;
                                    // Queued remote items that are not live streams get their
                                    // download requested again.
                                    if (networkReady && state == CacheItem.CacheState.QUEUED) {
                                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                             audioCacheService.downloadFile(audioItem.uri, false);
                                        }
                                    }
                                    else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!isPlaylistActive || !isMatch) {
                                            audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            needRefresh = true;
                                        }
                                    }
                                }
                                // The service's current item gets STREAMING, PLAYING or PAUSED to
                                // match the player. A stopped player leaves its mark as it is.
                                if (isPlaylistActive && isMatch) {
                                    CacheItem.CacheState state = null;
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            state = CacheItem.CacheState.STREAMING;
                                        } else {
                                            state = CacheItem.CacheState.PLAYING;
                                        }
                                    } else if (audioService.isPaused()) {
                                        state = CacheItem.CacheState.PAUSED;
                                    }
                                    if (state != null) {
                                        audioCacheService.setStatus(url, state);
                                        needRefresh = true;
                                    }
                                }
                            }
                            index += 1;
                        }
                    }
                }
                else {
                    // Without a bound audio service only the pin and file checks run; no playback
                    // states or downloads are touched.
                    int index = 0;
                    int size = currentPlaylist.size();
                    while (index < size) {
                        if (isCancelled()) {
                            break;
                        }
                        else {
                            AudioItem audioItem = currentPlaylist.getItem(index);
                            if (audioItem != null) {
                                String url = audioItem.uri;
                                if (audioCacheService.containsItem(url)) {
                                    CacheItem cacheItem = audioCacheService.getItem(url);
                                    if (cacheItem.pinned) {
                                        boolean fileFound = storageReady && audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (!fileFound) {
                                            audioCacheService.setPinned(url, false);
                                            needRefresh = true;
                                        }
                                    }
                                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileFound = storageReady && audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (fileFound) {
                                            audioCacheService.setPinned(url, true);
                                        }
                                        else {
                                            audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        needRefresh = true;
                                    }
                                }
                            }
                            index += 1;
                        }
                    }
                }
            }
            return needRefresh;
        }

        @Override
        protected void onPostExecute(Object arg) {
            boolean needRefresh = (Boolean)arg;
            // The list redraws only if the pass changed something and the task was not cancelled.
            if (!isCancelled()) {
                if (needRefresh) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }

    }
}
