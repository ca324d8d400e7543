/*
 * Shows a fixed podcast playlist in a RecyclerView and drives playback and downloads through two
 * bound services: AudioService plays tracks and AudioCacheService keeps downloaded files and
 * per-track status. The playlist comes from one of two places. When the resource arrays describe
 * an expandable playlist, Podcast36271_PlaylistManager is asked to load the saved JSON file, or to
 * expand the arrays and save them, and the result arrives by local broadcast at
 * PlaylistManagerReceiver. Otherwise onCreate builds the playlist directly. onStart binds both
 * services and registers four local receivers, and onStop undoes all of it and saves the playlist
 * and cache. Context-menu entries carry the list index as the item id and the action as the group
 * id, and the permission flows keep that pair in pendingType and pendingIndex across dialogs, the
 * system settings screen and permission callbacks.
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
 * Acts as the click listener for the transport buttons and as the item-click and context-menu
 * listener for PlaylistAdapter. The lifecycle methods, service connections and receivers run on
 * the main thread and share the playlist, audioService and cacheService fields. CacheUpdateTask
 * also reads those fields from a background thread.
 */
public class Podcast36271 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Both are created in onCreate. The layout manager is also used to save and restore the first
     * fully visible row under the preference key "listIndex".
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Every use is null-checked, and onStop clears it. Position broadcasts and progressUpdater
     * update it only while it is non-null.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the last text given to setTrackTitle. It is saved as "StatusText" and passed back to
     * setTrackTitle in onCreate, so an error message shown in the title survives a configuration
     * change.
     */
    private String statusText;

    /**
     * Holds the group (1 ringtone, 2 notification, 3 alarm) and the list index waiting for a
     * permission answer, with -1 meaning nothing is pending. The type is also used as the
     * permission request code, so onRequestPermissionsResult's cases 1 to 3 match GROUP_RINGTONE,
     * GROUP_NOTIFICATION_SOUND and GROUP_ALARM_SOUND. Every path that ends a permission flow
     * resets both fields to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Static, so one checker is shared by all instances. It is used only by isParentReachable with
     * the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Wraps the play intent for firing later, for example after a download finishes. With flags 0,
     * getService returns an existing PendingIntent when the intent and requestCode match, so
     * callers pass a new requestCode from RequestCodes.
     */
    static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int index, String title,
                                           int requestCode)
    {
        Intent intent = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService. The intent carries the track index, player
     * type 2, the playlist id when a playlist is given, the manager's action prefix, and a
     * non-empty title. It also carries a PendingIntent that starts the manager's load of
     * Podcast36271_playlist.json, which gives the service a way to request that load itself.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title)
    {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", index);
        // Player type 2 is the same value this activity writes into audioService.playerType on
        // every path that hands over the playlist.
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast36271_PlaylistManager.getActionPrefix());

        // A null or empty title leaves the TITLE extra out entirely rather than sending an empty
        // string.
        if (title != null && !title.isEmpty())
        {
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TITLE", title);
        }

        Intent playlistLoadIntent = Podcast36271_PlaylistManager.createLoadIntent(context, "Podcast36271_playlist.json");
        // Each call takes a fresh request code. With flags 0, a PendingIntent for an equal load
        // intent and an equal code would come back as the existing one instead of a new one.
        int requestCode = RequestCodes.next();
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, playlistLoadIntent, 0);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    /**
     * Builds the share text for one item and formats it into R.string.listening_to. For example,
     * with title "T", artist "A", album "B" and no date, the argument is "T (A, B) " followed by
     * the item's uri. Without a title, the argument is only the uri. With a null item, or an item
     * with neither title nor uri, the argument is an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String url = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotDate = date != null && date.length() > 0;
                // The bracket is added only when at least one of artist, album or date is
                // non-empty, so a title alone stays plain, as in "T uri".
                if (gotArtist || gotAlbum || gotDate)
                {
                    title += " (";
                    if (gotArtist)
                    {
                        title += artist;
                        if (gotAlbum)
                        {
                            title += ", " + album;
                        }
                        if (gotDate)
                        {
                            // The date string is parsed by DateParser and printed as an
                            // abbreviated date in the device's locale format. Each of the three
                            // branches formats it the same way, and only the separator before it
                            // differs.
                            Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (gotAlbum)
                    {
                        title += album;
                        if (gotDate)
                        {
                            Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (gotDate)
                    {
                        Date d = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // The title is already known to be non-empty here, so the space that separates it
                // from the uri is always added.
                if (title.length() > 0)
                {
                    url = title + " ";
                }
                url += audioItem.uri;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
            {
                url = audioItem.uri;
            }
        }

        // The built text is passed as a format argument, so even an empty argument still produces
        // the fixed wording of R.string.listening_to.
        return getString(R.string.listening_to, url);
    }

    /**
     * Storage step of the "set as sound" flow. It records the type and index first, so that the
     * dialog listeners and onRequestPermissionsResult can find them later. Without
     * WRITE_EXTERNAL_STORAGE it shows a rationale when the system asks for one, and otherwise
     * requests the permission directly using the type as the request code. With the permission
     * already held, it goes straight to setAsSound and clears the pending pair.
     */
    private void handleStoragePermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses pendingType rather than the type parameter, so the request
                                // code is whatever is pending when the user taps OK.
                                ActivityCompat.requestPermissions(Podcast36271.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;

                            // Cancel, or any other button, drops the pending pair so that a later
                            // permission result cannot act on a stale index.
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with Back or an outside touch ends the flow in the same
                // way as the negative button.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showPermissionRationale(message, onClickListener, onCancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // Maps a menu group to a RingtoneManager type. For example, type 2
            // (GROUP_NOTIFICATION_SOUND) becomes TYPE_NOTIFICATION. Any other value does nothing.
            switch (type)
            {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // No permission callback follows on this path, so the pending pair is cleared here.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells OK from Cancel by whichButton. The
     * separate cancel listener covers a dismissal where no button was pressed.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Asks the manager service to LOAD the playlist JSON, passing maxAge in milliseconds through
     * to it. onCreate passes 24 hours, or 0 while a track-info dialog is being restored, and
     * onRestart passes 24 hours. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the receiver falls back to expandPlaylist on the second.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast36271.PlaylistManager.action.LOAD", null,
                this, Podcast36271_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast36271_playlist.json");

        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Holds the item whose details are being fetched. It is set before
     * showDialog(DIALOG_GETTING_INFO) so that onPrepareDialog knows what to look up. It is saved
     * as a parcelable under "GettingTrackInfo", and it is cleared once the info is shown or the
     * lookup is cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * Holds the running lookup. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live stream's uri in isNewHtml, and saved and restored under the key
     * "LastBad7Html". Being volatile, a write from another thread is visible to the main thread
     * that reads it.
     */
    volatile String lastBadHtml;

    /**
     * Publishes the result of a track-info lookup. It clears infoTask and pendingInfoItem at once,
     * but it posts all view and dialog work to mainHandler, so a background callback may call it.
     * Artist, album and year are reset to empty, so the dialog shows only the title, the stream
     * statistics and the item's description.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        infoTask = null;
        pendingInfoItem = null;
        final Handler handler = mainHandler;
        if (handler != null)
        {
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_INFO);

                    String shoutcast = "";
                    // Both null and the object returned by DownloadResult.empty() lead to the
                    // plain-title branch. The comparison is by identity, not by content.
                    if (result != null && result != DownloadResult.empty())
                    {
                        String lf = System.getProperty("line.separator");
                        String name = result.getSongTitle();
                        // A non-empty song title is added below the item title after a blank line,
                        // for example "Station", newline, newline, "Song". An empty song title
                        // leaves just "Station".
                        trackInfoTitle = (name.length() > 0) ? item.title + lf + lf + name : item.title;
                        // Any non-zero status counts as online, and zero counts as offline. The
                        // five lines are then joined with the platform line separator.
                        String status = getString(result.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String current = getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
                        shoutcast = status + lf + current + lf + peak + lf + max + lf + bitrate;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new lookup always opens scrolled to the top. Only a restored dialog uses a
                    // saved scroll offset.
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml, so while lastBadHtml is null any
     * non-null uri passes. onPrepareDialog uses it to choose between downloading a live stream's
     * details and showing an empty result straight away.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Resolves the cache-relative file name through the cache service and checks that the file
     * exists on disk. It returns false when the service is not bound or the path is null or empty.
     * CacheUpdateTask calls it off the main thread, which is why the field is read once into a
     * local before use.
     */
    private boolean cachedFileExists(String path)
    {
        AudioCacheService cs = cacheService;
        return cs != null && path != null && path.length() > 0
                && new File(cs.getFilePath(path)).exists();
    }

    /**
     * Keeps the text for instance state, then finds the view lazily. onStop and playTrackAt clear
     * trackTitleView, so the next call looks it up again in the current layout. It is a no-op on
     * screen when the layout has no R.id.track_title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Finds R.id.time_current lazily and caches it, and skips the update when the layout lacks
     * that view.
     */
    private void setCurrentTime(String text)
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
     * Settings step of the "set as sound" flow, used when canWriteSettings is false. It stores the
     * pending pair and shows a rationale. OK opens the system screen for this package's "modify
     * system settings" permission with request code 50, and onActivityResult then re-checks the
     * permission and continues into handleStoragePermission.
     */
    private void handleWriteSettingsPermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                switch (whichButton)
                {
                    case Dialog.BUTTON_POSITIVE:
                        // The data uri must name this app's package so that the settings screen
                        // opens on this app's own toggle.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garvalix.alquranfull.quranmp3"));
                        startActivityForResult(intent, 50);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showPermissionRationale(message, onClickListener, onCancelListener);
    }

    /**
     * Merges a freshly loaded or expanded playlist with the one the audio service already holds,
     * then gives the fresh one to the service. The receivers call it after assigning the fresh
     * playlist to the playlist field, so here playlist and freshenedPlaylist are the same object.
     * If the service holds a different playlist, the method returns and leaves the service
     * untouched.
     */
    private void setCurrentPlaylistFromService(Playlist freshenedPlaylist)
    {
        if (audioService != null && freshenedPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.prepareComparison();
                if (!oldPlaylist.isIdenticalTo((Object) playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(freshenedPlaylist))
                    {
                        // The service keeps playing its own, different playlist. The fresh
                        // playlist gets neither a current index nor a playback state from it.
                        return;
                    }
                    // The old index is trusted only when the item at that index is the one the
                    // service reports as current. For example, old index 3 while the service plays
                    // an item that now sits at index 5 leads to a search that yields 5.
                    int newCurrentIndex = oldPlaylist.getCurrentIndex();
                    if (newCurrentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newCurrentIndex), audioService.getCurrentItem()))
                    {
                        // find the corresponding index in the new playlist
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            newCurrentIndex = freshenedPlaylist.indexOf(audioItem);
                            if (newCurrentIndex == -1)
                            {
                                // The uri search is a second try when the item comparison finds
                                // nothing, so an entry whose other fields changed but whose uri
                                // stayed the same is still found.
                                newCurrentIndex = freshenedPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            newCurrentIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, is not applied, and the fresh playlist
                    // keeps its own current index.
                    if (freshenedPlaylist.isValidIndex(newCurrentIndex))
                    {
                        freshenedPlaylist.setCurrentIndex(newCurrentIndex);
                    }
                }
                // The state is copied both when the playlists are identical and after index
                // recovery. When the service had no playlist at all, this step is skipped.
                freshenedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no playlist, or had this same playlist.
            audioService.setPlaylist(freshenedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Makes listIndex current in this playlist, takes the row's item from the adapter, and, when
     * both the item and the service exist, hands the playlist to the service and sends a PLAY
     * intent. Without an adapter the item is null, so nothing plays, although the current index
     * has already moved.
     */
    private void playTrackAt(int listIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(listIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(listIndex) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", listIndex);
            if (cacheService != null)
            {
                // Progress stored by the cache service resumes the track where it stopped. A
                // negative value means nothing was saved, so no SEEK_TO extra is sent.
                int seekProgress = cacheService.getProgress(audioItem.uri);
                if (seekProgress >= 0)
                {
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekProgress);
                }
            }
            startService(intent);
            // Forces the next setTrackTitle to look the view up again.
            trackTitleView = null;

            // Binding with the same intent ensures the activity gets a service reference.
            // audioBinding marks the bind as in flight so that onStart does not issue a second
            // one.
            if (!audioBound)
            {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that a ringtone is only set on a device
     * with a phone. It then hands the item, the playlist's asset folder and the sound type to
     * SetRingtoneService. Each failed check shows a long toast instead.
     */
    private void setAsSound(int listIndex, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String typeName = soundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // On a device without a phone radio only the ringtone is refused.
                        // Notification and alarm sounds still go ahead.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The work happens in SetRingtoneService. Its RINGTONE_SET or ERROR
                            // broadcast reaches SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = soundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into the user-facing name used in toasts. Callers pass only
     * TYPE_RINGTONE, TYPE_ALARM or TYPE_NOTIFICATION.
     */
    private String soundTypeName(int type)
    {
        int stringId;
        switch (type)
        {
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
                // Any other type is a programming error and throws instead of showing a blank
                // name.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Yields "podcast_event": the word lowercased with the default locale, plus a fixed suffix.
     */
    private static String analyticsEventName()
    {
        return ("Podcast".toLowerCase() + "_event");
    }

    /**
     * Opens the episode screen for a tapped row. A negative index, such as RecyclerView's
     * NO_POSITION of -1, is ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index >= 0)
        {
            Intent intent = new Intent(this, Podcast36271_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            // The episode screen receives only an index, so the playlist is published through the
            // manager's static slot before launch.
            Podcast36271_PlaylistManager.setCurrentPlaylist(playlist);

            EpisodeLauncher episodeLauncher = new EpisodeLauncher(this, intent);
            // The launch runs through AdLoader, which starts the episode activity once an
            // interstitial has been handled.
            AdLoader.runAfterInterstitial(this, episodeLauncher);
        }
    }

    /**
     * Refresh path. It publishes an empty playlist shell with this screen's fixed id and modes,
     * then asks the manager to fill it from the four resource arrays and save the result to the
     * JSON file. The spinner stays up until PLAYLIST_EXPANDED arrives, or an ERROR with status
     * ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        // expand the playlist from the File resources
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast36271.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast36271_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        // This is the same id string onCreate uses when it builds the playlist directly.
        playlistExpander.id = "Podcast36271/podcast_playlist_14";
        playlistExpander.type = Playlist.PlaylistType.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast36271_Episode";

        Playlist newPlaylist = playlistExpander.build();

        Podcast36271_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36271_track_files);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36271_track_titles);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36271_track_descriptions);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36271_track_types);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast36271_playlist.json");
        // Saving after the expansion is why the PLAYLIST_EXPANDED handler does not call
        // savePlaylist itself.
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // If the options menu does not exist yet, the spinner request is kept in progressPending
        // and replayed in onCreateOptionsMenu.
        showRefreshProgress();
    }

    /**
     * Attaches the playlist and the cache snapshot to the list, creating the adapter on first use,
     * then restores the scroll position. With both the playlist and the service present, it makes
     * one autoplay attempt. It returns at once when the recycler view is missing.
     */
    private void setupAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter presentAdapter = recyclerView.getAdapter();
        if (presentAdapter == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast36271));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                // The adapter object is kept, and only its data is swapped, so the list is not
                // rebuilt.
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                {
                    adapter.setCacheSnapshot(cacheService);
                }
            }
        }

        // Runs after the adapter has data, so the saved row index refers to existing positions.
        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            // autoPlayTrack comes from the "AutoPlayTrack" intent extra, with -1 meaning none.
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist. The autoplay fields are cleared either way,
                // so autoplay is tried only once.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Produces SEQUENTIAL. Playlist creation in onCreate and expandPlaylist, both receiver paths
     * and the shuffle toggle (when no playlist exists) all take their starting shuffle mode from
     * here.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the saved row from the activity's private preferences, with 0 (the top) when nothing
     * was saved. It scrolls only when the layout manager exists.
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
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, and also the
     * playlist's playback state name and current index. commit writes synchronously. It is called
     * from onPause and before a refresh, and it saves nothing when there is no layout manager.
     */
    private void savePlaybackState()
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
     * True only when the service is bound, a playlist is loaded, and the service holds the same
     * playlist. Prev and next, shuffle propagation and AudioServiceReceiver use it to decide
     * whether to talk to the service.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = false;
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(servicePlaylist);
        }
        return result;
    }

    /**
     * Holds the last swatch reported by onToolbarSwatchReady, with -1 reports ignored.
     */
    private int toolbarSwatch;
    /**
     * Set when the resource arrays describe an expandable playlist. It decides between loading and
     * building in onCreate, whether onStop saves the playlist, and whether onRestart reloads. It
     * is kept in instance state.
     */
    private boolean playlistExpandable;
    /**
     * Asks setupAdapter or the audio connection to start the first track once. It is reset to
     * false in onCreate.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount is treated as not mounted, because setting a
     * sound has to write.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Before API 23 there is no runtime switch for system settings, so the answer is true. From
     * API 23 on, the system is asked.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE marks a device
     * without a phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Gates the two download entries of the context menu for every instance, since the field is
     * static.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * Set in onCreateOptionsMenu only while a refresh is needed, and null otherwise, so the
     * spinner methods know whether there is a menu item to change.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request that arrived before the menu existed. It is kept in instance state
     * as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh action stays in the menu. It is set for expandable playlists and
     * kept as "NeedRefreshAction".
     */
    private boolean refreshNeeded;

    /**
     * Replaces the refresh icon with the R.layout.refresh_progress action view, or defers that
     * until the menu item exists.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Removes the action view, and always clears the pending flag so that a deferred spinner
     * cannot appear after the work has finished.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Cleared even when there is no menu item.
        progressPending = false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Publishes the current playlist through the manager's static slot and asks the manager to
     * write it to Podcast36271_playlist.json. The PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.Podcast36271.PlaylistManager.action.SAVE", null,
                this, Podcast36271_PlaylistManager.class);
        intent.putExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.FILENAME", "Podcast36271_playlist.json");
        Podcast36271_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Each call creates and runs a new task and keeps only the newest one in cacheUpdateTask,
     * which is the one onStop cancels. It is called after either service connects and after a
     * cache file finishes loading.
     */
    private void startCacheUpdate()
    {
        cacheUpdateTask = new CacheUpdateTask();
        if (cacheUpdateTask != null)
        {
            // execute uses AsyncTask's default serial executor, so overlapping calls run one after
            // another rather than in parallel.
            cacheUpdateTask.execute(new Void[0]);
        }
    }

    // brings the cache status of the playlist's items in line with the files and the player
    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * Walks every playlist item that has a cache entry and repairs its state. Pinned items
         * whose file is gone are unpinned. Unpinned items marked DOWNLOADED become pinned when the
         * file exists and NONE when it does not. With the audio service bound, it also starts
         * queued downloads, resets stale play statuses, and copies the service's live state onto
         * the current item. The return value says whether anything changed.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            Playlist p = playlist;
            // Local copy, so the field being cleared on the main thread does not affect this run.
            AudioCacheService cacheService = Podcast36271.this.cacheService;
            // The pass needs both a playlist and a bound cache service. If either is missing, it
            // reports no change.
            if (p != null && cacheService != null)
            {
                // Without available storage, fileExists is false for every item, so on such a pass
                // pinned items are unpinned and DOWNLOADED items are set to NONE.
                boolean haveStorage = StorageUtils.isStorageAvailable();
                boolean haveConnection = StorageUtils.isStorageAvailable();

                if (audioService != null)
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentAudioItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    // Checking isCancelled on each item lets onStop's cancel(true) end a long pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
                            if (cacheService.containsItem(url))
                            {
                                CacheItem item = cacheService.getItem(url);

                                // check for a deleted file
                                boolean fileExists = haveStorage && cachedFileExists(item.fileName);

                                // patch up pinned/status mismatch
                                if (item.pinned)
                                {
                                    // Only the unpin counts as a change here. A pinned item whose
                                    // file exists is left alone.
                                    if (!fileExists)
                                    {
                                        cacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Both outcomes count as a change, because either the pin or
                                    // the status is rewritten.
                                    if (fileExists)
                                    {
                                        cacheService.setPinned(url, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // initiate queued downloads
                                CacheItem.CacheState state = item.state;
                                // Only downloadable, non-live items start a queued download. A
                                // live stream stays QUEUED.
                                if (haveConnection && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        cacheService.downloadFile(audioItem.uri, false);
                                    }
                                }
                                else
                                {
                                    // patch up old PLAYING status
                                    if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING)
                                    {
                                        // Resets a PLAYING or STREAMING mark on any item the
                                        // service is not playing now. For example, track 2 still
                                        // marked PLAYING from earlier while the service plays
                                        // track 5 becomes STOPPED.
                                        if (!isCurrentPlaylist || !isCurrentItem)
                                        {
                                            cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // sync to current audio state
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                // Playing maps to STREAMING or PLAYING depending on the service,
                                // and paused maps to PAUSED. A stopped service leaves the status
                                // unchanged.
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file and pin repair runs, and queued
                    // downloads and play statuses are left untouched.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            if (cacheService.containsItem(url))
                            {
                                CacheItem item = cacheService.getItem(url);

                                // check for a deleted file
                                boolean fileExists = haveStorage && cachedFileExists(item.fileName);

                                // patch up pinned/status mismatch
                                if (item.pinned)
                                {
                                    if (!fileExists)
                                    {
                                        cacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (fileExists)
                                    {
                                        cacheService.setPinned(url, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Runs on the main thread and redraws the whole list only when the pass changed something
         * and was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so this unboxing cannot meet null.
            final boolean changed = (Boolean) result;

            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter presentAdapter = recyclerView.getAdapter();
                if (presentAdapter != null)
                {
                    presentAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * With a cancelled task AsyncTask calls this instead of onPostExecute, so a cancelled pass
         * never touches the list.
         */
        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Holds the newest cache-repair task, which onStop cancels and clears.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id is the row index. A downloadable remote item that is not yet cached gets download,
     * cancel, stream, pause, stop and rewind entries based on the cache status and the live
     * service. Any other item gets play, pause, stop, rewind and delete entries based on the
     * playlist's recorded playback state. Info, and share when enabled, are added for every valid
     * index, and without a bound cache service they are the only entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null)
            {
                // Reset per row: true only when the service holds this playlist and this row is
                // its current index.
                boolean isCurrentPlaylist = false;
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocal() && !cacheService.isCached(audioItem.uri))
                {
                    // only if there is no download running or queued for this item
                    if (downloadMenuEnabled)
                    {
                        boolean canDownload = false;
                        String url = audioItem.uri;
                        if (cacheService != null)
                        {
                            CacheItem.CacheState state = cacheService.getStatus(url);
                            // A download is offered unless one is queued, running or finished, or
                            // the item is playing. For example, a STREAMING item still gets a
                            // plain download but not download-and-play.
                            canDownload = state != CacheItem.CacheState.QUEUED
                                            && state != CacheItem.CacheState.DOWNLOADING
                                            && state != CacheItem.CacheState.DOWNLOADED
                                            && state != CacheItem.CacheState.PLAYING;
                        }
                        if (canDownload)
                        {
                            // Download-and-play is held back while the item is streaming, because
                            // it is already playing.
                            if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String url = audioItem.uri;
                    // Cancel is offered only while a download is actually running, not while one
                    // is only queued.
                    boolean canCancelDownload = cacheService != null && cacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;
                    if (canCancelDownload)
                    {
                        menu.add(GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean canStream = false;
                    String streamUrl = audioItem.uri;
                    if (cacheService != null)
                    {
                        CacheItem.CacheState state = cacheService.getStatus(streamUrl);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStream = state != CacheItem.CacheState.STREAMING
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                    }

                    if (canStream)
                    {
                        menu.add(GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }

                    // Play controls depend on the live service here, not on the playlist's
                    // recorded state.
                    isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (isCurrentPlaylist && audioService.isPlaying())
                    {
                        menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop appears while the current row is playing or paused, and rewind appears
                    // only when the position is past 0.
                    if (isCurrentPlaylist && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(audioItem.uri) > 0)
                    {
                        // A row that is not current can still be rewound when the cache holds a
                        // saved position for it, which clears that position.
                        menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // Same test as the download branch, but the states below come from
                    // playlist.playbackState.
                    isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // For example, a current row whose recorded state is Preparing gets Play,
                    // Pause and Stop.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is hidden only for the current row of this playlist while it is
                    // Playing.
                    if (!isCurrentPlaylist || state != AudioService.PlaybackState.Playing)
                    {
                        menu.add(GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentPlaylist)
                    {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop is offered in every state other than Stopped, including Paused and
                        // Preparing.
                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(audioItem.uri) > 0)
                    {
                        menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for an item the cache reports as cached. The null check
                    // matters because this branch is also reached with a null item.
                    if (audioItem != null && cacheService.isCached(audioItem.uri))
                    {
                        menu.add(GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Info is added even for a row whose item is null. Its handler then does nothing,
            // because it checks for null.
            menu.add(GROUP_INFO, index, 0, R.string.track_info);
            if (shareEnabled)
            {
                menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Transport controls. Play hands this playlist to the service and starts it at the current
     * index, or at 0 without a playlist. Pause and stop only send actions. Prev and next go to the
     * service when it plays this playlist, and otherwise move this playlist's cursor and redraw.
     * Shuffle toggles the mode and shows a toast. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index is the playlist's cursor, so prev or next taps made while the
                    // service was busy elsewhere decide where play starts.
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast36271");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // Stepping locally while another playlist plays lets the user pick a start track
                // without disturbing the other playback.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Only the cursor moves, and nothing plays until Play is pressed.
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
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode;
                String msg;
                // Any mode other than SEQUENTIAL is treated as shuffled, so one tap always flips
                // between the two.
                if ((playlist != null ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null)
                {
                    playlist.shuffleMode = shuffleMode;
                }
                // The service's copy may be a separate object even when it is the same playlist,
                // so it is updated as well.
                if (isPlayingThisPlaylist())
                {
                    audioService.getPlaylist().shuffleMode = shuffleMode;
                }
                // One Toast is reused, so quick taps replace its text instead of queuing several
                // toasts.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(msg);
                toast.show();
            }
            else if (id == R.id.indicator_repeat)
            {
                // Without a playlist the mode counts as OFF, so a tap still sets ONE_TRACK on the
                // service and in preferences.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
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
     * Routes long-press menu choices. The item id is the row index, and -1 goes straight to the
     * superclass. Unknown groups also fall through to super, while every handled group returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean result = true;
        int audioId = menuItem.getItemId();
        // Every entry added in onCreateItemContextMenu carries a row index of 0 or more, so -1 can
        // only come from elsewhere.
        if (audioId != -1)
        {
            int groupId = menuItem.getGroupId();
            switch (groupId)
            {
                // The three sound groups are gated by their allowed flags. Each checks the
                // write-settings permission first and the storage permission second, and only then
                // calls setAsSound.
                case GROUP_RINGTONE:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(GROUP_RINGTONE, audioId);
                        }
                        else
                        {
                            handleWriteSettingsPermission(GROUP_RINGTONE, audioId);
                        }
                    }
                    break;

                case GROUP_ALARM_SOUND:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(GROUP_ALARM_SOUND, audioId);
                        }
                        else
                        {
                            handleWriteSettingsPermission(GROUP_ALARM_SOUND, audioId);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION_SOUND:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            handleStoragePermission(GROUP_NOTIFICATION_SOUND, audioId);
                        }
                        else
                        {
                            handleWriteSettingsPermission(GROUP_NOTIFICATION_SOUND, audioId);
                        }
                    }
                    break;

                // Only records the item and opens the progress dialog. The lookup itself starts in
                // onPrepareDialog.
                case GROUP_INFO:
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(audioId);
                        if (audioItem != null)
                        {
                            pendingInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;

                case GROUP_SHARE:
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(audioId);
                            if (audioItem != null)
                            {
                                // Uses the same text builder as the toolbar share. The app-name
                                // fallback applies only when the built text is empty.
                                String url = buildNowPlayingText(audioItem);

                                if (url.length() == 0)
                                {
                                    url = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, url);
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

                // Play and Stream share one path. Neither starts a download, and the service
                // decides how to play the uri.
                case GROUP_PLAY:
                case GROUP_STREAM:
                {
                    playTrackAt(audioId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast36271");
                }
                break;

                case GROUP_DOWNLOAD_AND_PLAY:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(audioId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // A fresh request code keeps each download's play PendingIntent
                            // distinct, so two pending downloads do not share one intent.
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = pendingPlayIntent(this, playlist, audioId, audioItem.title, requestCode);
                            if (playIntent != null)
                            {
                                // With the cache bound the call is direct. Otherwise a DOWNLOAD
                                // intent carrying the same uri, autoplay flag and play intent
                                // starts the service to do the same work.
                                if (cacheService != null)
                                {
                                    cacheService.downloadFile(audioItem.uri, false, true, playIntent);
                                }
                                else
                                {
                                    // Uses the application context, so the started service is not
                                    // tied to this activity's context.
                                    Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast36271");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                case GROUP_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(audioId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // The plain download sends AUTOPLAY false and no play intent, so
                            // nothing plays when it finishes.
                            if (cacheService == null)
                            {
                                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                cacheService.downloadFile(audioItem.uri, false);
                            }
                        }
                    }
                }
                break;

                case GROUP_CANCEL_DOWNLOAD:
                {
                    // Cancelling needs a bound cache service. Without one the choice does nothing.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(audioId);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

                case GROUP_PAUSE:
                {
                    boolean isCurrentPlaylist = false;
                    // Pause and stop act only on the current row of the playlist the service is
                    // playing. On any other row they do nothing.
                    isCurrentPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioId);

                    if (isCurrentPlaylist)
                    {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

                case GROUP_STOP:
                {
                    boolean isCurrentPlaylist = false;
                    isCurrentPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioId);

                    if (isCurrentPlaylist)
                    {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

                case GROUP_REWIND:
                {
                    boolean isCurrentPlaylist = false;
                    if (audioService != null && playlist != null)
                    {
                        boolean doIt = false;

                        // On the current row it seeks the service to 0 and clears the saved
                        // progress. On any other row it clears only the saved progress. The list
                        // is redrawn in either case.
                        isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(audioId);
                        if (isCurrentPlaylist)
                        {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(audioId), 0);
                            }
                            doIt = true;
                        }
                        else if (cacheService != null)
                        {
                            // getUri(audioId) gives the key under which the cache stores this
                            // row's position.
                            cacheService.setProgress(playlist.getUri(audioId), 0);
                            doIt = true;
                        }

                        if (doIt)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case GROUP_DELETE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(audioId);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                // Deletes directly when the cache is bound, and otherwise sends a
                                // DELETE intent. Either way, the DELETED broadcast later shows a
                                // toast if the uri is in this playlist.
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else
        {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    /**
     * Handles the toolbar menu. Shuffle items set the mode but report false, so the superclass
     * also sees them. Repeat items report false only without a playlist. The returned value is
     * true when handled here, or otherwise whatever the superclass reports.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        int id = item.getItemId();
        switch (id)
        {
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
                // Returning false lets the superclass handle the same item after the mode is set.
                result = false;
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
                result = false;
            }
            break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    // A null message sets the mode without showing a toast.
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    result = false;
                }
                break;

            case R.id.goto_current_track:
            {
                boolean isCurrentPlaylist = false;
                int index = -1;
                if (playlist != null && audioService != null)
                {
                    isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    index = playlist.getCurrentIndex();
                }

                // The episode screen opens only when the service plays this playlist and a current
                // index exists. Unlike a row tap, no interstitial runs first.
                if (isCurrentPlaylist && index != -1)
                {
                    Intent intent = new Intent(this, Podcast36271_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);
                    Podcast36271_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case R.id.refresh:
            {
                // The scroll position is saved first, so setupAdapter returns to the same row once
                // the refreshed playlist arrives.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast36271");
            }
            break;

            case R.id.share:
            {
                String url = "";
                // While the service is active, the text is the service's now-playing text, unless
                // that is empty or the "no track" placeholder, followed by the current uri. For
                // example, "now playing" text plus a space and the uri. Otherwise the text is
                // built from this playlist's current item, with the app name as the final
                // fallback.
                if (audioService != null && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        url = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (url.length() > 0)
                        {
                            url += " ";
                        }
                        url += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Used only when the service is idle and this playlist has a current index.
                    url = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (url.length() == 0)
                {
                    url = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(intent);
            }
            break;

            default:
                result = false;
                break;
        }

        return (result || super.onOptionsItemSelected(item));
    }

    // UI elements for restoring dialogs that were open when the screen
    // orientation changes
    private View trackInfoView;

    /**
     * These fields feed the track-info dialog in onPrepareDialog, and each is saved and restored
     * across recreation, so a dialog reopened after rotation shows the same text and scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * After the superclass's delayed-load work, a banner is loaded into contentAdLayout.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Both ids go through the Activity's managed-dialog calls showDialog and removeDialog, which
     * route to onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * True while the info dialog is open. It is saved as "ShowingTrackInfo" and cleared by the
     * dialog's OK and cancel listeners.
     */
    boolean showingTrackInfo;

    /**
     * Creates the two managed dialogs. DIALOG_GETTING_INFO is an indeterminate progress dialog
     * whose cancel stops the lookup. DIALOG_TRACK_INFO inflates the info layout into trackInfoView
     * and wraps it in an alert dialog. Other ids are passed to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_GETTING_INFO:
            {
                ProgressDialog pdlg = new ProgressDialog(this);
                dialog = pdlg;

                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                // The cleanup runs only when a lookup is still tracked. removeDialog discards the
                // dialog, so the next request creates it afresh.
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingInfoItem = null;

                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
            }
            break;

            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so that onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // OK and cancel both clear the flag, so the dialog is not shown
                                // again after the next rotation.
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
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each display of a managed dialog. The info dialog gets its title (or a
     * placeholder when empty), and each optional section's heading, divider and text are shown
     * only when that field is non-empty, otherwise they are set to GONE. The progress dialog
     * starts the lookup that will call showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Without the flag, or before the view exists, the dialog is shown with whatever
                // the views already hold.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                    {
                        // A null or empty title is shown as R.string.track_has_no_title.
                        String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        title.setText(titleText);
                    }

                    View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                    View artist_line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream details and description each repeat the same
                    // rule: non-empty shows all three views, and empty hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artist_heading != null)
                        {
                            artist_heading.setVisibility(View.VISIBLE);
                        }
                        if (artist_line != null)
                        {
                            artist_line.setVisibility(View.VISIBLE);
                        }
                        if (artist != null)
                        {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artist_heading != null)
                        {
                            artist_heading.setVisibility(View.GONE);
                        }
                        if (artist_line != null)
                        {
                            artist_line.setVisibility(View.GONE);
                        }
                        if (artist != null)
                        {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View album_heading = trackInfoView.findViewById(R.id.album_heading);
                    View album_line = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (album_heading != null)
                        {
                            album_heading.setVisibility(View.VISIBLE);
                        }
                        if (album_line != null)
                        {
                            album_line.setVisibility(View.VISIBLE);
                        }
                        if (album != null)
                        {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (album_heading != null)
                        {
                            album_heading.setVisibility(View.GONE);
                        }
                        if (album_line != null)
                        {
                            album_line.setVisibility(View.GONE);
                        }
                        if (album != null)
                        {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View year_heading = trackInfoView.findViewById(R.id.year_heading);
                    View year_line = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (year_heading != null)
                        {
                            year_heading.setVisibility(View.VISIBLE);
                        }
                        if (year_line != null)
                        {
                            year_line.setVisibility(View.VISIBLE);
                        }
                        if (year != null)
                        {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (year_heading != null)
                        {
                            year_heading.setVisibility(View.GONE);
                        }
                        if (year_line != null)
                        {
                            year_line.setVisibility(View.GONE);
                        }
                        if (year != null)
                        {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcast_heading != null)
                        {
                            shoutcast_heading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast_line != null)
                        {
                            shoutcast_line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null)
                        {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcast_heading != null)
                        {
                            shoutcast_heading.setVisibility(View.GONE);
                        }
                        if (shoutcast_line != null)
                        {
                            shoutcast_line.setVisibility(View.GONE);
                        }
                        if (shoutcast != null)
                        {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View description_heading = trackInfoView.findViewById(R.id.description_heading);
                    View description_line = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (description_heading != null)
                        {
                            description_heading.setVisibility(View.VISIBLE);
                        }
                        if (description_line != null)
                        {
                            description_line.setVisibility(View.VISIBLE);
                        }
                        if (description != null)
                        {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // Only the description section restores the scroll offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so that it runs after layout, when the scroll view knows
                                // its content height.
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
                        if (description_heading != null)
                        {
                            description_heading.setVisibility(View.GONE);
                        }
                        if (description_line != null)
                        {
                            description_line.setVisibility(View.GONE);
                        }
                        if (description != null)
                        {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_INFO:
                // Picks one of three lookups from the pending item: stream details for a live
                // stream, an asset read for an asset item, and a stream read for anything else.
                final AudioItem item = pendingInfoItem;
                if (item != null)
                {
                    // A live stream whose uri matches lastBadHtml skips the download and shows
                    // only the title, through an empty result.
                    if (item.type.isLiveStream())
                    {
                        if (!isNewHtml(item.uri))
                        {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                        else
                        {
                            pendingInfoItem = item;
                            // The listener receives the download result for this item, and the
                            // task is kept in infoTask so that it can be cancelled.
                            Podcast36271TrackDownloadListener listener = new Podcast36271TrackDownloadListener(this, item);
                            Downloader downloader = new Downloader(listener);
                            infoTask = downloader;
                            downloader.execute(new String[]{item.uri});
                        }
                    }
                    else
                    {
                        pendingInfoItem = item;
                        Podcast36271TrackInfoListener listener = new Podcast36271TrackInfoListener(this, item);
                        // Asset items are opened from the APK's assets, inside the playlist's
                        // folder when one is set. For example, folder "audio" and uri "a.mp3" give
                        // "audio/a.mp3".
                        if (item.isAsset())
                        {
                            infoTask = new AssetInfoTask(listener);
                            try
                            {
                                String path = item.uri;
                                String asset_folder = playlist.folder;
                                // A null or empty folder means the uri is used as the asset path
                                // unchanged.
                                if (asset_folder != null && !"".equals(asset_folder))
                                {
                                    path = asset_folder + "/" + path;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(path);
                                ((AssetInfoTask) infoTask).execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the state is cleared and a
                                // runnable that shows the info for the item anyway is posted.
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                Handler handler = mainHandler;
                                if (handler != null)
                                {
                                    handler.post(new Podcast36271ShowTrackInfoTask(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Items that are neither live streams nor assets are read from their
                            // uri by StreamInfoTask.
                            infoTask = new StreamInfoTask(listener);
                            ((StreamInfoTask) infoTask).execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // Without a pending item there is nothing to look up, so an error runnable is
                    // posted to the main handler instead.
                    Handler handler = mainHandler;
                    if (handler != null)
                    {
                        handler.post(new Podcast36271ErrorRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * "Go to current track" is visible only when the service holds this playlist and that playlist
     * has a current index. Binding and playlist loading call supportInvalidateOptionsMenu, which
     * reruns this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            boolean visible = false;
            if (playlist != null && audioService != null)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isCurrentPlaylist && index != -1)
                {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu. Share is pinned to the action bar with its icon when shareVisible
     * is set, and removed otherwise. Refresh is kept only when refreshNeeded, and a deferred
     * spinner request is replayed. The three-argument superclass method produces the result.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result = false;
        boolean create_result = true;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Share is shown always as an action rather than in the overflow.
        if (shareVisible)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Removing the item and nulling refreshMenuItem together ensure the spinner methods never
        // touch a missing item.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // create_result is always true here, and the superclass's returned value is passed on
        // unchanged.
        result = super.onCreateOptionsMenu(inflater, menu, create_result);

        return result;
    }

    /**
     * Keeps the reported swatch unless it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int color)
    {
        if (swatch != -1)
        {
            toolbarSwatch = swatch;
        }
    }

    /**
     * Holds the display rotation read in onCreate, with -1 until it is known.
     */
    private int rotation = -1;
    /**
     * Holds the track index requested by the launching intent's "AutoPlayTrack" extra. It is
     * cleared to -1 after one autoplay attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Request code 50 is the return from the system's write-settings screen. The permission is
     * checked again rather than read from resultCode. When it was granted and the pending pair is
     * intact, the flow continues to the storage step, and otherwise the pair is dropped. Every
     * request also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes are left to the superclass.
        if (requestCode == 50)
        {
            boolean ok = canWriteSettings();
            if (ok)
            {
                // Both values must be set, because a flow ended by a dialog in the meantime has
                // already reset them to -1.
                if (pendingType != -1 && pendingIndex != -1)
                {
                    handleStoragePermission(pendingType, pendingIndex);
                }
            }
            else
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the pendingType values from handleStoragePermission. An empty
     * grantResults array, which the platform sends when the request is interrupted, counts as
     * denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // On a grant the saved index is used, because the callback itself carries only the
                // request code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including codes handled by the
        // superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Sets up the screen and decides where the playlist comes from. It prepares the recycler view
     * and theme, restores saved dialog and menu state, and reads the autoplay extra. If the
     * manager is not busy, it starts a load for an expandable playlist or builds a fixed playlist
     * directly. If the manager is busy, it waits for the manager's broadcast. Last, it routes the
     * volume keys to the music stream, loads a banner and records the display rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Receivers are registered with this local manager in onStart and unregistered with it in
        // onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36271_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme colour is looked up only once, while the field still holds -1.
        if (themeId == -1)
        {
            themeId = AppUtils.getThemeColor(this);
        }

        boolean showTrackInfo = false;
        // Every restored key must match the names written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key keeps the same spelling on both the save and the restore side.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a lookup was in progress. It makes the playlist load
            // below use a max age of 0.
            AudioItem gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingInfoItem = gettingTrackInfo;
            if (gettingTrackInfo != null)
            {
                showTrackInfo = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A value of 0 or more makes setupAdapter or the audio connection play that track once.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of the first track is off by default. Only autoPlayTrack can start playback on
        // launch.
        autoPlayPending = false;
        // While the manager is busy with a load or an expansion, the result is picked up by
        // PlaylistManagerReceiver once onStart registers it.
        if (!Podcast36271_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast36271_track_types,
                    R.array.Podcast36271_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // A max age of 24 hours applies normally, and 0 applies when an info dialog is
                // open or its lookup is being restored.
                boolean downloadTracks = (!showingTrackInfo && !showTrackInfo);
                long maxAge = (downloadTracks) ? 24 * DateUtils.HOUR_IN_MILLIS : 0;
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four arrays with the
                // same id, modes and episode class as the expanded one, and the list is filled
                // right away.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Podcast36271/podcast_playlist_14";
                playlistExpander = playlistExpander.addTracks(this,
                        R.array.Podcast36271_track_files,
                        R.array.Podcast36271_track_titles,
                        R.array.Podcast36271_track_descriptions,
                        R.array.Podcast36271_track_types);
                playlistExpander.type = Playlist.PlaylistType.MANUAL;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.episodeClassName = "com.garvalix.alquranfull.quranmp3.Podcast36271_Episode";

                playlist = playlistExpander.build();

                setupAdapter();
            }
        }
        else
        {
            // On a fresh start the expandable flag is computed again, because there is no saved
            // value. After recreation the saved flags stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast36271_track_types,
                        R.array.Podcast36271_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Shows the spinner only for an expansion, not for a load or save.
            if (Podcast36271_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Volume keys change the music stream on this screen even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Only the rotation is kept from the default display.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
    }

    /**
     * Saves the pending lookup item, the last live-stream uri, the info dialog's flag, texts and
     * scroll offset, the spinner and refresh flags, the expandable flag and the title text.
     * onCreate reads all of them back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Absent when no lookup is running, so the restore side sees null and does not reopen the
        // progress dialog.
        if (pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // nothing is written and the restore side defaults to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the scroll row and playback state on every pause, not just before a stop.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Tears down what onStart set up. It saves an expandable playlist unless the manager is
     * already saving or expanding, cancels the cache-repair task, unbinds the audio service,
     * detaches the adapter from the cache, asks for the cache to be saved, unbinds the cache,
     * unregisters the four receivers, drops cached views and hides the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding, so that a second save does not start
        // alongside that work.
        if (playlistExpandable && !Podcast36271_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // cancel(true) also interrupts the thread, and the loop's isCancelled check then ends the
        // pass.
        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // The adapter drops its cache snapshot before the service reference is released below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheSnapshot((CacheSnapshot) null);
        }

        // The save is requested while cacheService still holds the bound service.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }

        // Each receiver is unregistered and nulled, so the null checks in onStart register it
        // again on the next start.
        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Stops any running info lookup and drops the pending item and the service reference before
     * the superclass destroys the activity.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Set once onStart has started and bound the cache service, so that a second onStart before
     * the connection does not repeat that. onStop resets it.
     */
    private boolean cacheStarted;
    /**
     * Set by the cache connection callback. While it is true, onStart reloads the cache files
     * instead of binding again.
     */
    private boolean cacheBound;
    /**
     * The bound cache service, or null before the connection and after onStop. Nearly every cache
     * call checks it first.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;

    private boolean audioBound = false;
    /**
     * Marks a bind that has been requested but not yet confirmed. Both onStart and playTrackAt set
     * it before binding.
     */
    private boolean audioBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The playlist shown in the list. It is replaced by a loaded or expanded playlist, or by the
     * service's own object when the service already holds the same playlist.
     */
    private Playlist playlist;
    private CacheSnapshot currentItem;

    /**
     * Gate the three "set as sound" menu groups in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;

    /**
     * Gates both the share context entry and the toolbar share handler.
     */
    private boolean shareEnabled = true;
    /**
     * Decides whether the toolbar share item is kept and pinned, or removed.
     */
    private boolean shareVisible = true;

    /**
     * On connect, gives the service this playlist when the service has none, or an empty one. When
     * the service already holds the same playlist, the activity adopts the service's object
     * instead. Then it runs the cache repair, attempts autoplay once, and refreshes the menu. A
     * service holding a different playlist is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            audioBound = true;
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none, so it is replaced outright.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // After this assignment, the activity and the service share one Playlist
                    // object, so index, shuffle and repeat changes made here reach the service
                    // directly.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Runs the repair once the audio service is known, so that play statuses can be
                // synced.
                startCacheUpdate();

                // Here autoplay runs whatever the service's state is, unlike the stopped-or-paused
                // test in setupAdapter.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        // Clearing the flag lets the next onStart bind again.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioBound = false;
        }
    };

    /**
     * On connect, points the cache at the shared file "audio_cache.dat", merges this screen's
     * "Podcast36271_cache.dat" into it, enables caching on the audio service when it plays this
     * playlist, gives the adapter the cache, and runs the repair pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // The same select-then-merge pair runs in onStart when the cache is already bound. The
            // LOADED broadcast for either file name starts another repair.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast36271_cache.dat");

            // Caching is enabled only for this playlist, so the setting is not applied to a
            // playlist that another screen handed to the service.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setCacheEnabled(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSnapshot(cacheService);
            }

            startCacheUpdate();
        }

        // The adapter's cache snapshot is cleared so that rows stop reading status from the lost
        // service.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            currentItem = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSnapshot((CacheSnapshot) null);
            }
        }
    };

    /**
     * Holds -1 until onCreate looks up the theme colour. The share fallbacks pass it when fetching
     * the app name.
     */
    int themeId = -1;

    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Shared by the shuffle toggle and setRepeatMode, so their messages replace each other.
     */
    private Toast toast = null;

    /**
     * Each tick applies the current titleVisible value to the time view and then flips it. For
     * example, the first tick hides the view, and the next one shows it again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Does nothing until the time view has been found by setCurrentTime.
                currentTimeView.setVisibility((titleVisible) ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * When coming back from the stopped state with an expandable playlist, the manager's status
     * decides the next step. EXPANDED runs a new expansion and stops there, and SAVED reloads the
     * JSON with a 24-hour max age. Any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.onActivityRestart();

            // The check happens only for expandable playlists, and AdLoader is told about the
            // restart in the same case.
            PlaylistStatus status = Podcast36271_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            // Reloading after a save lets the list pick up the file that onStop wrote.
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * DateUtils.HOUR_IN_MILLIS);
            }
        }
    }

    /**
     * Supplies the R.layout.audio_main layout to the base activity's content-view step.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast36271_activity_title);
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

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Reacts to cache service broadcasts. Status changes and finished cache-file loads redraw the
     * list, and a finished load also reruns the repair pass. A deletion of one of this playlist's
     * uris shows a toast, and error messages are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Any status change redraws the whole list, because the changed uri is not looked up.
            if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(url);
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action))
            {
                // The toast appears only when the deleted uri is in this playlist, so deletions
                // made for other playlists stay silent.
                String url = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    if (playlist != null)
                    {
                        int index = playlist.indexOfUri(url);
                        if (index != -1)
                        {
                            Toast.makeText(Podcast36271.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                // Only the shared file and this screen's file count. Loads of other screens' cache
                // files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast36271_cache.dat")))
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
                // Empty or missing messages are dropped rather than shown as blank toasts.
                String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                {
                    Toast.makeText(Podcast36271.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to audio service broadcasts only while the service plays this playlist. State changes
     * redraw the list, position changes move the seek bar and time, and errors replace the track
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The check runs before the action is read, so while another playlist is playing every
            // broadcast is ignored, errors included.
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
                // The position extra defaults to 0 when it is absent. Without a seek bar the time
                // text is not updated either.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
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
                // A null message keeps the current title, while an empty one clears it.
                String message = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Takes playlists from the manager. LOADED and EXPANDED both adopt the manager's current
     * playlist with repeat OFF and the default shuffle mode, merge it with the service's playlist,
     * fill the list and refresh the menu. LOADED also saves the playlist. NOT_LOADED falls back to
     * expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garvalix.alquranfull.quranmp3.Podcast36271.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated against the old playlist, before the new one is adopted. It is true
                // when the service is bound and holds either no playlist or the same playlist. For
                // example, a service holding this playlist gives true, one holding another gives
                // false, and an unbound service gives false.
                boolean autoPlay = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Reads the playlist the manager published in its static slot, and ignores the
                // broadcast when the slot is empty.
                Playlist newPlaylist = Podcast36271_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setCurrentPlaylistFromService(playlist);

                    setupAdapter();
                    // Writes the loaded playlist back, including the reset modes, unless no
                    // playlist was published.
                    savePlaylist();

                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.garvalix.alquranfull.quranmp3.Podcast36271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // expand if we couldn't load.
                expandPlaylist();
            }
            else if ("com.garvalix.alquranfull.quranmp3.Podcast36271.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same test as in the loaded branch, taken before the playlist field changes.
                boolean autoPlay = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast36271_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistFromService(playlist);
                    setupAdapter();
                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when the manager published no playlist.
                hideRefreshProgress();
            }
            else if ("com.garvalix.alquranfull.quranmp3.Podcast36271.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.garvalix.alquranfull.quranmp3.Podcast36271.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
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
     * Registered for both outcomes of SetRingtoneService, and takes no action on either.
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

    private int flagsX = -536870913;
    private int flagsY = -536870913;

    private TextView currentTimeView;
    private boolean titleVisible = false;

    /**
     * Created on the thread that constructs the activity, which is the main thread, so every
     * runnable posted to it runs on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Copies the service's position to the seek bar and time text, and reschedules itself one
     * second later while the service is playing. It stops by itself once playback pauses or stops,
     * and it does nothing without the service or the seek bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means there is no position, and the time is shown as
                    // "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Rescheduling through the seek bar ties the callback to that view's message
                    // queue.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Binds the audio service unless it is already bound or binding, and starts and binds the
     * cache service. When the cache is already bound, it reloads the cache files instead. Then it
     * registers the four local receivers that onStop unregisters.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Read on every start, so a preference change made elsewhere takes effect on return.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // Both flags are checked, so a second onStart while a bind is still pending does not bind
        // again.
        if (!audioBound && !audioBinding)
        {
            audioBinding = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Starting as well as binding keeps the cache service running after onStop unbinds.
        // BIND_IMPORTANT asks the system to treat the service as important to this foreground
        // client.
        if (!cacheBound && !cacheStarted)
        {
            cacheStarted = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            // The application context is used for the start, while the bind goes through the
            // activity and is undone in onStop.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null)
        {
            // Repeats the connection's select-then-merge pair, so that changes made by another
            // screen's cache file are merged on return.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast36271_cache.dat");
        }
        // Registered only when null, matching the unregister-and-null steps in onStop.
        if (cacheReceiver == null)
        {
            IntentFilter iff = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            iff.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            iff.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            iff.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            iff.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED");
            iff.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            iff.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            iff.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, iff);
            }
        }
        // Covers all five action broadcasts that AudioServiceReceiver handles.
        if (audioServiceReceiver == null)
        {
            IntentFilter iff = new IntentFilter("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            iff.addAction("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iff.addAction("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            iff.addAction("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            iff.addAction("com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            iff.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, iff);
            }
        }

        // Both ringtone outcomes are received.
        if (ringtoneReceiver == null)
        {
            IntentFilter iff = new IntentFilter("com.garvalix.alquranfull.quranmp3.SetRingtoneService.RINGTONE_SET");
            iff.addAction("com.garvalix.alquranfull.quranmp3.SetRingtoneService.ERROR");
            iff.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, iff);
            }
        }

        // Covers the five manager broadcasts, for this screen's action prefix only.
        if (playlistReceiver == null)
        {
            IntentFilter iff = new IntentFilter("com.garvalix.alquranfull.quranmp3.Podcast36271.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iff.addAction("com.garvalix.alquranfull.quranmp3.Podcast36271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iff.addAction("com.garvalix.alquranfull.quranmp3.Podcast36271.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iff.addAction("com.garvalix.alquranfull.quranmp3.Podcast36271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iff.addAction("com.garvalix.alquranfull.quranmp3.Podcast36271.PlaylistManager.broadcast.ERROR");
            iff.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, iff);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change. onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Applies a repeat mode to the service and to this playlist, stores it as "REPEAT_MODE" in a
     * named preference file, and shows msg as a toast when it is non-empty. Menu items pass null,
     * while the repeat button passes a description.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // The named file is shared with any code that opens the same preference name, not private
        // to this activity.
        SharedPreferences prefs = getSharedPreferences("com.garvalix.alquranfull.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            if (msg != null && msg.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Group ids for context-menu actions, needed because the item id already holds the row index.
     * Groups 1 to 3 also serve as pendingType values and permission request codes, and
     * onRequestPermissionsResult's cases 1, 2 and 3 depend on these exact numbers.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_INFO = 6;
    /**
     * The download and playback groups from 11 to 19 are added only in onCreateItemContextMenu and
     * dispatched in onContextItemSelected.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;
}
