/*
 * Shows a podcast playlist in a RecyclerView and drives playback by binding to AudioService and
 * AudioCacheService and sending them intents. The playlist is either built on the spot from
 * resource arrays or, when it must be expanded, loaded and expanded by the
 * Podcast11051_PlaylistManager service, whose local broadcasts swap a new Playlist into the screen
 * and hand it to the audio service. onStart binds both services and registers four broadcast
 * receivers, and onStop saves state and undoes each of those steps. A per-track context menu puts
 * the action in the group id and the track position in the item id, and leads to permission chains
 * for setting sounds, cache downloads, sharing and a two-stage track info dialog. A background
 * CacheUpdateTask keeps cache entry states in line with what the player is doing.
 */
package com.garvalix.alquranfull.quranmp3;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Podcast11051 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Request code for the system write-settings screen; onActivityResult compares against it. It
     * is sent through startActivityForResult, not requestPermissions, so it does not clash with
     * the request codes 1 to 3 used for storage permission.
     */
    private static final int WRITE_SETTINGS_CODE = 50;
    /**
     * Managed-dialog ids passed to showDialog and removeDialog. onCreateDialog builds and
     * onPrepareDialog fills the dialog for each id, so the info dialog and the progress dialog
     * must keep distinct values.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * -1 means not yet known; onCreate fills it from AppUtils.getThemeColor, and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Static, so it is shared by every instance; when false, onCreateItemContextMenu leaves out
     * the download and download-and-play entries.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index carried across the
     * rationale dialog, the settings screen and the permission callback. -1 in either means
     * nothing is pending, and every exit path sets both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

    private Playlist playlist;
	private CacheSnapshot cacheSource;
	private AudioService audioService;
    private AudioCacheService audioCacheService;
	private PlayerType playerMode = PlayerType.STREAM;
	private TextView trackTitleView;

	private int pendingSeekFlags = -536870913;
	private int pendingPlayFlags = -536870913;
    private ServiceConnection playlistConnection;
    private ServiceConnection cacheConnection;
	/**
	 * Binding guards: onStart binds only when neither flag is set, playTrack sets the request flag
	 * before binding, and onStop clears both after unbinding, so the connection is never bound
	 * twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Same pair of guards for the cache service connection; onStop clears them together with
	 * audioCacheService.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheRequested;
	private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Only the most recently started task is held here, and that is the one onStop cancels.
	 */
	private CacheUpdateTask cacheUpdateTask;

	/**
	 * One Toast instance is reused for shuffle and repeat messages, with its text replaced before
	 * each show.
	 */
	private Toast toast = null;
	/**
	 * Context menu groups 1 to 3 act only when the matching flag is true.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean shareEnabled = true;
	/**
	 * Flipped on each blinker tick, so currentTimeView alternates between visible and invisible.
	 */
	private boolean trackInfoToggle = false;
	private boolean shareMenuEnabled = true;
	private BlinkTimer blinker;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * Reads the player position into the seek bar and time label, then posts itself again one
	 * second later while the service reports playing.
	 */
	private Runnable progressUpdater;
    private final Handler uiHandler = new Handler();

    /**
     * The refresh menu item, kept so showRefreshProgress and hideRefreshProgress can swap its
     * action view; null when the menu has not been created or the item was removed.
     */
    private MenuItem refreshMenuItem;
	private boolean needRefresh;
	/**
	 * needRefresh decides whether the refresh item stays in the menu. refreshing records a request
	 * for the spinner made before the menu item existed, so onCreateOptionsMenu can show it later;
	 * both survive recreation through the saved state.
	 */
	private boolean refreshing;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the key
     * "material".
     */
    private static ParentChecker parentReachability = new ParentChecker();

    /**
     * Screen rotation recorded in onCreate from the default display; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Wraps the play intent from createPlayIntent in a service PendingIntent. Download-and-play
     * passes the result to the cache service as its autoplay intent, with a request code taken
     * from RequestCodes.next().
     */
    static PendingIntent getPlayPendingIntent(Context callingContext, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
    {
        return PendingIntent.getService(
                callingContext,
                requestCode,
                createPlayIntent(callingContext, playlist, trackIndex, trackTitle),
                0);
    }

    /**
     * Builds an AudioService PLAY intent carrying the track index, player type 2, the playlist id
     * when a playlist is given, the playlist manager's action prefix and the title when non-empty.
     * It also nests a PendingIntent that starts a playlist manager LOAD of
     * Podcast11051_playlist.json.
     */
    private static Intent createPlayIntent(Context callingContext, Playlist playlist, int trackIndex, String trackTitle)
    {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, callingContext, AudioService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }
        // The prefix comes from Podcast11051_PlaylistManager.getActionPrefix, so the service
        // receiving this intent can address that manager's actions.
        intent.putExtra(
                "com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast11051_PlaylistManager.getActionPrefix());
        // A null or empty title adds no TITLE extra.
        if (trackTitle != null && !trackTitle.isEmpty())
        {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", trackTitle);
        }
        // Uses a second request code from RequestCodes.next() for the nested load PendingIntent,
        // apart from the one the caller chose for the play PendingIntent.
        Intent loadPlaylistIntent = Podcast11051_PlaylistManager.createLoadIntent(callingContext, "Podcast11051_playlist.json");
        PendingIntent loadPlaylistPendingIntent =
                PendingIntent.getService(callingContext, RequestCodes.next(), loadPlaylistIntent, 0);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
        return intent;
    }

    /**
     * Builds share text as the title, then any of artist, album and formatted date in parentheses,
     * then a space and the uri. Example: title "Ep 1" and artist "Host" with no album or date give
     * "Ep 1 (Host) " followed by the uri. With no title only the uri is used, and the result
     * always goes through the listening_to format string.
     */
    private String buildShareText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesised part appears only when at least one of artist, album or date
                // is non-empty.
                if (hasArtist || hasAlbum || hasYear)
                {
                    Date d;
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                            if (hasYear)
                            {
                                d = DateParser.parse(year);
                                // DateParser.parse turns the stored date text into a Date, which
                                // DateUtils shows as a date with abbreviated fields in the device
                                // locale.
                                title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else if (hasYear)
                        {
                            d = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            d = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear)
                    {
                        // With only a date there is nothing before it inside the parentheses, so
                        // no comma is prefixed here.
                        d = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // title is non-empty at this point, so a single space always separates it from the
                // uri.
                if (title.length() > 0)
                {
                    title += " ";
                }
                String url = item.uri;
                title += url;
                text = title;
            }
            else
            {
                // Without a title, the uri alone is used when it is non-empty; otherwise text
                // stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        // Even an empty text is passed through the listening_to format, so callers get the
        // formatted string and not the raw text.
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the set-sound chain. It records type and index, then checks storage write
     * permission: with a rationale due it asks through showPermissionDialog, otherwise it requests
     * the permission directly, and once the permission is held it calls setTrackAsSound at once.
     * The type doubles as the request code that onRequestPermissionsResult switches on.
     */
    private void requestWritePermissionThenSave(int type, int itemIndex)
    {
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // The rationale is shown only when the platform says the user has already refused
            // once; otherwise the system prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new Dialog.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case Dialog.BUTTON_POSITIVE:
                                    {
                                        // Requested with pendingPermissionType as the request
                                        // code, so the result arrives as case 1, 2 or 3 in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(
                                                Podcast11051.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType);
                                        break;
                                    }
                                    default:
                                    {
                                        // The negative button also lands here, because
                                        // showPermissionDialog uses the same listener for both
                                        // buttons.
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                // The type itself is the request code, matching the cases in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Types 1, 2 and 3 map to RingtoneManager ringtone, notification and alarm; any other
            // value sets nothing, but the pending state is still cleared.
            switch (type)
            {
                case 1:
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared only after the synchronous path; the asynchronous paths clear it in the
            // dialog listeners or in onRequestPermissionsResult.
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. onCreate passes 0 or one day, and
     * onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11051.PlaylistManager.action.LOAD",
                null, Podcast11051.this, Podcast11051_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11051_playlist.json");
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        Podcast11051.this.startService(intent);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button argument;
     * dismissing with back calls cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

	/**
	 * The running info fetch, kept so the progress dialog's cancel handler and onDestroy can
	 * cancel it; null when none is running.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Track whose info is being fetched. onSaveInstanceState stores it, and onCreate treats its
	 * presence as a fetch in progress and loads the playlist with a zero max age.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Text for the sections of the info dialog, filled by showTrackInfo, read by onPrepareDialog
	 * and saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * True from showTrackInfo until the info dialog is confirmed or cancelled; onPrepareDialog
	 * fills the dialog only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog's description, saved in onSaveInstanceState and applied
	 * by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Last text given to setTrackTitle, saved so onCreate can put it back after recreation.
	 */
	private String statusText;
	/**
	 * Final step of a track info fetch. It clears the loader and item, then on the UI handler
	 * removes the progress dialog, fills the trackInfo fields and shows the info dialog. A
	 * non-empty result appends the song title after a blank line and builds a listener and bitrate
	 * block; an empty result shows the item title only.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		trackInfoLoader = null;
		gettingTrackInfoItem = null;
		// The UI work is posted to uiHandler, which the activity created on the main thread, so it
		// runs there whatever thread calls this method.
		Handler handler = this.uiHandler;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@SuppressWarnings("deprecation")
				@Override
				public void run()
				{
					// The progress dialog is removed rather than dismissed, so the next showDialog
					// of that id builds a fresh one.
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					String title;
					String shoutcast;
					// != compares references, so a result counts as empty only when it is null or
					// the very object DownloadResult.empty() returns.
					if ((result != null) && (result != DownloadResult.empty()))
					{
						String lineBreak = System.getProperty("line.separator");
						title = item.title;
						// Example: item title "Live" with song title "Song" gives "Live", two line
						// separators, then "Song".
						if (result.getSongTitle().length() > 0)
						{
							title += lineBreak + lineBreak + result.getSongTitle();
						}
						trackInfoTitle = title;
						// A status of 0 selects the offline text and any other value the online
						// text; the next lines add current and unique listeners, peak, maximum and
						// bitrate, one per line.
						shoutcast = getString(result.status == 0? R.string.metadata_status_offline : R.string.metadata_status_online)
							+ lineBreak
							+ getString(
									R.string.metadata_current_listeners,
									result.currentListeners,
									result.uniqueListeners)
							+ lineBreak
							+ getString(
									R.string.metadata_peak_listeners,
									result.peakListeners)
							+ lineBreak
							+ getString(
									R.string.metadata_max_listeners,
									result.maxListeners)
							+ lineBreak
							+ getString(
									R.string.metadata_bitrate,
									result.bitrate);
					}
					else
					{
						title = item.title;
						trackInfoTitle = title;
						shoutcast = "";
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those three sections.
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// Set before showDialog, because onPrepareDialog fills the info dialog only
					// when this flag is true.
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/** Clears the finished fetch, so the progress dialog's cancel handler sees no task. */
	void dismissTrackProgress()
	{
		trackInfoLoader = null;
	}

	/** The info dialog opens scrolled to the top. */
	void updateTrackInfoFields()
	{
		trackInfoScrollY = 0;
	}

	/** Forgets the fetched item, so onSaveInstanceState no longer stores an in-flight fetch. */
	void resetTrackInfoState()
	{
		gettingTrackInfoItem = null;
	}

    /**
     * Below Android 6.0 (API 23) write-settings access needs no runtime grant, so it is treated as
     * held; from 6.0 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }

        return Settings.System.canWrite(this);
    }

    /**
     * First step of the set-sound chain when write-settings access is missing. It records the
     * pending request and explains; OK opens the system screen with WRITE_SETTINGS_CODE, and
     * onActivityResult continues to the storage-permission step.
     */
    private void requestSettingsPermission(int type, int itemIndex)
    {
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new Dialog.OnClickListener()
            {
                // ACTION_MANAGE_WRITE_SETTINGS exists from API 23; this dialog is reached only
                // when canWriteSettings is false, which needs API 23 or later.
                @TargetApi(23)
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case Dialog.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri opens the settings page of this app rather than the
                            // general list.
                            intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
                            // The user's choice is read back in onActivityResult by checking
                            // canWriteSettings again.
                            startActivityForResult(intent, WRITE_SETTINGS_CODE);
                            break;
                        }
                        default:
                        {
                            // Cancel clears the pending request, so a later settings result does
                            // nothing.
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
            });
    }

	/**
	 * Returns Playlist.ShuffleMode.SEQUENTIAL as written; the callers use it as the order for new,
	 * loaded and expanded playlists.
	 */
	private Playlist.ShuffleMode getPlayOrder()
	{
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	// Hands the given playlist to the audio service, keeping the current track selected
	private void setCurrentPlaylistFor(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			// With no playlist in the service, the new one is handed over as it is.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepareComparison();
				// Nothing more happens when the service already holds the shown playlist object.
				// When it holds a playlist that is not the same playlist, this method returns and
				// the service keeps its own.
				if (!servicePlaylist.isIdenticalTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's index is reused for the new playlist only while it still names
					// the service's current item.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// Otherwise the current item is looked up in the new playlist, first
							// as an item and then by uri. Example: the service's index is -1 but
							// it still has a current item at position 5 of the new list, so the
							// index becomes 5.
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					// Only a valid index is applied; otherwise the new playlist keeps its own
					// current index.
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's playback state is copied onto the new playlist, so its rows and
				// context menu reflect what is playing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Player type 2 is the value this screen sets on the service at every hand-over.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Stores the text for state saving and shows it in the track title view, looking the view up
	 * lazily. playTrack and onStop null the view, so the next call finds it again.
	 */
	private void setTrackTitle(String status)
	{
		statusText = status;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(status);
		}
    }

	/**
	 * Sets the current index on the shown playlist, takes the item from the adapter and, when the
	 * service is bound, hands the playlist over and sends a PLAY intent for that index. If cache
	 * progress is stored for the track, a SEEK_TO extra resumes from it. With no adapter or no
	 * item nothing is played, though the index has already been set.
	 */
	private void playTrack(int trackIndex)
	{
		Playlist usePlaylist = playlist;
		if (usePlaylist != null)
		{
			usePlaylist.setCurrentIndex(trackIndex);
		}
        // The item comes from the adapter, not the playlist, so nothing plays until setupAdapter
        // has installed an adapter.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter == null? null : adapter.getItem(trackIndex));
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(usePlaylist);
				audioService.playerType = 2;
				// Cache use is switched on before the play intent, with the same player type the
				// other paths set.
				audioService.setCacheEnabled(true);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                if (audioCacheService != null)
                {
                    // Only a stored progress of 0 or more becomes a SEEK_TO extra; a negative
                    // value adds nothing.
                    int position = audioCacheService.getProgress(item.uri);
                    if (position >= 0)
                    {
                        playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", position);
                    }
                }
				startService(playIntent);
				trackTitleView = null;
				// If the connection is not bound, the play intent itself is used to bind, and the
				// request flag is set first so onStart does not bind a second time.
				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * True when the url is non-null and differs from lastBadHtml; onPrepareDialog uses it to
	 * decide whether a live stream's info is fetched.
	 */
	private boolean isNewBadHtml(String html)
	{
		return (html != null) && !(html.equals(lastBadHtml));
	}

	/**
	 * volatile, so a write from another thread is seen by the UI thread; saved and restored under
	 * the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	/**
	 * Checks in order external storage, playlist, a valid item, live stream and phone capability,
	 * and shows a toast for each failure. When every check passes it starts SetRingtoneService
	 * with the item, the playlist folder and the sound type; that service's broadcasts reach
	 * SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int drawerIndex, int type)
	{
		if (isExternalStorageMounted())
		{
			Playlist usePlaylist = playlist;
			if (usePlaylist != null)
			{
				AudioItem item = (usePlaylist.isValidIndex(drawerIndex)? usePlaylist.getItem(drawerIndex) : null);
				if (item != null)
				{
					// Live streams cannot be set as any sound; ringtones in particular also need a
					// device with phone service.
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The item is sent as an extra, together with the playlist folder and the
						// RingtoneManager type.
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", usePlaylist.folder);
						ringtoneIntent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for the error toasts.
	 */
	private String getSoundTypeName(int type)
	{
		int stringId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				stringId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				stringId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				stringId = R.string.alarm_sound;
				break;
			}
			default:
			{
				// Only the three RingtoneManager constants are valid; setTrackAsSound's callers
				// pass only those.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
			}
		}
		return getString(stringId);
	}

    /**
     * A missing TelephonyManager counts as having phone service, so only a reported
     * PHONE_TYPE_NONE blocks setting a ringtone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the bound service holds the same playlist as the screen; playback state is not
     * checked, so a paused or stopped service also counts.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the lower-cased type plus "_event", that is "podcast_event".
     */
    private static String getAnalyticsEventName()
    {
        return ("Podcast".toLowerCase() + "_event");
    }

    /**
     * Handles the transport and indicator buttons. Play, pause and stop go to the bound service;
     * previous and next go to the service only while it holds this playlist, and otherwise move
     * the shown playlist's index locally. Shuffle and repeat change modes and show a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, play starts at track 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast11051");
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service is not on this playlist, the step happens in the shown list
                // only and the rows are refreshed so the highlight follows.
                if (isPlayingPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    // Moving locally does not start playback; the next play uses the new current
                    // index.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode;
                int stringId;
                String message;
                // Any mode other than SEQUENTIAL counts as on, so a tap always flips between
                // SEQUENTIAL and SHUFFLE. Without a playlist, getPlayOrder gives SEQUENTIAL and
                // the result is SHUFFLE.
                if ((playlist != null ? playlist.shuffleMode : getPlayOrder()) == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    stringId = R.string.audio_shuffle_is_on;
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    stringId = R.string.audio_shuffle_is_off;
                }
                message = getString(stringId);
                if (playlist != null)
                {
                    playlist.shuffleMode = mode;
                }
                // The service's playlist object is updated too when it is the same playlist, since
                // it may be a different instance.
                if (isPlayingPlaylist())
                {
                    audioService.getPlaylist().shuffleMode = mode;
                }
                // The toast is created once and its text replaced on later taps.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode;
                String message;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist
                // it starts from OFF, so the first tap still sets ONE_TRACK on the service and in
                // preferences.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file at
     * cacheService.getFilePath exists on disk; nothing about playback is checked.
     */
    private static boolean isPlayingDownloadedFile(Podcast11051 context, String trackUrl)
    {
        AudioCacheService cacheService = context.audioCacheService;
        return ((cacheService != null)
                && (trackUrl != null)
                && (trackUrl.length() > 0)
                && new File(cacheService.getFilePath(trackUrl)).exists());
    }

    /**
     * onCreateItemContextMenu puts the track position in the item id and the action in the group id.
     * The group numbers here must match the ones added there. An item id of -1 is left to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled = true;
        int itemId = menuItem.getItemId();
        // Every item added by onCreateItemContextMenu carries a track position, so -1 marks an
        // item from elsewhere.
        if (itemId != -1)
        {
            switch (menuItem.getGroupId())
            {
                case 1: // ringtone
                {
                    // Setting a sound needs write-settings access first; with it the storage step
                    // runs, otherwise the settings screen is requested and onActivityResult
                    // resumes the chain.
                    if (canSetRingtone)
                    {
                        if (canWriteSettings())
                        {
                            requestWritePermissionThenSave(1, itemId);
                        }
                        else
                        {
                            requestSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: // notification
                {
                    if (canSetNotification)
                    {
                        if (canWriteSettings())
                        {
                            requestWritePermissionThenSave(2, itemId);
                        }
                        else
                        {
                            requestSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: // alarm
                {
                    if (canSetAlarm)
                    {
                        if (canWriteSettings())
                        {
                            requestWritePermissionThenSave(3, itemId);
                        }
                        else
                        {
                            requestSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                case 4: // share
                {
                    // Shares one track as plain text via ACTION_SEND; a missing playlist or item
                    // only shows an error toast.
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        Playlist plist = playlist;
                        String message;
                        int msgId;
                        if (plist != null)
                        {
                            AudioItem item = plist.getItem(itemId);
                            if (item != null)
                            {
                                message = buildShareText(item);
                                if (message.length() == 0)
                                {
                                    // The empty check falls back to a listening_to text built from
                                    // the app name.
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                msgId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            msgId = R.string.error_no_playlist;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Only records the item and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog for that dialog.
                case 6: // show track info
                {
                    Playlist plist = playlist;
                    if (plist != null)
                    {
                        AudioItem item = plist.getItem(itemId);
                        if (item != null)
                        {
                            // Set before showDialog, because onPrepareDialog reads this field to
                            // know which track to fetch.
                            gettingTrackInfoItem = item;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;
                }
                case 11: // download and play
                {
                    Playlist plist = playlist;
                    if (plist != null)
                    {
                        AudioItem item = plist.getItem(itemId);
                        if (item != null)
                        {
                            // Downloads apply only to remote tracks that are not live streams;
                            // anything else is ignored without feedback.
                            if (item.isRemote() && !item.type.isLiveStream())
                            {
                                // A fresh request code is taken for this PendingIntent.
                                int requestCode = RequestCodes.next();
                                PendingIntent pendingIntent = getPlayPendingIntent(
                                        this,
                                        plist,
                                        itemId,
                                        item.title,
                                        requestCode);
                                if (pendingIntent != null)
                                {
                                    // With the cache bound the call is made on the service
                                    // directly; otherwise the same request goes as a DOWNLOAD
                                    // intent, and AUTOPLAY true with the pending play intent as
                                    // AUTOPLAY_INTENT.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.downloadFile(item.uri, false, true, pendingIntent);
                                    }
                                    else
                                    {
                                        Context context = getApplicationContext();
                                        Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                                        downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Podcast", "Play", "Podcast11051");
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                case 12: // download to cache
                {
                    Playlist plist = playlist;
                    if (plist != null)
                    {
                        AudioItem item = plist.getItem(itemId);
                        if (item != null)
                        {
                            if (item.isRemote() && !item.type.isLiveStream())
                            {
                                // Same as download-and-play, but without the pending play intent
                                // and with AUTOPLAY false.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadFile(item.uri, false);
                                }
                                else
                                {
                                    Context context = getApplicationContext();
                                    Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                                    downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: // cancel download
                {
                    Playlist plist = playlist;
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if ((plist != null) && (audioCacheService != null))
                    {
                        AudioItem item = plist.getItem(itemId);
                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 14: // stream
                case 15: // play
                {
                    // Stream and play share this path; playTrack applies any stored cache progress
                    // as the start position.
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast11051");
                    break;
                }
                case 16: // pause
                {
                    // Pause and stop act only when the service holds this playlist and the
                    // selected row is its current track.
                    if ((audioService != null) &&
                            (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17: // stop
                {
                    if ((audioService != null) &&
                            (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case 18: // rewind
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean refreshView;
                        // For the current track the player seeks to 0 and the stored cache
                        // progress is reset as well.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            refreshView = true;
                        }
                        else
                        {
                            // For any other track only the stored progress is reset, which needs
                            // the bound cache service; the rows are refreshed only when something
                            // was reset.
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                refreshView = true;
                            }
                            else
                            {
                                refreshView = false;
                            }
                        }

                        if (refreshView)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: // delete
                {
                    Playlist plist = playlist;
                    if (plist != null)
                    {
                        AudioItem item = plist.getItem(itemId);
                        if (item != null)
                        {
                            // Deleting goes to the bound service directly, or as a DELETE intent
                            // carrying FROM_URI when the service is not bound.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                            else
                            {
                                Context context = getApplicationContext();
                                Intent deleteIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                                deleteIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    handled = super.onContextItemSelected(menuItem);
                    break;
                }
            }
        }
        else
        {
            // Item id -1 is left to the base class, as the doc comment says.
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The same LocalBroadcastManager is used in onStart and onStop to register and unregister
        // the four receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The blinker runnable alternates the current-time label between visible and invisible on
        // each tick, while that label exists.
        blinker = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(trackInfoToggle? View.VISIBLE : View.INVISIBLE);
                    trackInfoToggle = !trackInfoToggle;
                }
            }
        });

        // Each run pushes the player position into the seek bar and time label. When seekBar is
        // null, as after onStop, it stops without posting again.
        progressUpdater = new Runnable()
        {
            @Override
            public void run()
            {
                if (audioService != null)
                {
                    SeekBar sb = seekBar;
                    if (sb != null)
                    {
                        int progress = audioService.getPosition();
                        // -1 means the service has no position; the bar receives -1 and the label
                        // shows 0:00.
                        if (progress != -1)
                        {
                            sb.setProgress(progress);
                            if (currentTimeView == null)
                            {
                                currentTimeView = (TextView)findViewById(R.id.time_current);
                            }
                            if (currentTimeView != null)
                            {
                                currentTimeView.setText(TimeFormatter.formatMillis(progress));
                            }
                        }
                        else
                        {
                            sb.setProgress(progress);
                            if (currentTimeView == null)
                            {
                                currentTimeView = (TextView)findViewById(R.id.time_current);
                            }
                            if (currentTimeView != null)
                            {
                                currentTimeView.setText("0:00");
                            }
                        }
                        // The one-second loop continues only while playing, so it ends by itself
                        // after a pause or stop.
                        if (audioService.isPlaying())
                        {
                            sb.postDelayed(this, 1000);
                        }
                    }
                }
            }
        };

        setToolbarTitle(R.string.Podcast11051_activity_title);

        // When the service connects and a playlist exists, the screen and the service are brought
        // onto one playlist. If the service already holds a non-empty copy of the same playlist,
        // the screen adopts the service's object; if it holds none or an empty one, it receives
        // the screen's. A different non-empty playlist is left alone.
        playlistConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder)
            {
                ServiceBinder binder = (ServiceBinder)iBinder;
                audioService = (AudioService)binder.serviceRef.get();
                serviceBound = true;

                Playlist currentPlaylist = playlist;
                if ((currentPlaylist != null) && (audioService != null))
                {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
					{
						// Adopting the service's instance makes later changes to modes and index
						// affect the object the player uses.
						if (currentPlaylist.isSamePlaylist(servicePlaylist))
						{
							playlist = servicePlaylist;
							audioService.playerType = 2;
							audioService.setCacheEnabled(true);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else
					{
						// The service receives the shown playlist only when it had none or an
						// empty one.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
					}
					// Cache states are reconciled now that the player's state can be read.
					cacheUpdateTask = new CacheUpdateTask();
					if (cacheUpdateTask != null)
					{
						cacheUpdateTask.execute();
					}
					// A pending auto-play from the launching intent is consumed once; the track
					// index takes precedence over autoPlayFirst.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayFirst = false;
					}
					else if (autoPlayFirst)
					{
						playTrack(0);
						autoPlayFirst = false;
					}
                }

                // Refreshes the options menu, so onPrepareOptionsMenu re-decides the visibility of
                // go-to-current-track.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName)
            {
                serviceBound = false;
            }
        };

        // When the cache service connects it selects the shared cache file and merges this
        // screen's file, enables caching on the player if it is on this playlist, gives the
        // adapter a snapshot and reconciles states. On disconnect the snapshot is dropped.
        cacheConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder)
            {
                ServiceBinder binder = (ServiceBinder)iBinder;
                audioCacheService = (AudioCacheService)binder.serviceRef.get();
                audioCacheBound = true;
                // The two file names here are the same pair onStart repeats when already bound and
                // the LOADED broadcast filter checks.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast11051_cache.dat");
                if (audioService != null)
                {
					Playlist currentPlaylist = playlist;
					if ((currentPlaylist != null) && currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
					{
						audioService.setCacheEnabled(true);
					}
				}
                // The service instance is passed as the CacheSnapshot the adapter reads for row
                // state.
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setCacheSnapshot(audioCacheService);
                }
				cacheUpdateTask = new CacheUpdateTask();
				if (cacheUpdateTask != null)
				{
					cacheUpdateTask.execute();
				}
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName)
            {
                // Only the flag, the cacheSource field and the adapter snapshot are cleared here;
                // onStop nulls audioCacheService.
                audioCacheBound = false;
				cacheSource = null;
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setCacheSnapshot(null);
                }
            }
        };

        // The list view and its layout manager must exist before any adapter is set or scroll
        // position restored.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = AppUtils.getThemeColor(this);
        }

		// true when a fetch was in flight at save time; it forces a zero max age for the playlist
		// load below.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Keys mirror those written in onSaveInstanceState; the scroll defaults to 0 when it
			// was not saved.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			// The refresh spinner request and menu flags survive recreation, so the spinner can
			// come back once the menu exists.
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        // An "AutoPlayTrack" extra of -1 or none means no auto-play; setupAdapter or the service
        // connection consumes it.
        Intent startingIntent = getIntent();
        if (startingIntent != null)
        {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

		// If the manager is not already loading, an expandable playlist is loaded from its saved
		// file while a fixed one is built here from four resource arrays. If a load is running,
		// its broadcast will deliver the playlist, so only the flags and the spinner are set.
		if (!Podcast11051_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Podcast11051_track_types,
					R.array.Podcast11051_track_files);
            if (playlistExpandable)
			{
				needRefresh = true;
                // Example: a recreation with the info dialog up or a fetch saved gives 0; a plain
                // launch gives 86,400,000 ms.
                long maxAge = (showingTrackInfo || gettingTrackInfo)?
                        0L :        // user is waiting for track info
                                86400000L;  // 1 day
                loadPlaylist(maxAge);
            }
            else
            {
                // The fixed id, type, modes and episode class match those expandPlaylist sets, so
                // both paths build the same playlist identity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast11051/podcast_playlist_19";
				expander = expander.addTracks(
						this,
						R.array.Podcast11051_track_files,
						R.array.Podcast11051_track_titles,
						R.array.Podcast11051_track_descriptions,
						R.array.Podcast11051_track_types);
				expander.type = Playlist.PlaylistType.MANUAL;
				expander.shuffleMode = getPlayOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11051_Episode";
                // A fixed playlist is installed at once; the expandable path installs its playlist
                // later in PlaylistManagerReceiver.
                playlist = expander.build();
                setupAdapter();
            }
        }
        else
        {
			// Only a fresh start recomputes these; after recreation the restored values stand.
			if (savedInstanceState == null)
			{
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11051_track_types, R.array.Podcast11051_track_files);
                needRefresh = playlistExpandable;
            }
            // If the manager is already expanding, the spinner is requested now;
            // showRefreshProgress remembers the request until the menu item exists.
            if (Podcast11051_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation into displayRotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Inflates the list menu. Share is pinned to the action bar or removed; refresh stays only
     * when needRefresh is set, and a spinner requested earlier is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS) keeps share on the toolbar rather than
        // the overflow.
        if (shareMenuEnabled)
        {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null)
            {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null)
                {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept for later spinner changes; when refresh is removed it is nulled
        // so the show and hide calls only record the flag.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument variant with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its fields and scroll view; the progress
     * dialog cancels the running fetch when dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // Inflated with no parent, since the AlertDialog supplies the container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							// OK and cancel both clear the flag, so onSaveInstanceState stops
							// saving the dialog as open.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
                break;
            }
			case TRACK_INFO_PROGRESS_DIALOG:
			{
				// The indeterminate spinner shown while onPrepareDialog's fetch runs.
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancel stops the fetch with interrupt and forgets the item, so
							// neither onSaveInstanceState nor a later preparation resumes it.
							if (trackInfoLoader != null)
							{
								trackInfoLoader.cancel(true);
								trackInfoLoader = null;
								gettingTrackInfoItem = null;
								removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							}
						}
					});
				break;
			}
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or, for the progress dialog, starts the
     * fetch for gettingTrackInfoItem. The fetch is started here rather than in onCreateDialog,
     * since this runs on every showDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
			{
				// Nothing is filled unless showTrackInfo has set the flag and the view exists.
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// A null or empty title shows the track_has_no_title string instead.
						String text = ((trackInfoTitle == null) || (trackInfoTitle.length() == 0))?
								getString(R.string.track_has_no_title) :
								trackInfoTitle;
						textView.setText(text);
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View view = trackInfoView.findViewById(R.id.artist_line);
					TextView valueText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section below follows one rule: with non-empty text the heading,
					// divider line and value are visible; otherwise all three are GONE and take no
					// space.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setVisibility(View.VISIBLE);
						}
						if (valueText != null)
						{
							valueText.setText(trackInfoArtist);
							valueText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
						if (valueText != null)
						{
							valueText.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					view = trackInfoView.findViewById(R.id.album_line);
					valueText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setVisibility(View.VISIBLE);
						}
						if (valueText != null)
						{
							valueText.setText(trackInfoAlbum);
							valueText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
						if (valueText != null)
						{
							valueText.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					view = trackInfoView.findViewById(R.id.year_line);
					valueText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setVisibility(View.VISIBLE);
						}
						if (valueText != null)
						{
							valueText.setText(trackInfoYear);
							valueText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
						if (valueText != null)
						{
							valueText.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					view = trackInfoView.findViewById(R.id.shoutcast_line);
					valueText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setVisibility(View.VISIBLE);
						}
						if (valueText != null)
						{
							valueText.setText(trackInfoShoutcast);
							valueText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
						if (valueText != null)
						{
							valueText.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					view = trackInfoView.findViewById(R.id.description_line);
					valueText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setVisibility(View.VISIBLE);
						}
						if (valueText != null)
						{
							valueText.setText(trackInfoDescription);
							valueText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the newly set text has
								// been laid out; an earlier scrollTo could be limited by the old
								// content height.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
						if (valueText != null)
						{
							valueText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case TRACK_INFO_PROGRESS_DIALOG:
            {
                // The item is read into a local first, because the fetch path below sets the field
                // again.
                final AudioItem item = gettingTrackInfoItem;
                if (item != null)
                {
                    String url = item.uri;
                    // Live streams are fetched with a Downloader over the url, other tracks with a
                    // metadata task.
                    if (item.type.isLiveStream())
                    {
                        // isNewBadHtml is false when the url is null or equals lastBadHtml; then
                        // no fetch runs and the info dialog opens at once with an empty result.
                        if (!isNewBadHtml(url))
                        {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                        else
                        {
                            gettingTrackInfoItem = item;
							// The task is stored before execute, so a cancel from the progress
							// dialog can reach it.
							Downloader downloader = new Downloader(new Podcast11051TrackDownloadListener(this, item));
							trackInfoLoader = downloader;
							downloader.execute(new String[] { url });
                        }
                    }
					else
					{
						// The same listener serves both the asset task and the stream task.
						TrackInfoListener listener = new Podcast11051TrackInfoLoadListener(this, item);

						gettingTrackInfoItem = item;
                        // Asset tracks are read through an AssetFileDescriptor; other tracks pass
                        // their uri to StreamInfoTask.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoLoader = assetTask;
							// Asset tracks are opened relative to the playlist folder, for example
							// folder "audio" and url "a.mp3" give "audio/a.mp3". If opening fails,
							// the loader and the item are cleared and the item's own title and
							// description are shown.
							try
                            {
                                url = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder))
                                {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(url);
                                assetTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                gettingTrackInfoItem = null;
                                Handler handler = uiHandler;
                                if (handler != null)
                                {
                                    handler.post(new Podcast11051ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
							trackInfoLoader = streamTask;
							streamTask.execute(new String[] { item.uri });
						}
                    }
                }
                else
                {
                    // With no item to fetch, removal and an error toast are posted instead of
                    // done here, so they run after showDialog has finished with this dialog.
                    Handler handler = uiHandler;
                    if (handler != null)
                    {
                        handler.post(new Podcast11051TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Cancels any running info fetch with interrupt, forgets the item and drops the service
     * reference before the base class tears down.
     */
    @Override
    public void onDestroy()
    {
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu picks. Repeat picks set a mode without a toast; shuffle picks set the
     * order but report unhandled, so the base class sees them too. Refresh saves the list state
     * and expands the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        String message = null;
        Playlist.RepeatMode mode = null;
        Playlist.ShuffleMode playOrder = null;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Repeat picks need a playlist; without one they report unhandled. The mode is applied
            // after the switch through setRepeatMode with a null message, so no toast appears.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    mode = Playlist.RepeatMode.OFF;
                    message = null;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    message = null;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = null;
                }
                else
                {
                    handled = false;
                }
                break;
            // The order goes to the shown playlist and, when it is the same playlist, to the
            // service's object as well.
            case R.id.shuffle_mode_off:
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null)
                {
                    playlist.shuffleMode = playOrder;
                }
                if (isPlayingPlaylist())
                {
                    audioService.getPlaylist().shuffleMode = playOrder;
                }
                // handled stays false, so super.onOptionsItemSelected also runs for shuffle picks.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                playOrder = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null)
                {
                    playlist.shuffleMode = playOrder;
                }
                if (isPlayingPlaylist())
                {
                    audioService.getPlaylist().shuffleMode = playOrder;
                }
                handled = false;
                break;
            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            case R.id.refresh:
            {
                // The list position is saved first, since expanding replaces the playlist and
                // setupAdapter restores from the saved position.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast11051");
                break;
            }
            // Opens the episode screen for the current track only when the service holds this
            // playlist and has a current index; otherwise a no_current_track toast.
            case R.id.goto_current_track:
            {
                Playlist shownPlaylist = playlist;
                boolean validTrack = false;
                int track = -1;
                if (shownPlaylist != null)
                {
                    if (audioService != null)
                    {
                        shownPlaylist = playlist;
                        if (shownPlaylist != null && shownPlaylist.isSamePlaylist(audioService.getPlaylist()))
                        {
                            track = shownPlaylist.getCurrentIndex();
                            if (track != -1)
                            {
                                validTrack = true;
                            }
                        }
                    }
                }
                if (validTrack)
                {
                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing episode screen to the front
                    // instead of stacking another.
                    Intent intent = new Intent(this, Podcast11051_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", track);
                    Podcast11051_PlaylistManager.setCurrentPlaylist(shownPlaylist);
                    Podcast11051.this.startActivity(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Shares what is playing. When the service is active: the listening_to text for its
            // now-playing name, a space, then the current item's uri. Otherwise the shown
            // playlist's current item goes through buildShareText, and the app name is the final
            // fallback.
            case R.id.share:
            {
                message = "";
                if ((audioService != null) && audioService.isActive())
                {
                    String name = audioService.getNowPlayingText();
                    if ((name != null) && (name.length() > 0))
                    {
                        // A name equal to the no_track string is not shared, leaving the message
                        // empty and the uri alone.
                        if (!name.equals(getString(R.string.no_track)))
                        {
                            message = getString(R.string.listening_to, name);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Used only when the service is not active and the playlist has a current
                    // index.
                    message = buildShareText(playlist.getCurrentItem());
                }

                // Empty text falls back to a listening_to text with the app name.
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }
        if (mode != null)
        {
            setRepeatMode(mode, message);
        }
        // super is called only when this method did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Shows go-to-current-track only under the same test its action uses: the service holds this
     * playlist and has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            boolean validTrack = false;
            Playlist shownPlaylist = playlist;
            if (shownPlaylist != null && (audioService != null))
            {
                if (shownPlaylist.isSamePlaylist(audioService.getPlaylist()))
                {
                    shownPlaylist = playlist;
                    int track = shownPlaylist.getCurrentIndex();
                    if (track != -1)
                    {
                        validTrack = true;
                    }
                }
            }
            item.setVisible(validTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types set in requestWritePermissionThenSave. An empty
     * grant array means the request was cancelled, and the sound is set only on a grant.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, yay!
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, yay!
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, yay!
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared after every result, granted or not, including codes passed to
        // the base class.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Applies a repeat mode to the service and the shown playlist, stores it in preferences, and
     * shows the message as a toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        AudioService service = audioService;
        if (service != null)
        {
            service.setRepeatMode(mode);
        }
        Playlist plist = playlist;
        if (plist != null)
        {
            plist.repeatMode = mode;
        }
        // Stored in the shared preferences file named in the call, not in this activity's own
        // preferences.
        SharedPreferences prefs = getSharedPreferences(
                "com.garvalix.alquranfull.quranmp3.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Saved as the enum name; commit writes synchronously before returning.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty message, as the options menu passes, shows no toast.
        if ((message != null) && (message.length() > 0))
        {
            if (message != null)
            {
                if (message.length() > 0)
                {
                    if (toast == null)
                    {
                        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                    }
                    if (toast != null)
                    {
                        toast.setText(message);
                        toast.show();
                    }
                }
            }
        }
    }

    /**
     * Title and type sent with analytics by the base class.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast11051_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    /**
     * Return from the write-settings screen. The result code is not used; canWriteSettings is
     * checked again, and if it now holds, the pending request moves to the storage-permission
     * step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_CODE)
        {
            if (canWriteSettings())
            {
                // Both pending values must still be set; a cancelled dialog has already cleared
                // them.
                if (pendingPermissionType != -1 && pendingItemIndex != -1)
                {
                    requestWritePermissionThenSave(pendingPermissionType, pendingItemIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads the banner again when the base class runs its delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Only expandable playlists react on restart. If the manager reports EXPANDED the playlist is
     * expanded again; if SAVED it is reloaded from the file with a one-day max age; other statuses
     * change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast11051_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the state onCreate reads back, under the same keys. The fetched item is written only
     * when a fetch is in flight, and the scroll only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
		// Presence of this key tells onCreate that a fetch was running, which makes it load the
		// playlist with a zero max age.
		AudioItem item = gettingTrackInfoItem;
		if (item != null)
		{
			outState.putParcelable("GettingTrackInfo", item);
		}
		outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's current scroll is also stored in trackInfoScrollY, so a later
        // onPrepareDialog in this instance uses it.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

    /**
     * Binds the audio and cache services unless already bound or requested, refreshes the cache
     * files when already bound, and registers the four local receivers that onStop unregisters.
     * Each receiver field is null-checked, so a registration is never made twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The default play mode from PodcastPreferences is read on every start into playerMode.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bound with a START action and player type 2, so the service exists before anything
		// plays.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started and then bound, so as a started service it stays alive
		// after onStop unbinds it. BIND_IMPORTANT raises its priority while bound.
		if (!audioCacheBound && !audioCacheRequested)
		{
			audioCacheRequested = true;
			Intent cacheIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound && (audioCacheService != null))
		{
			// Already bound: the two cache files are selected and merged again, as on connection.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast11051_cache.dat");
		}

        // The cache receiver gets status, download, delete, load, cancel and error broadcasts.
        if (audioCacheReceiver == null)
        {
            IntentFilter audioCacheFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }

		// The service receiver gets state, now-playing text, position, track and error broadcasts;
		// AudioServiceReceiver acts on them only while the service holds this playlist.
		if (audioServiceReceiver == null)
		{
			IntentFilter serviceFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}

		// Ringtone results from SetRingtoneService are received while the screen is started.
		if (setRingtoneReceiver == null)
		{
			IntentFilter ringFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
			ringFilter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
			ringFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringFilter);
			}
        }

        // The manager receiver gets load, not-loaded, save, expand and error broadcasts, which
        // install new playlists.
        if (playlistManagerReceiver == null)
        {
            IntentFilter plistFilter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast11051.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plistFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plistFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11051.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plistFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plistFilter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11051.PlaylistManager.broadcast.ERROR");
            plistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, plistFilter);
            }
        }
    }

    /**
     * Saves and releases what onStart set up: the playlist file, the cache task, both bindings,
     * the adapter's cache snapshot, the four receivers, cached views and the spinner. audioService
     * keeps its reference after unbinding; onDestroy clears it.
     */
    @Override
    public void onStop()
    {
        super.onStop();

		// An expandable playlist is saved unless the manager is already saving one.
		if (playlistExpandable && !Podcast11051_PlaylistManager.isSaving(this))
		{
            savePlaylist();
        }

		if (cacheUpdateTask != null)
		{
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

        // Clearing both flags lets the next onStart bind again.
        if (serviceBound)
        {
            unbindService(playlistConnection);
            serviceBound = false;
			serviceBindRequested = false;
        }

        // The snapshot is dropped before the cache service goes away, so rows stop reading it.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheSnapshot(null);
        }

		// The save request is made while audioCacheService is still set, before the unbind below
		// nulls it.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (audioCacheBound)
        {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheRequested = false;
            audioCacheService = null;
        }
        // Each receiver is unregistered and nulled, so onStart registers a fresh one next time.
        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

		// Cached views are dropped; progressUpdater stops on a null seekBar and setTrackTitle
		// looks the title view up again.
		trackTitleView = null;
		seekBar = null;

        // The spinner is hidden, and refreshing is cleared with it.
        hideRefreshProgress();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Asks the shared ParentChecker with this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * Possible parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * A swatch of -1 is ignored, so the previous toolbar colour stays.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchDarkMuted, int swatchVibrant)
    {
        if (swatchDarkMuted != -1)
        {
            toolbarColor = swatchDarkMuted;
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions; both are matched and neither
     * changes anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
			String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
			else if ("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: status changes and loaded cache files refresh the rows,
     * a deleted file of this playlist shows a toast, and an error shows its message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // STATUS_CHANGE refreshes every row, so download states on screen follow the cache.
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null))
                {
					playlist.indexOfUri(fromUri);
				}
            }
			else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action))
            {
                // The toast appears only when the deleted uri belongs to a track of the shown
                // playlist.
                String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null))
                {
					int track = playlist.indexOfUri(fromUri);
					if (track != -1)
					{
                        Toast.makeText(Podcast11051.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action))
			{
                // Only the two cache files this screen selects trigger a new reconciliation and a
                // refresh; other file names are ignored.
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                if ((filename != null) &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast11051_cache.dat")))
                {
					cacheUpdateTask = new CacheUpdateTask();
					if (cacheUpdateTask != null)
					{
						cacheUpdateTask.execute();
					}
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action))
            {
                // An empty or missing message shows nothing.
                String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0))
                {
					Toast.makeText(Podcast11051.this, message, Toast.LENGTH_LONG).show();
				}
            }
        }
    }

	/**
	 * Reacts to player broadcasts, but only while the service holds this playlist, so broadcasts
	 * from other playlists do not touch this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Each broadcast re-checks that the service holds this playlist.
			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
				int playerType = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
                {
					adapter.notifyDataSetChanged();
                }
			}
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar exists only between its lookup and onStop; without it the position
                // is dropped.
                SeekBar sb = seekBar;
                if (sb != null)
                {
                    int progress = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    sb.setProgress(progress);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.formatMillis(progress));
                    }
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action))
            {
            }
			else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action))
			{
				// Player errors replace the track title label, and the text is kept for state
				// saving.
				String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

    /**
     * Installs playlists that the manager delivers. Loaded and expanded lists become the shown
     * playlist with repeat OFF and getPlayOrder's order, are handed to the service and shown. A
     * failed load starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.Podcast11051.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the swap, because it compares with the playlist being replaced:
                // the service counts as on this playlist when it has none or the same one.
                boolean playing = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlayOrder();
                // The manager hands the playlist over through a static getter rather than an
                // intent extra; null leaves the screen unchanged.
                Playlist newPlaylist = Podcast11051_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;
                    // Carries the service's current track and state onto the new object before the
                    // adapter is rebuilt.
                    setCurrentPlaylistFor(playlist);
                    setupAdapter();
                    // A loaded playlist is written back through savePlaylist; the expanded case
                    // below does not save here because expandPlaylist asked the manager to save
                    // after expanding.
                    savePlaylist();
					// When the service was on the old copy it is switched to the new object, so
					// both again share one playlist.
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.Podcast11051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is expanded from resources instead.
                expandPlaylist();
            }
            else if ("com.garvalix.alquranfull.quranmp3.Podcast11051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same install steps as a loaded playlist, without saving, followed by hiding the
                // spinner.
                boolean playing = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlayOrder();
                Playlist newPlaylist = Podcast11051_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;
                    setCurrentPlaylistFor(playlist);
                    setupAdapter();
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when the getter returns no playlist.
                hideRefreshProgress();
            }
            else if ("com.garvalix.alquranfull.quranmp3.Podcast11051.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.garvalix.alquranfull.quranmp3.Podcast11051.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status arrives as an enum constant name.
                String statusId = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
                if (statusId != null)
                {
                    // valueOf throws IllegalArgumentException for a name with no PlaylistStatus
                    // constant; only ERROR_EXPANDING leads to an action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager service to save the shown playlist to Podcast11051_playlist.json.
     */
    private void savePlaylist()
    {
        Intent savePlaylistIntent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11051.PlaylistManager.action.SAVE",
                null, this, Podcast11051_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11051_playlist.json");
        // The intent carries only the file name, so the playlist is published through
        // setCurrentPlaylist before the service starts.
        Podcast11051_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Starts an expansion in the manager service. It publishes an empty playlist with the fixed
     * id, type, modes and episode class, then passes the resource ids of the four track arrays,
     * the file name and SAVE_AFTER_EXPANDING; the spinner shows until the EXPANDED or ERROR
     * broadcast.
     */
    private void expandPlaylist()
    {
        Intent expandPlaylistIntent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11051.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast11051_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast11051/podcast_playlist_19";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11051_Episode";
        // Published before startService, so the manager finds the base playlist when it handles
        // EXPAND.
        Podcast11051_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra(
                "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast11051_track_files);
        expandPlaylistIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast11051_track_titles);
        expandPlaylistIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast11051_track_descriptions);
        expandPlaylistIntent.putExtra(
                "com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast11051_track_types);
        expandPlaylistIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11051_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist.
        expandPlaylistIntent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        showRefreshProgress();
    }

    /**
     * Shows the refresh spinner in the menu item. Without the item the request is kept in
     * refreshing, and onCreateOptionsMenu calls this method again once the item exists.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshing = false;
        }
        else
        {
            refreshing = true;
        }
    }

    /**
     * Removes the spinner if the item exists and always clears the pending request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshing = false;
    }

	/**
	 * Whether the playlist comes from the manager's load and expand path or is built on the spot;
	 * saved and restored with the instance state.
	 */
	private boolean playlistExpandable;

    /**
     * Installs the shown playlist in the list: the adapter is created once, and later calls only
     * swap the playlist and refresh the cache snapshot. It then restores the saved scroll position
     * and consumes a pending auto-play request.
     */
    private void setupAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter gets the current cache service, which may still be null; the cache
        // connection supplies the snapshot later.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast11051));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setCacheSnapshot(audioCacheService);
                }
            }
        }
        // Scroll is restored after every install, so a refresh keeps the user near the same row.
        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            // Auto-play needs both the playlist and the service; when either is missing, the
            // request waits for the service connection.
            if (autoPlayTrack >= 0)
            {
                boolean trackIsPlaylistTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the player is stopped, or paused on another playlist, so it
                // never interrupts this playlist's paused track. Either way the request is
                // consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !trackIsPlaylistTrack))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
                boolean trackIsPlaylistTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !trackIsPlaylistTrack))
                {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Scrolls the list to the first row saved by savePlaybackState in this activity's private
     * preferences.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int firstVisible = 0;
            // Nothing saved gives row 0, the top of the list.
            firstVisible = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * Negative indices are ignored. The episode screen opens after the interstitial, through
     * EpisodeLauncher.
     */
    @Override
    public void onItemClick(int trackIndex)
    {
        if (trackIndex < 0)
        {
            return;
        }
        Intent intent = new Intent(this, Podcast11051_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        // Publishes the shown playlist for the episode screen before the interstitial runs.
        Podcast11051_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.runAfterInterstitial(this, new EpisodeLauncher(this, intent));
    }

    /**
     * Pending auto-play request from the launching intent; -1 means none. Both fields are cleared
     * once consumed.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * Returns the base class's object unchanged; it only marks the configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * List position and playback state are written whenever the screen pauses.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Stores the first fully visible row under "listIndex" and, with a playlist, its playback
     * state name under "playerState" and current index under "currentTrack", in this activity's
     * private preferences.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, as for an empty list, is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        // The state is stored as the enum constant's name.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the long-press menu for one track. Each entry's group id is the action that
     * onContextItemSelected switches on, and its item id is the position. Cache-dependent entries
     * appear only while the cache service is bound; info and share follow for any valid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        AudioItem item;
		final Playlist usePlaylist = playlist;
		// An invalid position or a missing playlist adds nothing, so the base menu stays empty.
		if ((usePlaylist != null) && usePlaylist.isValidIndex(position))
        {
            item = usePlaylist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
			final AudioCacheService cacheService = audioCacheService;
			// The first branch covers remote tracks that are not local and not cached; every other
			// track, including a null item, goes to the second.
			if (cacheService != null)
			{
				if ((item != null) && item.isRemote() && !item.isLocal() && !cacheService.isCached(item.uri))
				{
					if (downloadMenuEnabled)
					{
						// Download entries appear only when the track is not queued, downloading,
						// downloaded or playing; download-and-play also needs it not to be
						// streaming.
						CacheItem.CacheState status = cacheService.getStatus(item.uri);
						if ((status != CacheItem.CacheState.QUEUED) &&
								(status != CacheItem.CacheState.DOWNLOADING) &&
								(status != CacheItem.CacheState.DOWNLOADED) &&
								(status != CacheItem.CacheState.PLAYING))
						{
							if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					// Cancel is offered only during an active download.
					if (cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
					{
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					// Example: a remote track in state NONE that is not current gets
					// download-and-play, download and stream, then info and share, and rewind only
					// when its stored progress is above 0.
					CacheItem.CacheState streamStatus = cacheService.getStatus(item.uri);
					if ((streamStatus != CacheItem.CacheState.STREAMING) &&
							(streamStatus != CacheItem.CacheState.DOWNLOADING) &&
							(streamStatus != CacheItem.CacheState.DOWNLOADED) &&
							(streamStatus != CacheItem.CacheState.PLAYING))
					{
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					// The current-track test is the same one the pause and stop handlers check
					// before acting.
					boolean isPlaylistTrack = ((audioService != null) &&
                            usePlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            usePlaylist.isCurrentIndex(position));
                    if (isPlaylistTrack && audioService.isPlaying())
					{
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					// Stop needs the track playing or paused; rewind also needs a position past 0.
					// For other tracks, rewind depends on stored cache progress.
					if (isPlaylistTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0))
						{
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(item.uri) > 0)
					{
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
				}
				else
				{
					// For local or cached tracks the shown playlist's own playback state decides
					// the entries, not a query to the service.
					boolean isPlaylistTrack = ((audioService != null) && usePlaylist.isSamePlaylist(audioService.getPlaylist()) && usePlaylist.isCurrentIndex(position));
					AudioService.PlaybackState playbackState = usePlaylist.playbackState;
					// Play is offered unless this row is the current track and already Playing.
					if (!isPlaylistTrack || (playbackState != AudioService.PlaybackState.Playing))
					{
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isPlaylistTrack)
					{
						// Pause also covers Preparing, so a track still loading can be paused.
						if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing))
						{
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0))
						{
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else
					{
                        if (cacheService.getProgress(item.uri) > 0)
                        {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
					// Delete appears only for tracks that have a cached file.
					if ((item != null) && cacheService.isCached(item.uri))
					{
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
            // Info and share are added for every valid position, share only when enabled.
            menu.add(6, position, 0, R.string.track_info);
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

	/**
	 * Reconciles cache entries with the player off the UI thread. Pinned entries lose their pin
	 * when storage or the file is gone, and unpinned DOWNLOADED entries become pinned when the
	 * file exists or reset to NONE when not. With the service present, QUEUED entries are re-sent,
	 * stale PLAYING or STREAMING entries become STOPPED and the current track's state follows the
	 * player. Rows are refreshed only when something changed and the task was not cancelled.
	 */
	final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheUpdateTask()
        {
        }

		@Override
		protected final Boolean doInBackground(Void... args)
		{
			boolean changed = false;
			// The playlist is read once as well, so a swap by PlaylistManagerReceiver during the
			// pass leaves the whole pass on one list.
			Playlist usePlaylist = playlist;
			// Read once, since onStop clears the field while this pass may still be running.
			AudioCacheService audioCacheService = Podcast11051.this.audioCacheService;
			if ((usePlaylist != null) && (audioCacheService != null))
			{
				// Both flags come from StorageUtils.isStorageAvailable().
				boolean externalStorageAvailable = StorageUtils.isStorageAvailable();
				boolean canQueueDownloads = StorageUtils.isStorageAvailable();
                // The player-state rules below need the service; without it only the pin rules
                // run.
                if (audioService != null)
                {
					boolean isPlaylistTrack = usePlaylist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentAudioItem = (isPlaylistTrack? audioService.getCurrentItem() : AudioItem.empty());
					String trackUrl;
					boolean isCurrentPlaylistTrack;
					CacheItem cacheItem;
					CacheItem.CacheState status;
					int size = usePlaylist.size();
					// isCancelled is checked before each track, so onStop's cancel ends the pass
					// between tracks.
					for (int i = 0; (i < size) && !isCancelled(); i++)
					{
						AudioItem item = usePlaylist.getItem(i);
						if (item != null)
						{
							trackUrl = item.uri;
							isCurrentPlaylistTrack = (isPlaylistTrack && (item.isSameAs(currentAudioItem)));
							// Tracks with no cache entry skip the pin and queue rules but still
							// reach the current-track rule below.
							if (audioCacheService.containsItem(trackUrl))
							{
								cacheItem = audioCacheService.getItem(trackUrl);
								// A pinned entry stays pinned only while storage is available and
								// the file named by the entry exists.
								if (cacheItem.pinned)
								{
									if (!(externalStorageAvailable && isPlayingDownloadedFile(Podcast11051.this, cacheItem.fileName)))
									{
										audioCacheService.setPinned(trackUrl, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An unpinned DOWNLOADED entry always counts as a change: it
									// is either pinned or reset to NONE.
									if (externalStorageAvailable && isPlayingDownloadedFile(Podcast11051.this, cacheItem.fileName))
									{
										audioCacheService.setPinned(trackUrl, true);
									}
									else
									{
										audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								status = cacheItem.state;
								// QUEUED entries are re-sent for download only when
								// StorageUtils.isStorageAvailable() allows it, and never for local tracks
								// or live streams.
								if (canQueueDownloads && (status == CacheItem.CacheState.QUEUED))
								{
									if (item.isRemote())
									{
										if (!item.type.isLiveStream())
										{
											audioCacheService.downloadFile(item.uri, false);
										}
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
								{
									// A PLAYING or STREAMING mark on any track other than the
									// service's current one is left over, and becomes STOPPED.
									if (!isPlaylistTrack || !isCurrentPlaylistTrack)
									{
										audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's entry is set to STREAMING, PLAYING or PAUSED
							// from the service's state; a stopped player changes nothing here.
							if (isPlaylistTrack && (isCurrentPlaylistTrack))
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
									}
									else
									{
										audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the service only the pin rules run, since no track can be current.
					int size = usePlaylist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++)
                    {
                        AudioItem item = usePlaylist.getItem(i);
                        if (item != null)
                        {
                            String trackUrl = item.uri;
                            if (audioCacheService.containsItem(trackUrl))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(trackUrl);
                                if (cacheItem.pinned)
                                {
                                    if (!(externalStorageAvailable && isPlayingDownloadedFile(Podcast11051.this, cacheItem.fileName)))
                                    {
                                        audioCacheService.setPinned(trackUrl, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (externalStorageAvailable && isPlayingDownloadedFile(Podcast11051.this, cacheItem.fileName))
                                    {
                                        audioCacheService.setPinned(trackUrl, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
			}
			else if (playlist != null)
			{
				AudioCacheService cacheService = audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean changedObj)
		{
			// A cancelled task or an unchanged cache skips the refresh, so rows are redrawn only
			// after real state changes.
			boolean changed = changedObj.booleanValue();
			if (isCancelled() || !changed)
			{
				return;
			}
			if (recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
