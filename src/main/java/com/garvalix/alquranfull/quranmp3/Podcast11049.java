/*
 * Shows one podcast playlist in a RecyclerView and drives its playback through a bound
 * AudioService and its downloads through a bound AudioCacheService. onStart binds both services
 * and registers local receivers for cache, player, ringtone and playlist-manager broadcasts.
 * onStop saves the playlist, cancels the cache pass, unbinds both services and unregisters the
 * receivers. The playlist is either built at once from resource arrays or loaded or expanded by
 * Podcast11049_PlaylistManager, whose broadcasts swap a new playlist in, sync it with the player
 * and redraw the list. Context-menu entries carry the track index as their item id and the action
 * as their group id, and onContextItemSelected dispatches on these.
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
import android.support.v7.app.AlertDialog;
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
 * Passes itself to the PlaylistAdapter, as created in refreshList, both as context and as every
 * listener, so row taps, context menus and transport-button clicks all arrive at the methods
 * below.
 */
public class Podcast11049
		extends
			AndromoActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener
{
	/**
	 * serviceBinding is set before bindService is called, so onStart does not issue a second bind
	 * while the first is still pending. onStop resets both audio flags, and the cache pair below
	 * follows the same rule.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private boolean cacheBinding;

	/**
	 * Every receiver of this activity goes through this local manager: registered in onStart,
	 * unregistered in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private CacheUpdateTask cacheUpdateTask;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * True when the resource arrays describe tracks that the playlist manager must expand. It
	 * decides whether onStop saves the playlist and whether onRestart reloads it, and it is kept
	 * across recreation in the saved state.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * -1 marks the colour as not yet read. onCreate fills it from the theme, and the share
	 * fallbacks pass it to AppUtils.getAppName.
	 */
	int defaultColor = -1;

	/**
	 * Static, so it holds for every instance. It gates the download entries offered in
	 * onCreateItemContextMenu.
	 */
	private static boolean downloadsEnabled = true;
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

	private String statusText;

	private Playlist playlist;
	private CacheSnapshot cacheSource;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private MenuItem refreshMenuItem;

	/**
	 * The pending ringtone request, where type 1 is ringtone, 2 notification and 3 alarm, together
	 * with its track; -1 means none. Both values outlive the trip to the permission prompt or the
	 * system settings screen and are cleared once the request is handled or refused.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast shared by setRepeatMode and the shuffle button, so each new message replaces
	 * the text of the same toast.
	 */
	private Toast toast = null;
	private int playerFlags = -536870913;
	private int playerFlagsMask = -536870913;

	/**
	 * shareAllowed gates the share entry of the context menu; the ringtone, notification and alarm
	 * flags gate menu groups 1 to 3 in onContextItemSelected; shareVisible keeps the share action
	 * in the options menu.
	 */
	private boolean shareAllowed = true;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareVisible = true;
	private int toolbarSwatch;

	/**
	 * refreshNeeded keeps the refresh item in the options menu. refreshAnimationPending records an
	 * animation requested before that item existed. Both are kept in the saved state.
	 */
	private boolean refreshNeeded;
	private boolean refreshAnimationPending;

	private boolean blinkOn = false;
	private BlinkTimer blinkRunnable = new BlinkTimer(
			new Runnable()
			{
				@Override
				public void run()
				{
					// The toggle runs only once the time label exists, so blinkOn stays in step
					// with what is actually shown.
					if (currentTimeView != null)
					{
						currentTimeView.setVisibility(blinkOn ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
						blinkOn = !blinkOn;
					}
				}
			});

	// Keeps the seek bar and the time label in step with the player while it plays
	private Runnable updatePositionRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getPosition();
				// -1 from the player means it has no position, so the label shows 0:00 instead of
				// a formatted time.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				// It reposts itself once a second only while playing; after a pause or stop the
				// chain ends, and something else must post it again.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(Podcast11049.this.updatePositionRunnable, 1000L);
				}
			}
		}
	};

	boolean showingTrackInfo;

	/**
	 * Created with the activity, so it posts to the thread that built it. showTrackInfoDialog and
	 * onPrepareDialog use it to queue dialog changes.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Rotation of the default display at creation, recorded in onCreate; -1 until then.
	 */
	private int initialRotation = -1;

	/**
	 * autoPlayTrack comes from the launching intent's AutoPlayTrack extra and is used once, by the
	 * service connection or by refreshList, whichever finds both the playlist and the player
	 * present; -1 means no request. autoPlayFirst asks for track 0 instead and is used the same
	 * way.
	 */
	private boolean autoPlayFirst;
	private boolean configChanging;
	private int autoPlayTrack = -1;

	/**
	 * Wraps buildPlayIntent in a service PendingIntent. With flags 0 Android reuses an existing
	 * PendingIntent that has the same request code and an equal intent, keeping its old extras, so
	 * callers pass a fresh code from RequestCodes.next() to keep each track's extras separate.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
	}

	/**
	 * Builds a PLAY intent for AudioService that carries the track index, player type 2, the
	 * playlist id when there is a playlist, the manager prefix and the title when it is non-empty.
	 * It also carries a PendingIntent that starts the playlist manager's load of
	 * Podcast11049_playlist.json.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
	{
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast11049_PlaylistManager.getPrefix());
		if (title != null && !title.isEmpty())
		{
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", title);
		}
		Intent loadIntent = Podcast11049_PlaylistManager.createLoadIntent(context, "Podcast11049_playlist.json");
		intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	/**
	 * Builds the share text in the form "title (album, artist, date) uri" and wraps it in the
	 * listening_to string. The parenthesis holds only the parts present, separated by commas, and
	 * the date goes through DateParser and an abbreviated DateUtils date. For example, title "Ep
	 * 1", artist "Sam", no album, no date and uri "u" give "Ep 1 (Sam) u". An item without a title
	 * uses its uri alone, and a null item, or one with neither title nor uri, fills the string
	 * with "".
	 */
	private String describeTrack(AudioItem item)
	{
		String gettingTrackInfo = "";
		if (item != null)
		{
			String title = item.title;
			String targetTitle = title;
			if (targetTitle != null && targetTitle.length() > 0)
			{
				String album = item.album;
				boolean hasAlbum = (album != null && album.length() > 0);
				String artist = item.artist;
				boolean hasArtist = (artist != null && artist.length() > 0);
				String dateString = item.date;
				boolean hasDate = (dateString != null && dateString.length() > 0);
				if (hasAlbum || hasArtist || hasDate)
				{
					targetTitle += " (";
					if (hasAlbum)
					{
						targetTitle += album;
						if (hasArtist)
						{
							targetTitle += ", " + artist;
						}
						if (hasDate)
						{
							Date date = DateParser.parse(dateString);
							targetTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasArtist)
					{
						targetTitle += artist;
						if (hasDate)
						{
							Date date = DateParser.parse(dateString);
							targetTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasDate)
					{
						Date date = DateParser.parse(dateString);
						targetTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					targetTitle += ")";
				}
				if (targetTitle.length() > 0)
				{
					targetTitle += " ";
				}
				targetTitle += item.uri;
				gettingTrackInfo = targetTitle;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					gettingTrackInfo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, gettingTrackInfo);
	}

	/**
	 * Records the request first, so the dialog buttons and onRequestPermissionsResult can read it.
	 * Without WRITE_EXTERNAL_STORAGE it either shows the rationale dialog or asks for the
	 * permission at once; with the permission it starts the ringtone job immediately and clears
	 * the pending state.
	 */
	private void setRingtoneOrRequestPermission(int type, int trackIndex)
	{
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// OK asks for the permission using the stored type as its request code; Cancel, or
				// dismissing the dialog, drops the pending request.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int button)
					{
						switch (button)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast11049.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});

				return;
			}
			// The request code is the type, 1 to 3, so the switch in onRequestPermissionsResult
			// can choose the ringtone type from it.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		}
		else
		{
			switch (type)
			{
				case 1:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist JSON with an age limit in milliseconds.
	 * Callers pass 0 or one day (24*60*60*1000 = 86,400,000). The answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter falls back to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager.action.LOAD", null, this, Podcast11049_PlaylistManager.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11049_playlist.json");
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Applies the mode to the player and the local playlist, and stores its enum name under
	 * REPEAT_MODE in the SoundBoardActivity preferences with a synchronous commit. A toast appears
	 * only for a non-empty message; the options-menu items pass null, so they change the mode
	 * silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity", 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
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

	/**
	 * Staging area for track-info dialog 2: showTrackInfoDialog fills these fields,
	 * onPrepareDialog copies them into the view, and onSaveInstanceState stores them so the dialog
	 * can be rebuilt after recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml treats a uri equal to this as already tried. It is volatile, so a write made on
	 * another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Clears the running lookup and then posts the UI work to mainHandler. That work closes
	 * progress dialog 3 and builds the title: the item title, a blank line and the stream's song
	 * title when there is one. A non-empty result also yields a status block of online state,
	 * listeners, peak, maximum and bitrate, which ends up in trackInfoShoutcast, while
	 * trackInfoDescription is finally set to the item's own description. Artist, album and year
	 * are cleared and dialog 2 opens scrolled to the top.
	 */
	void showTrackInfoDialog(final AudioItem item, final DownloadResult result)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String NL = System.getProperty("line.separator");

					// Compared by reference, so only the instance returned by
					// DownloadResult.empty() counts as having no data.
					if (result != null && result != DownloadResult.empty())
					{
						trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + NL + NL + result.getSongTitle() : item.title;
						trackInfoDescription = (
								getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + NL +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + NL +
								getString(R.string.metadata_max_listeners, result.maxListeners) + NL +
								getString(R.string.metadata_bitrate, result.bitrate));
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoDescription = "";
					}
					trackInfoShoutcast = trackInfoDescription;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by the button constant.
	 * The cancel listener covers back presses and taps outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Resolves a cache file name through the cache service's getFilePath and checks that the file
	 * exists. It returns false while the cache is unbound or the name is empty, and it reads the
	 * field once, so a concurrent onStop cannot null it midway.
	 */
	private boolean isCachedFilePresent(String path)
	{
		AudioCacheService cache = audioCacheService;
		return cache != null && path != null && path.length() > 0 && new File(cache.getFilePath(path)).exists();
	}

	/**
	 * A null uri counts as not new, so a live stream without a uri skips the metadata download and
	 * shows the empty info instead.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * From Android 6.0, WRITE_SETTINGS is granted only by the user in the system settings screen.
	 * OK opens that screen for this package with request code 50, and onActivityResult resumes
	 * from the stored type and track.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int button)
				{
					switch (button)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							settingsIntent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
							startActivityForResult(settingsIntent, 50);
							break;
						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			});
	}

	// Hands the freshly loaded playlist to the audio service, keeping the track it is playing selected
	private void syncPlaylistWithService(Playlist updated)
	{
		// Nothing is sent when the player has no playlist to compare with, beyond installing the
		// update. If the player holds a different playlist, the method returns and leaves it
		// alone. Otherwise, when the player's index no longer points at the item it is playing,
		// that item is looked up in the update, first by identity and then by uri; for example, a
		// playing uri that moved from index 3 to index 5 selects 5. The player's playback state is
		// copied across before the update is installed.
		if (audioService != null && updated != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.prepareComparison();
				if (!current.isIdenticalTo(playlist))
				{
					if (!current.isSamePlaylist(updated))
					{
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null)
						{
							index = updated.indexOf(nowPlaying);
							if (index == -1)
							{
								index = updated.indexOfUri(nowPlaying.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (updated.isValidIndex(index))
					{
						updated.setCurrentIndex(index);
					}
				}
				updated.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(updated);
			audioService.playerType = 2;
		}
	}

	/**
	 * Keeps the text for onSaveInstanceState and looks the title view up lazily, since playTrack
	 * and onStop null the cached reference.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * The service comes from the ServiceBinder's serviceRef. If the player already holds a
	 * non-empty copy of the same playlist, that instance is adopted, so activity and player share
	 * one object, and the adapter gets it. A non-empty different playlist is left alone, and an
	 * empty one is replaced with ours. A pending autoplay then runs, with a specific track taking
	 * precedence over track 0, and the menu is rebuilt so onPrepareOptionsMenu rechecks
	 * goto_current_track.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder binder)
			{
				audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				serviceBound = true;
				// With no playlist yet, the autoplay request stays pending, and refreshList
				// handles it once the playlist arrives.
				if (playlist != null && audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						if (playlist.isSamePlaylist(servicePlaylist))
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
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
					}
					startCacheUpdate();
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
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName)
			{
				// Only the flag is cleared; audioService keeps its last value.
				serviceBound = false;
			}
	};

	/**
	 * Selects the index, takes the item from the adapter and acts only when both that item and the
	 * player are present, so before the service connects this call has no effect. It installs the
	 * playlist, enables caching and sends a play intent, adding SEEK_TO when the cache holds a
	 * saved position of 0 or more for the uri. It binds if no binding exists.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", index);
			if (audioCacheService != null)
			{
				String uri = item.uri;
				int seekTo = audioCacheService.getProgress(uri);
				if (seekTo >= 0)
				{
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);
			// Forces setStatusText to look the title view up again.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Selects the shared cache file audio_cache.dat first and only then merges this screen's own
	 * Podcast11049_cache.dat into it. Caching is enabled on the player only when it holds this
	 * playlist. The adapter gets the cache as its snapshot, and a cache pass starts.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder binder)
			{
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				cacheBound = true;

				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast11049_cache.dat");

				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						audioService.setCacheEnabled(true);
					}
				}

				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setCacheSnapshot(audioCacheService);
				}

				startCacheUpdate();
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName)
			{
				cacheBound = false;
				// The adapter loses its snapshot so rows stop reading a lost service;
				// audioCacheService itself is left as it was.
				cacheSource = null;
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setCacheSnapshot(null);
				}
			}
	};

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and, for TYPE_RINGTONE only, that the device has telephony. Each
	 * failure shows its own toast. On success the item, the playlist folder and the type go to
	 * SetRingtoneService.
	 */
	private void startSetRingtone(int index, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(intent);
						}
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any type other than the three RingtoneManager constants throws IllegalArgumentException;
	 * every caller here passes one of those three.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resourceId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resourceId);
	}

	/**
	 * Builds "Podcast" + "_event" and lowercases it, giving "podcast_event".
	 */
	private static String getAnalyticsEventName()
	{
		StringBuilder result = new StringBuilder();
		result.append("Podcast");
		result.append("_event");
		return result.toString().toLowerCase();
	}

	/**
	 * Publishes an empty template (fixed id, manual type, repeat OFF, the episode class) as the
	 * manager's current playlist, then sends EXPAND with the four track resource arrays and asks
	 * for a save afterwards. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast,
	 * whose handlers end the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast11049_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast11049/podcast_playlist_17";
		expander.type = Playlist.PlaylistType.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11049_Episode";
		Podcast11049_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11049_track_files);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11049_track_titles);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11049_track_descriptions);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11049_track_types);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11049_playlist.json");
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}


	/**
	 * The first call creates the adapter; later calls swap the playlist in, and the cache when it
	 * is bound. The saved scroll row is restored, and then a pending autoplay runs only if the
	 * player is stopped, or paused on a different playlist, so a track of this list that is
	 * already running is not restarted. autoPlayTrack is cleared even when nothing plays, and
	 * nothing is cleared while the player is not yet connected.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast11049);
			recyclerView.setAdapter(adapter);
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

		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Every playlist built or adopted in this file takes its shuffle mode from here, as does the
	 * shuffle button when there is no playlist.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}
	/**
	 * getPreferences is private to this activity, so the listIndex key cannot collide with other
	 * screens; a missing key scrolls to row 0.
	 */
	private void restoreScrollPosition()
	{
		int listIndex = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
	 * stored as 0. The playback state name and the selected track are stored alongside.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Gates prev, next and shuffle, and filters AudioServiceReceiver, so controls reach the player
	 * only when it holds this playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below Android 6.0, WRITE_SETTINGS is granted at install, so the check passes outright.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(Podcast11049.this);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as not
	 * having it.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}


	// Without a refresh item yet, the animation starts once the options menu is created
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshAnimationPending = false;
		}
		else
		{
			refreshAnimationPending = true;
		}
	}

	/**
	 * Clears the pending flag even when no menu item exists, so a later onCreateOptionsMenu does
	 * not start the animation again.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshAnimationPending = false;
	}

	/**
	 * Publishes the current playlist to the manager before starting SAVE; PLAYLIST_SAVED is
	 * received but not acted on.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager.action.SAVE", null, Podcast11049.this, Podcast11049_PlaylistManager.class);
		intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast11049_playlist.json");
		Podcast11049_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative indices are ignored. FLAG_ACTIVITY_CLEAR_TOP closes activities stacked above an
	 * existing episode screen instead of adding another one, and the launch is deferred until
	 * AdLoader.runAfterInterstitial runs the launcher.
	 */
	@Override
	public void onItemClick(int index)
	{
		if (index < 0)
		{
			return;
		}

		Intent intent = new Intent(Podcast11049.this, Podcast11049_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast11049_PlaylistManager.setCurrentPlaylist(playlist);
		EpisodeLauncher launcher = new EpisodeLauncher(Podcast11049.this, intent);
		AdLoader.runAfterInterstitial(Podcast11049.this, launcher);
	}


	/**
	 * Group ids select the action: 11 download and play, 12 download, 13 cancel, 14 stream, 15
	 * play, 16 pause, 17 stop, 18 rewind, 19 delete, 6 track info and 4 share. Without a bound
	 * cache only track info and share are offered. Remote, uncached items take the first branch;
	 * local or cached items take the second.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
		AudioItem item = playlist.getItem(trackIndex);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (audioCacheService != null)
		{
			if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isCached(item.uri))
			{
				if (downloadsEnabled)
				{
					String itemUri = item.uri;
					boolean show_download = false;
					if (audioCacheService != null)
					{
						CacheItem.CacheState cacheState = audioCacheService.getStatus(itemUri);
						// Download is offered only when the item is not queued, downloading,
						// downloaded or playing; download-and-play is also hidden while the item
						// streams.
						show_download = cacheState != CacheItem.CacheState.QUEUED &&
								cacheState != CacheItem.CacheState.DOWNLOADING &&
								cacheState != CacheItem.CacheState.DOWNLOADED &&
								cacheState != CacheItem.CacheState.PLAYING;
					}
					if (show_download)
					{
						String uri = item.uri;
						CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
						if (cacheState != CacheItem.CacheState.STREAMING)
						{
							menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
					}
				}
				String uri = item.uri;
				boolean show_cancel_download = audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
				if (show_cancel_download)
				{
					menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}

				boolean show_stream = false;
				if (audioCacheService != null)
				{
					CacheItem.CacheState cacheState = audioCacheService.getStatus(item.uri);
					show_stream = cacheState != CacheItem.CacheState.STREAMING &&
							cacheState != CacheItem.CacheState.DOWNLOADING &&
							cacheState != CacheItem.CacheState.DOWNLOADED &&
							cacheState != CacheItem.CacheState.PLAYING;
				}
				if (show_stream)
				{
					menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
				}

				// This branch reads the live player state for pause, stop and rewind, while the
				// local branch below reads playlist.playbackState.
				boolean isCurrent = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean trackSelected = (isCurrent && playlist.isCurrentIndex(trackIndex));
				if (trackSelected && audioService.isPlaying())
				{
					menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
				}
				if (trackSelected && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0)
					{
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(item.uri) > 0)
				{
					menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				boolean isCurrent = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean trackSelected = (isCurrent && playlist.isCurrentIndex(trackIndex));
				// Play is offered unless this exact track is selected and playing; stop is offered
				// for any state other than Stopped.
				AudioService.PlaybackState state = playlist.playbackState;
				if (!trackSelected || state != AudioService.PlaybackState.Playing)
				{
					menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
				}
				if (trackSelected)
				{
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
					{
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped)
					{
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0)
					{
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(item.uri) > 0)
				{
					menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}

				if (item != null && audioCacheService.isCached(item.uri))
				{
					menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		menu.add(6, trackIndex, 0, R.string.track_info);
		if (shareAllowed)
		{
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
		}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast11049_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Parent activity class names come from the activity_000_classes string array.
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
	 * Asks the shared static checker whether a parent is reachable under the "material" tag.
	 */
	@Override
	protected boolean isParentReachable()
	{
		String tag = "material";
		return parentReachability.isReachable(this, tag);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Code 50 is the return from the write-settings screen. The ringtone flow resumes only if
	 * permission now exists and both pending values are set; otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionTrackIndex != -1)
				{
					setRingtoneOrRequestPermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play sends the selected index, or 0 without a playlist; play, pause and stop do nothing
	 * while the player is unbound. Prev and next go to the player when it holds this playlist;
	 * otherwise they only move the local selection and redraw the rows, or show a toast when there
	 * is no playlist.
	 */
	@Override
	public void onClick(View button)
	{
		if (button == null)
		{
			return;
		}
		else
		{
			int id = button.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast11049");
					return;
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return;
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return;
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL switches to SEQUENTIAL; SEQUENTIAL switches to
				// SHUFFLE. The player's playlist object is updated too when it holds this list.
				Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getShuffleMode();
				String shuffle;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					shuffle = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					shuffle = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null)
				{
					playlist.shuffleMode = shuffleMode;
				}
				if (isPlayingThisPlaylist())
				{
					audioService.getPlaylist().shuffleMode = shuffleMode;
				}
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				toast.setText(shuffle);
				toast.show();
				return;
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				{
					switch (repeatMode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							return;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
					}
				}
				return;
			}
		}
	}


	/**
	 * Carries out the action chosen in the context menu; it returns true for every handled group
	 * and passes unknown groups to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids hold the track index set in onCreateItemContextMenu; -1 means the item did not come
		// from that menu.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId)
		{
			case 4:
				if (shareAllowed)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null)
						{
							String text = describeTrack(trackItem);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			// Download only. With the cache bound the call goes straight to it; otherwise a
			// DOWNLOAD intent starts the cache service, so the action works before binding
			// completes.
			case 12:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream())
					{
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							audioCacheService.downloadFile(trackItem.uri, false);
						}
					}
				}
				break;
			// Download and play: a play PendingIntent with a fresh request code is handed to the
			// cache service with autoplay set, directly or through a DOWNLOAD intent when the
			// cache is not bound yet.
			case 11:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						PendingIntent pending = createPlayPendingIntent(Podcast11049.this, playlist, trackIndex, trackItem.title, requestCode);
						if (pending != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(trackItem.uri, false, true, pending);
							}
							else
							{
								Intent downloadIntent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", pending);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Podcast", "Play", "Podcast11049");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					String uri;
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null)
					{
						uri = trackItem.uri;
						audioCacheService.cancelDownload(uri);
					}
				}
				break;
			// Stream and play both go through playTrack; nothing here tells the two apart.
			case 15:
			case 14:
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Play", "Podcast11049");
				break;
			// Pause and stop act only on the selected track of the playlist the player holds.
			case 16:
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// For the track loaded in the player this seeks to 0 and clears its saved position;
			// for any other track it only clears the saved position. Either way the rows are
			// redrawn.
			case 18:
				boolean needsRefreshed = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							String uri = playlist.getUri(trackIndex);
							audioCacheService.setProgress(uri, 0);
						}
						needsRefreshed = true;
					}
					else if (audioCacheService != null)
					{
						String uri = playlist.getUri(trackIndex);
						audioCacheService.setProgress(uri, 0);
						needsRefreshed = true;
					}
					if (needsRefreshed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					}
				break;
			// Deletes the cached copy, through a DELETE intent when the cache is not bound.
			case 19:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null)
					{
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
						else
						{
							audioCacheService.deleteCachedFile(trackItem.uri);
						}
					}
				}
				break;
			// Ringtone, notification and alarm go through the write-settings grant first and the
			// storage permission second, passing the type 1, 2 or 3 along.
			case 1:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneOrRequestPermission(1, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneOrRequestPermission(2, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneOrRequestPermission(3, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			// Stores the item and opens progress dialog 3; onPrepareDialog then starts the lookup.
			case 6:
			{
				AudioItem trackItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (trackItem != null)
				{
					trackInfoItem = trackItem;
					showDialog(3);
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}


	/**
	 * Restores the track-info state; a lookup that was running counts as needing fresh data. If
	 * the manager is not busy, an expandable playlist starts a load, and any other playlist is
	 * built at once from the resource arrays and shown. If the manager is busy, only the
	 * refresh-item state is recomputed on a fresh start, and the animation resumes when an
	 * expansion is running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast11049_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1)
		{
			defaultColor = AppUtils.getThemeColor(this);
		}

		boolean autoRefresh = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				autoRefresh = true;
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
				setStatusText(statusText);
			}
			refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		if (!Podcast11049_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(Podcast11049.this, R.array.Podcast11049_track_types, R.array.Podcast11049_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;

				// A maxAge of 0 applies when the info dialog was showing or a lookup was pending;
				// otherwise it is one day, 24*60*60*1000 = 86,400,000 ms.
				long maxAge = showingTrackInfo || autoRefresh ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast11049/podcast_playlist_17";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Podcast11049_track_files, R.array.Podcast11049_track_titles, R.array.Podcast11049_track_descriptions, R.array.Podcast11049_track_types);
				loaded.type = Playlist.PlaylistType.MANUAL;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast11049_Episode";
				playlist = loaded.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11049_track_types, R.array.Podcast11049_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Podcast11049_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(Podcast11049.this, contentAdLayout);

		// Records the display rotation at creation in initialRotation.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			initialRotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 inflates the track-info view and keeps it in trackInfoView for onPrepareDialog; OK
	 * or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
	 * aborts the running lookup and removes the dialog, so the next showDialog(3) builds a new
	 * one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int button)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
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
	 * Share is forced onto the toolbar with its icon when visible. The refresh item is kept only
	 * when refreshNeeded, and an animation requested before the menu existed is started now that
	 * the item can show it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimationPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Loads the banner again into the same content layout.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(Podcast11049.this, contentAdLayout);
	}

	/**
	 * Cancels a running metadata lookup so it cannot report to a destroyed activity, and drops the
	 * player reference.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * needsRefreshed marks the item as handled here; the shuffle items leave it false, so they
	 * also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean needsRefreshed = false;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			{
				// Opens the episode screen only when this playlist is in the player and has a
				// selection; otherwise a toast explains there is no current track.
				boolean isCurrent = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist != null ? playlist.getCurrentIndex() : -1;
				if (isCurrent && index != -1)
				{
					Intent intent = new Intent(Podcast11049.this, Podcast11049_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", index);
					Podcast11049_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				}
				else
				{
					Toast.makeText(Podcast11049.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				needsRefreshed = true;
			}
			break;
		case R.id.refresh:
			{
				// The scroll row is saved before expanding, so refreshList can restore it once the
				// new playlist arrives.
				saveScrollPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast11049");
				needsRefreshed = true;
			}
			break;
		case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				needsRefreshed = true;
			}
			break;
		case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null)
				{
					playlist.shuffleMode = shuffleMode;
				}
				if (isPlayingThisPlaylist())
				{
					audioService.getPlaylist().shuffleMode = shuffleMode;
				}
			}
			break;
		case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null)
				{
					playlist.shuffleMode = shuffleMode;
				}
				if (isPlayingThisPlaylist())
				{
					audioService.getPlaylist().shuffleMode = shuffleMode;
				}
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				needsRefreshed = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				needsRefreshed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				needsRefreshed = true;
			}
			break;
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			needsRefreshed = true;
			break;
		case R.id.share:
			{
				String text = "";
				// With an active player this uses its now-playing text, unless that equals the
				// no_track placeholder, and appends the current item's uri. Otherwise it describes
				// the selected item, and it falls back to the app name when both give nothing.
				if (audioService != null && audioService.isActive())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null)
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += trackItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = describeTrack(playlist.getCurrentItem());
				}
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				needsRefreshed = true;
			}
			break;
		}
		return needsRefreshed || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll row and playback state each time the screen leaves the foreground, and
	 * resets configChanging.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveScrollPosition();

		configChanging = false;
	}

	/**
	 * Dialog 2 fills five sections: title, artist, album, year, stream status and description.
	 * Each section's heading, line and text are hidden with GONE when its value is empty, and an
	 * empty title falls back to track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null)
					{
						text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(android.view.View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(android.view.View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(android.view.View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(android.view.View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(android.view.View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(android.view.View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(android.view.View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(android.view.View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(android.view.View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(android.view.View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(android.view.View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(android.view.View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(android.view.View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(android.view.View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(android.view.View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(android.view.View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(android.view.View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(android.view.View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(android.view.View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(android.view.View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(android.view.View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(android.view.View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(android.view.View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(android.view.View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(android.view.View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(android.view.View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(android.view.View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted, so the saved scroll offset is applied after the new
								// description has been laid out.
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
							headingView.setVisibility(android.view.View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(android.view.View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(android.view.View.GONE);
						}
					}
				}
				break;
			// Chooses the lookup by item type. A live stream downloads stream metadata unless its
			// uri is null or equals lastBadHtml, in which case empty info is shown at once. An
			// asset is read through a file descriptor under the playlist folder; for example,
			// folder "audio" and uri "a.mp3" open "audio/a.mp3". Any other item runs
			// StreamInfoTask on its uri.
			case 3:
				final AudioItem putTrackInfoItem = trackInfoItem;
				if (putTrackInfoItem != null)
				{
					if (putTrackInfoItem.type.isLiveStream())
					{
						String url = putTrackInfoItem.uri;
						if (isNewHtml(url))
						{
							trackInfoItem = putTrackInfoItem;
							TrackInfoDownloadTaskListener listener = new TrackInfoDownloadTaskListener(this, putTrackInfoItem);
							Downloader downloader = new Downloader(listener);
							trackInfoTask = downloader;
							downloader.execute(url);
						}
						else
						{
							showTrackInfoDialog(putTrackInfoItem, DownloadResult.empty());
						}
					}
					else
					{
						trackInfoItem = putTrackInfoItem;
						ParsedShoutCastDescriptionListener listener = new ParsedShoutCastDescriptionListener(this, putTrackInfoItem);
						if (putTrackInfoItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try
							{
								String file = putTrackInfoItem.uri;
								String audioFolder = playlist.folder;
								if (audioFolder != null && !"".equals(audioFolder))
								{
									file = audioFolder + "/" + file;
								}

								AssetFileDescriptor afd = getAssets().openFd(file);
								task.execute(afd);
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (mainHandler != null)
								{
									mainHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
										}
									});
								}
							}
						}
						else
						{
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(putTrackInfoItem.uri);
						}
					}
				}
				else
				{
					// No item to look up, for example after recreation, so the progress dialog is
					// closed after this method returns.
					if (mainHandler != null)
					{
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * goto_current_track is shown only when this playlist is in the player with a selection; the
	 * supportInvalidateOptionsMenu calls elsewhere rerun this check.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean isCurrent = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
			int index = playlist != null ? playlist.getCurrentIndex() : -1;
			item.setVisible(isCurrent && index != -1);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from setRingtoneOrRequestPermission and pick the ringtone type; the stored
	 * track index must still be set here. A refusal does nothing, and the pending state is cleared
	 * on every path, including the default one.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * For an expandable playlist the manager's stored status picks the next step: EXPANDED expands
	 * again, and SAVED loads with the one-day limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast11049_PlaylistManager.readStatus(Podcast11049.this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Called during recreation for a configuration change; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys must match those read in onCreate, including the LastBad7Html spelling. The
	 * dialog's scroll offset is read from its live view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with a START action. The cache service is both started and bound; a started
	 * service is not destroyed when the binding ends. When the cache is already bound, the two
	 * cache files are selected and merged again. Each receiver is registered only when its field
	 * is null, which pairs with onStop unregistering it and nulling the field.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;
			Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast11049_cache.dat");
		}

		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, and cancels the cache
	 * pass. The adapter's snapshot is cleared and a cache save is requested while the cache
	 * reference is still held; only then is the cache unbound and the reference dropped. The
	 * receivers are removed, the view references released and the animation stopped.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Podcast11049_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheUpdateTask != null)
		{
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheSnapshot(null);
		}

		AudioCacheService.requestSaveCache(this, audioCacheService);

		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * -1 means no palette colour, and the previous swatch is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int paletteColor, int ignored)
	{
		if (paletteColor != -1)
		{
			toolbarSwatch = paletteColor;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	/**
	 * Each call makes a new task, and the field keeps only the latest, so onStop cancels just that
	 * one. AsyncTask.execute queues tasks one after another on its serial executor.
	 */
	private void startCacheUpdate()
	{
		cacheUpdateTask = new CacheUpdateTask();
		if (cacheUpdateTask != null)
		{
			cacheUpdateTask.execute();
		}
	}

	// Brings the cache states of the playlist's items in line with the files on disk and the player
	final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean>
	{
		public CacheUpdateTask()
		{
		}

		/**
		 * Returns true whenever a cache entry changed, which tells onPostExecute to redraw. A
		 * pinned entry is unpinned if storage is missing or its file is gone; an unpinned
		 * DOWNLOADED entry is pinned when its file exists and reset to NONE when it does not. With
		 * the player connected, play states are also synced per item.
		 */
		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean result = false;
			// A local copy, so onStop clearing the field does not affect this run.
			AudioCacheService audioCacheService = Podcast11049.this.audioCacheService;
			// Without a playlist or a cache there is nothing to check, and the result stays false.
			if (playlist == null || audioCacheService == null)
			{
				if (playlist != null)
				{
					AudioCacheService cache = audioCacheService;
				}
				return result;
			}
			boolean storageAvailable = StorageUtils.isStorageAvailable();
			boolean downloadAllowed = StorageUtils.isStorageAvailable();

			if (audioService != null)
			{
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				// AudioItem.empty() stands in for the current item when another playlist plays, so
				// no item in this list matches.
				AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
				int trackCount = playlist.size();
				for (int i = 0; i < trackCount && !isCancelled(); i++)
				{
					AudioItem item = playlist.getItem(i);
					if (item != null)
					{
						String uri = item.uri;
						boolean itemIsCurrent = item.isSameAs(currentItem);
						if (audioCacheService.containsItem(uri))
						{
							CacheItem cacheItem = audioCacheService.getItem(uri);
							if (cacheItem.pinned)
							{
								if (!storageAvailable || !isCachedFilePresent(cacheItem.fileName))
								{
									audioCacheService.setPinned(uri, false);
									result = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (storageAvailable && isCachedFilePresent(cacheItem.fileName))
								{
									audioCacheService.setPinned(uri, true);
								}
								else
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;

							// Queued remote tracks that are not live streams are sent to download
							// again when storage is available.
							if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isRemote() && !item.type.isLiveStream())
								{
									audioCacheService.downloadFile(item.uri, false);
								}
							}
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
							{
								if (!isCurrent || !itemIsCurrent)
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}
						// The item the player is on gets STREAMING, PLAYING or PAUSED from the
						// live state; a stopped player leaves its entry unchanged.
						if (isCurrent && itemIsCurrent)
						{
							CacheItem.CacheState streamState;
							if (audioService.isPlaying())
							{
								streamState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else if (audioService.isPaused())
							{
								streamState = CacheItem.CacheState.PAUSED;
							}
							else
							{
								continue;
							}
							audioCacheService.setStatus(uri, streamState);
							result = true;
						}
					}
				}
			}
			else
			{
				int trackCount = playlist.size();
				for (int i = 0; i < trackCount && !isCancelled(); i++)
				{
					AudioItem item = playlist.getItem(i);
					if (item != null)
					{
						String uri = item.uri;
						if (audioCacheService.containsItem(uri))
						{
							CacheItem cacheItem = audioCacheService.getItem(uri);
							if (cacheItem.pinned)
							{
								if (!storageAvailable || !isCachedFilePresent(cacheItem.fileName))
								{
									audioCacheService.setPinned(uri, false);
									result = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (storageAvailable && isCachedFilePresent(cacheItem.fileName))
								{
									audioCacheService.setPinned(uri, true);
								}
								else
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Runs on the main thread after doInBackground and redraws the rows only for an
		 * uncancelled pass that changed something.
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			if (!isCancelled() && result && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


/**
 * STATUS_CHANGE redraws the rows. DELETED shows a toast only for uris in this playlist. LOADED for
 * either of this screen's two cache files starts a new cache pass and redraws. ERROR shows a
 * non-empty message as a toast.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		{
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
		else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		{
			String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && playlist != null)
			{
				playlist.indexOfUri(fromUri);
			}
		}
		else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action))
		{
			String fromUri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1)
			{
				Toast.makeText(Podcast11049.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
			}
		}
		else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action))
		{
			String fileName = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
			if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast11049_cache.dat")))
			{
				startCacheUpdate();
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
			String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
			if (errorMessage != null && errorMessage.length() > 0)
			{
				Toast.makeText(Podcast11049.this, errorMessage, Toast.LENGTH_LONG).show();
			}

		}
	}
}

/**
 * Ignores every broadcast unless the player holds this playlist. State changes redraw the rows,
 * position updates move the seek bar and label (defaulting to 0), and an error message goes to the
 * title view through setStatusText, so it is also kept across recreation.
 */
public class AudioServiceReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (!isPlayingThisPlaylist())
		{
			return;
		}
		if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action))
		{
			intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATE");
			intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
		else if ("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action))
		{
			if (seekBar != null)
			{
				int playPosition = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
				seekBar.setProgress(playPosition);
				setCurrentTimeText(TimeFormatter.formatMillis(playPosition));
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
			String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
			if (errorMessage != null)
			{
				setStatusText(errorMessage);
			}
		}
	}
}

/**
 * LOADED and EXPANDED adopt the manager's current playlist with repeat OFF and the shuffle mode
 * from getShuffleMode, sync it with the player and redraw; only LOADED saves it afterwards.
 * playTheList is computed before the swap, against the old playlist, so the player gets the new
 * one when it held none or held the old version. NOT_LOADED falls back to expanding.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();

		if ("com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			boolean playTheList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			Playlist updated = Podcast11049_PlaylistManager.getCurrentPlaylist();
			if (updated != null)
			{
				playlist = updated;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				syncPlaylistWithService(playlist);

				refreshList();
				savePlaylist();

				if (playTheList)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();
			}
		}
		else if ("com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			expandPlaylist();
		}
		else if ("com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean playTheList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			Playlist updated = Podcast11049_PlaylistManager.getCurrentPlaylist();
			if (updated != null)
			{
				playlist = updated;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				syncPlaylistWithService(playlist);

				refreshList();

				if (playTheList)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();
			}
			stopRefreshAnimation();
		}
		else if ("com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
		}
		else if ("com.garvalix.alquranfull.quranmp3.Podcast11049.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String statusString = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
			if (statusString != null)
			{
				// valueOf throws IllegalArgumentException when the extra names no PlaylistStatus
				// constant; only ERROR_EXPANDING stops the animation.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status)
				{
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
 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
 * unregistered in onStop; the handler reads the action and takes no further step.
 */
public class SetRingtoneReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (!"com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action))
		{
			"com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR".equals(action);
		}
	}
}
}
