/*
 * Shows one episode of the Podcast11060 playlist and drives its playback, streaming, download and
 * deletion through two bound services: AudioService plays audio, and AudioCacheService holds
 * cached files, saved positions and a status for each file. onStart takes the playlist from
 * Podcast11060_PlaylistManager, loads the episode at trackIndex into the views, binds both
 * services and registers three local broadcast receivers; onStop saves the cache, unbinds the
 * services and unregisters the receivers. Because the services connect asynchronously, most
 * methods null-check them before use. User actions become PLAY, PAUSE or STOP intents to
 * AudioService or direct calls on the cache service, and the results come back as broadcasts whose
 * handlers refresh the status line, seek bar, buttons and menu items, but only when the broadcast
 * concerns the file at trackIndex.
 */
package com.garvalix.alquranfull.quranmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalix.alquranfull.quranmp3.AudioService.PlaybackState;
import com.garvalix.alquranfull.quranmp3.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail screen for one playlist entry. The playlist, trackIndex and the two service references
 * are the state that most methods below read, and any of them may be null or -1 between lifecycle
 * callbacks.
 */
public class Podcast11060_Episode extends AndromoActivity {

    /**
     * Static, so it is shared by every instance of this activity; isParentReachable passes it this
     * activity and the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Control downloads in this activity
    private static boolean downloadsEnabled = true;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Playlist
    private Playlist playlist;

    // Track
    int podcastId = -1;
    /**
     * Index into playlist of the episode being shown; -1 means nothing is loaded yet. loadTrack
     * assigns it only when playlist.getItem returns an item. It is saved under "Track" when the
     * activity is recreated, and broadcast handlers compare it with the service's index to decide
     * whether an event belongs to this screen.
     */
    private int trackIndex = -1;

    // Options menu
    private boolean showShareItem = true;
    /**
     * Captured in onCreateOptionsMenu and null until the menu is first created;
     * updateGotoTrackItem and updateMenuItems check for null before toggling visibility.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Mode used by the play button and by the context menu's Play entry; it starts as STREAM and
     * is replaced by the preference value on every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;

    private final Handler handler = new Handler();

    /**
     * Tint for the play and pause icons and colour for the time, status, track and date texts;
     * applyToolbarColor overwrites it from the toolbar swatch or from the toolbar theme.
     */
    private int iconColor = 0xDFFFFFFF;
    private int toolbarColor;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Kept as single instances so updatePlayPauseButtons can switch the buttons container between
     * them without allocating a new listener on every state change.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Looks the seek bar up lazily because onStop clears the field. Callers still null-check the
     * result, because the layout may not contain the view.
     */
    private SeekBar getSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's status for uri and uses fallback only when the service is
     * unbound or reports NONE. For example, with the cache service connected and the file
     * DOWNLOADED, a Playing state shows the DOWNLOADED label; with no cache service the result is
     * simply the fallback, such as PLAYING.
     */
    private CacheState resolveCacheState(String uri, CacheState fallback) {
        CacheState status = cacheService != null ? cacheService.getStatus(uri) : CacheState.NONE;
        if (status != CacheState.NONE) return status;
        return fallback;
    }

    /**
     * Chooses the colour for the player controls. A foregroundColor of 0xFFFFFFFF means "take it
     * from the theme": the text colour of the toolbar_theme attribute's theme is used, and if that
     * attribute resolves to 0, iconColor keeps its previous value. Any other value becomes
     * iconColor directly. Each view is looked up and skipped when absent, so calling this before
     * the controls exist does nothing harmful.
     */
    private void applyToolbarColor(int foregroundColor) {
        if (foregroundColor == 0xFFFFFFFF) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                foregroundColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                iconColor = foregroundColor;
            }
        } else {
            iconColor = foregroundColor;
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if(playImage != null) {
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if(pauseImage != null) {
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentText = (TextView)findViewById(R.id.time_current);
        if(currentText != null) {
            currentText.setTextColor(iconColor);
        }

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if(statusText != null) {
            statusText.setTextColor(iconColor);
        }

        TextView totalText = (TextView)findViewById(R.id.time_total);
        if(totalText != null) {
            totalText.setTextColor(iconColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if(trackText != null) {
            trackText.setTextColor(iconColor);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(iconColor);
        }
    }

    /**
     * Writes the label for a cache state into the status text. STOPPED and READY clear the line;
     * every other state shows its getLabel text. The view reference is kept after the first
     * successful lookup and is cleared again in onStop.
     */
    private void updateStatus(CacheState status) {
        if(statusText == null) statusText = (TextView)findViewById(R.id.status_text);
        if(statusText != null) {
            if(status == CacheState.STOPPED || status == CacheState.READY) {
                // Clear status
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Starts the episode at trackIndex in a way that depends on the item's kind. Local and asset
     * items go straight to AudioService, and live streams are ignored here. Downloadable items
     * need the cache service: a cached file plays from the cache; an uncached one streams when
     * type is STREAM; otherwise a download is requested, provided the file is not already queued,
     * downloading, downloaded or playing. The playlist is handed to the service first, so that
     * TRACK_INDEX in the intent refers to the same list.
     */
    private void startPlayback( PlayerType type) {
        if ( playlist != null && playlist.isValidIndex( trackIndex)) {
            if ( audioService != null) {
                audioService.setPlaylist( playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);
            }

            AudioItem trackItem = playlist.getItem( trackIndex);
            if ( trackItem != null) {
                if ( trackItem.isLocal() || trackItem.isAsset()) {
                    // Each PLAY intent carries the track index, the player type 2 that the state
                    // receiver later filters on, and the seek bar position, so playback resumes
                    // where the bar shows. The same position is stored in the cache before the
                    // service starts.
                    Intent serviceIntent = new Intent( "com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    serviceIntent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
                    if ( cacheService != null) {
                        cacheService.setProgress( trackItem.uri, seekPosition);
                    }
                    updateStatus( CacheState.PLAYING);
                    startAudioService( serviceIntent);
                } else if (trackItem.isLiveStream()) {
                    // Do nothing
                } else if ( trackItem.isDownloadable()) {
                    if (cacheService != null) {
                        if ( cacheService.isCached( trackItem.uri)) {
                            Intent serviceIntent = new Intent( "com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            serviceIntent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress( trackItem.uri, seekPosition);
                            // The label is STREAMING only when the service is already streaming
                            // this same file; otherwise a cached file shows PLAYING.
                            CacheState playState = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheState.STREAMING : CacheState.PLAYING;
                            updateStatus( playState);
                            startAudioService( serviceIntent);
                        } else if (type == PlayerType.STREAM) {
                            Intent serviceIntent = new Intent( "com.garvalix.alquranfull.quranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            serviceIntent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress( trackItem.uri, seekPosition);
                            // This mirrors the cached case: the label is STREAMING unless the
                            // service is already playing this file locally.
                            CacheState streamState = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()) ? CacheState.PLAYING : CacheState.STREAMING;
                            updateStatus( streamState);
                            startAudioService( serviceIntent);
                        } else if (isDownloadable( trackItem.uri)) {
                            // Download path. The seek position is stored first, so playback after
                            // the download can resume there. The true argument differs from the
                            // false passed by the Download menu entries, the same difference as
                            // the AUTOPLAY extra set in their intent fallbacks. A refused request
                            // or missing external storage is reported with a toast, and an empty
                            // uri does nothing.
                            String url = trackItem.uri;
                            if (url != null && url.length() > 0) {
                                if (StorageUtils.isStorageAvailable()) {
                                    cacheService.setProgress( trackItem.uri, getSeekPosition());
                                    boolean requested = cacheService.downloadFile( url, true);
                                    if (!requested) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons and points the buttons container at the
     * matching listener. A tap on the container therefore pauses while playing and plays
     * otherwise. Views are looked up once and then kept.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if ( playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if ( buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if ( playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if ( pauseButton != null) {
            pauseButton.setVisibility( isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when a new download may be requested for uri: the cache service is bound and the file
     * is not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Any other state, including NONE,
     * CANCELLED or ERROR, allows a new request.
     */
    private boolean isDownloadable(String uri) {
        if(cacheService == null) return false;
        CacheState status = cacheService.getStatus(uri);
        return status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
    }

    /**
     * Shows the playlist entry at trackNumber and makes it the current trackIndex. A null
     * playlist, or an index for which getItem returns null, leaves everything unchanged. After
     * filling in the title, position, date and description, it refreshes the status, download bar,
     * duration, saved position, menu items and play state, then logs a Show Track analytics event.
     * It therefore serves both for the first load and for switching tracks.
     */
    private void loadTrack(int trackNumber) {
        if(playlist != null) {
            AudioItem trackItem = playlist.getItem(trackNumber);
            if(trackItem != null) {
                this.trackIndex = trackNumber;

                // Get track info
                String trackTitle = trackItem.title;
                String trackDate = trackItem.date;
                String trackDescription = trackItem.description;

                // Format date
                String formattedDate = "";
                // Dates are shown relative to now, with abbreviated units and months. If
                // DateParser cannot parse the string, the raw text is shown instead; a null or
                // empty date hides the date view.
                if (trackDate != null && trackDate.length() > 0) {
                    Date date = DateParser.parse(trackDate);
                    Date today = new Date();
                    if (date != null) formattedDate = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else formattedDate = trackDate;
                }

                // Set title
                TextView titleView = (TextView)findViewById(R.id.title_text);
                if(titleView != null) titleView.setText(trackTitle);

                // Set track number
                TextView trackText = (TextView)findViewById(R.id.track_text);
                if(trackNumber != -1 && playlist != null) {
                    // Shown one-based: trackNumber 0 in a 12-item playlist is formatted with the
                    // arguments 1 and 12.
                    String trackNumberString = getString(R.string.x_of_y, (trackNumber + 1), playlist.size());
                    if(trackText != null) {
                        trackText.setText(trackNumberString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                // Set date
                TextView dateText = (TextView)findViewById(R.id.date_text);
                if(formattedDate != null && formattedDate.length() > 0) {
                    if(dateText != null) {
                        dateText.setText(formattedDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                // Set description
                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                if(descriptionText != null) descriptionText.setText(trackDescription != null ? trackDescription : getString(R.string.no_description));

                // Set artist
                String artistCaption = "";
                TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                if(artistCaption.length() > 0) {
                    if(artistHeadingText != null) artistHeadingText.setVisibility(View.VISIBLE);
                    if(artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                    if(artistText != null) {
                        artistText.setText(artistCaption);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeadingText != null) artistHeadingText.setVisibility(View.GONE);
                    if(artistLineView != null) artistLineView.setVisibility(View.GONE);
                    if(artistText != null) artistText.setVisibility(View.GONE);
                }

                // Update cache status from cache
                String uri = trackItem.uri;

                updateCacheStatus( uri);

                // The download bar is kept only while this file is still DOWNLOADING, so a bar
                // left from a previous track disappears when the track changes.
                if ( getCacheStatus( uri) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Set duration
                if ( trackItem.duration > 0) {
                    String durationText = TimeFormatter.formatSeconds( trackItem.duration);
                    setTotalTime( durationText);

                    // The duration is multiplied by 1000 to put the bar's maximum on the same
                    // scale as the positions later passed to formatMillis; a duration of 125 gives
                    // a maximum of 125000. A duration of 0 or less leaves the maximum and the
                    // total time unchanged.
                    if ( getSeekBar() != null) getSeekBar().setMax( trackItem.duration * 1000);
                }

                // The saved position is restored before updateStateUi. When the service is playing
                // this track, updateSeekBar then replaces it with the live position.
                restoreSeekProgress( uri);

                updateGotoTrackItem();
                updateMenuItems();
                updateStateUi();

                // The analytics category wraps the activity name found by podcastId, as in
                // "Podcast (name)", and the track title is the label.
                getActivityTitleForAnalytics();
                String trackName = AppUtils.getActivityName( this, podcastId);
                String categoryName = "Podcast (" + trackName + ")";
                Analytics.logEvent(categoryName, "Show Track", trackTitle);
            }
        }
    }

    /**
     * True when the bound service holds this screen's playlist, whichever track it is on.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist());
    }

    private boolean isDownloading(String uri) {
        if(cacheService == null) return false;
        CacheState status = cacheService.getStatus(uri);
        return status == CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index, not the service's index, with the shown track.
     */
    private boolean isCurrentTrack() {
        return playlist != null ? (playlist.getCurrentIndex() == trackIndex) : false;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if(cacheService == null) return false;
        CacheState status = cacheService.getStatus(uri);
        return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }

    /**
     * Stricter than isPlaylistPlaying: the service must also be on the shown track. A true result
     * implies audioService is non-null, which callers rely on before calling the service.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Null or empty uris never match, so broadcasts without a file are ignored. getCurrentFile
     * itself returns an empty string when nothing is loaded.
     */
    private boolean isCurrentFile(String uri) {
        if ( uri != null && uri.length() > 0) {
            String currentUri = getCurrentFile();
            return uri.equals(currentUri);
        } else {
            return false;
        }
    }

    /**
     * Pauses only when the service is on this playlist and this track, so one episode's screen
     * cannot pause a different episode. The cache entry is marked PAUSED before the PAUSE intent
     * is sent.
     */
    private void pausePlayback() {
        if ( audioService != null && playlist != null) {
            boolean isPlaying = playlist.isSamePlaylist( audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
            if ( isPlaying) {
                // Update cache status
                if ( cacheService != null) cacheService.setStatus( getCurrentFile(), CacheState.PAUSED);
                Intent serviceIntent = new Intent( "com.garvalix.alquranfull.quranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService( serviceIntent);
            }
        }
    }

    /**
     * startService comes first, so the service, being started, keeps running after this activity
     * unbinds in onStop. If there is no binding yet, one is requested, and audioBinding stops
     * onStart from binding a second time. When the service is already bound, onServiceConnected
     * will not run again, so the seek bar is refreshed here instead.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Skips ids already present in the menu, so the same entry is never added twice.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId, int menuItemText) {
        if ( menu.findItem( menuItemId) == null) {
            menu.add(Menu.NONE, menuItemId, Menu.NONE, menuItemText);
        }
    }

    /**
     * Returns NONE when the cache service is unbound, so callers can compare against real states
     * without their own null check.
     */
    private CacheState getCacheStatus( String uri) {
        CacheState status = CacheState.NONE;
        if ( cacheService != null) {
            status = cacheService.getStatus( uri);
        }
        return status;
    }

    /**
     * Current seek bar progress, or 0 when the bar is absent. PLAY intents send this value as
     * SEEK_TO.
     */
    private int getSeekPosition() {
        if ( getSeekBar() != null) {
            return getSeekBar().getProgress();
        } else {
            return 0;
        }
    }

    private void setStatusMessage( String statusMessage) {
        if(statusText == null) statusText = (TextView)findViewById(R.id.status_text);
        if(statusText != null) statusText.setText(statusMessage);
    }

    /**
     * Uri of the shown episode, or an empty string when there is no playlist or no item at
     * trackIndex. Broadcast handlers compare incoming uris against it.
     */
    private String getCurrentFile() {
        String uri = "";
        if ( playlist != null) {
            AudioItem itemUri = playlist.getItem( trackIndex);
            if ( itemUri != null) {
                uri = itemUri.uri;
            }
        }
        return uri;
    }

    private void updateCacheStatus( String uri) {
        if ( cacheService != null) {
            updateStatus( cacheService.getStatus( uri));
        }
    }

    private void hideDownloadProgress() {
        if(downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Moves the seek bar and time text to the position stored in the cache for uri. A stored value
     * of 0 or less leaves both unchanged.
     */
    private void restoreSeekProgress(String uri) {
        if ( cacheService != null) {
            int seekPosition = cacheService.getProgress( uri);
            if ( seekPosition > 0 && getSeekBar() != null) {
                getSeekBar().setProgress( seekPosition);
                setCurrentTime( TimeFormatter.formatMillis( seekPosition));
            }
        }
    }

    /**
     * The go-to-current-track item is visible only when the service holds this playlist and the
     * playlist's current index differs from the shown track. The menu is invalidated only when
     * visibility actually changes, which avoids a rebuild on every broadcast.
     */
    private void updateGotoTrackItem() {
        if(gotoCurrentTrackItem != null) {
            boolean previousState = gotoCurrentTrackItem.isVisible();
            boolean newState = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
            if(previousState != newState) {
                gotoCurrentTrackItem.setVisible(newState);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String timeText) {
        if(totalTimeText == null) totalTimeText = (TextView)findViewById(R.id.time_total);
        if(totalTimeText != null) totalTimeText.setText(timeText);
    }

    /**
     * Keeps Download, Cancel download and Delete in step with the cache. Download shows for an
     * uncached downloadable file that may still be requested; Cancel shows while that file is
     * downloading; Delete shows once it is cached. With no cache service or no playlist, all three
     * are hidden. The menu is invalidated once at the end, and only if some visibility changed.
     */
    private void updateMenuItems() {
        boolean menuInvalidated = false;

        if(cacheService != null && playlist != null) {
            String uri = getCurrentFile();
            AudioItem trackItem = playlist.getItem(trackIndex);
            boolean downloadable = (trackItem != null) ? (trackItem.isDownloadable() && !cacheService.isCached(uri)) : false;

            if(downloadItem != null) {
                boolean previousState = downloadItem.isVisible();
                boolean newState = downloadable && isDownloadable(uri);
                if(previousState != newState) {
                    downloadItem.setVisible(newState);
                    menuInvalidated = true;
                }
            }

            if(cancelDownloadItem != null) {
                boolean previousState = cancelDownloadItem.isVisible();
                boolean newState = downloadable && isDownloading(uri);
                if(previousState != newState) {
                    cancelDownloadItem.setVisible(newState);
                    menuInvalidated = true;
                }
            }

            if(deleteItem != null) {
                boolean previousState = deleteItem.isVisible();
                boolean newState = (trackItem != null) && trackItem.isDownloadable() && cacheService.isCached(getCurrentFile());
                if(previousState != newState) {
                    deleteItem.setVisible(newState);
                    menuInvalidated = true;
                }
            }
        } else {
            if(downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuInvalidated = true;
            }
            if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuInvalidated = true;
            }
            if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuInvalidated = true;
            }
        }

        if(menuInvalidated) {
            supportInvalidateOptionsMenu();
        }
    }

    // ==== click listeners ====

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Plays in the preference-based mode and logs a Play analytics event.
            startPlayback( playMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast11060");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    // ==== state management handler ====

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * serviceBound and cacheServiceBound become true in the connection callbacks. audioBinding and
     * cacheBinding are set when a bind is requested, so onStart does not issue a second bind while
     * the first is still pending. onStop resets all four.
     */
    private boolean serviceBound;
    private boolean audioBinding;
    private boolean cacheServiceBound;
    private boolean cacheBinding;

    /**
     * The binder is a ServiceBinder whose serviceRef yields the AudioService instance. A null
     * instance ends the callback without marking the service bound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service) {
            // Get the local service instance
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            if ( audioService == null) return;

            // Update UI
            serviceBound = true;
            updateSeekBar();

            // Load playlist if not playing
            if ( playlist != null) {
                // Reconciles this screen's playlist with the service's. An empty service receives
                // this playlist. An equal playlist is adopted from the service, so both share its
                // current index and playback state. A different playlist is replaced only when it
                // is not preparing, playing or paused, so an episode from another screen keeps
                // playing. The options menu is then rebuilt, because go-to-current-track depends
                // on the outcome.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Use local playlist
                    audioService.setPlaylist( playlist);
                    audioService.playerType = 2;
                } else if ( playlist.isSamePlaylist(servicePlaylist)) {
                    // Used service playlist
                    playlist = servicePlaylist;
                } else if (servicePlaylist.playbackState != PlaybackState.Preparing
                        && servicePlaylist.playbackState != PlaybackState.Playing
                        && servicePlaylist.playbackState != PlaybackState.Paused) {
                    audioService.setPlaylist( playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();

                // Stop blinking if paused
                if (audioService != null) {
                    // If the service is paused on exactly this item, the time text stops blinking,
                    // matching the Paused branch of the state receiver.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused) {
                        AudioItem playlistTrackItem = playlist.getCurrentItem();
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (playlistTrackItem != null && playlistTrackItem.isSameAs(trackItem)) {
                            stopBlink();
                        }
                    }
                }
            } else {
                // Try to get playlist from service
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no local playlist, the service's playlist is taken over only if it uses
                // player type 2 and belongs to this screen: its className equals this class's
                // name, or this name contains its classNameFragment. The service's current track
                // is then shown.
                if ( servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = Podcast11060_Episode.this.getClass().getName();
                    String filter = servicePlaylist.classNameFragment;
                    if (className.equals(servicePlaylist.className) || className.contains(filter)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
        @Override
        public void onServiceDisconnected( ComponentName name) {
            // Clears only the connection state; audioBinding is reset in onStop.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Once connected, the shared cache file is selected and the podcast-specific cache file is
     * merged into it. The status line and menu items are then refreshed for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service) {
            // Get the local service instance
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            if ( cacheService != null) {
                // Load cache
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast11060_cache.dat");

                // Set play button state for current track
                if ( playlist != null) {
                    boolean isTrackPlaying = false;

                    AudioItem trackItem = playlist.getItem( trackIndex);
                    if ( trackItem != null) {
                        updateCacheStatus( trackItem.uri);

                        isTrackPlaying = audioService != null
                                && playlist.isSamePlaylist( audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex;
                        // The saved position is restored only when the service is not on this
                        // track; otherwise updateSeekBar shows the live position.
                        if ( !isTrackPlaying) {
                            restoreSeekProgress( trackItem.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    // ==== receivers ====

    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Handles the AudioService broadcasts registered in onStart and applies them only when they
     * concern this screen's track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String currentState = intent.getStringExtra( "com.garvalix.alquranfull.quranmp3.extra.STATE");
                int playerType = intent.getIntExtra( "com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra( "com.garvalix.alquranfull.quranmp3.extra.CURRENT_ITEM");
                // A state change counts as this screen's only when it comes from player type 2,
                // the playlist's current index is the shown track, and the broadcast item matches
                // the playlist's current item. Anything else resets the screen to idle: the seek
                // bar goes to zero, the play button shows and the time blinks.
                boolean isActiveEpisode = playerType == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs( playlist.getCurrentItem());
                if ( isActiveEpisode) {
                    PlaybackState playbackState = PlaybackState.valueOf( currentState);
                    // Playing shows the pause button and starts the seek bar updates. Paused stops
                    // the blink and shows PAUSED. Stopped rewinds the bar. Playing, Stopped and
                    // Preparing start the time blink, and Playing and Stopped prefer the cache
                    // status for the file. Preparing sets no status value; it only shows the
                    // buffering message for a downloadable file not yet in the cache.
                    updatePlayPauseButtons( playbackState == PlaybackState.Playing);
                    CacheState statusValue = null;
                    if ( playbackState == PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();
                        statusValue = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
                    } else if ( playbackState == PlaybackState.Paused) {
                        stopBlink();
                        statusValue = CacheState.PAUSED;
                    } else if ( playbackState == PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        statusValue = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
                    } else if ( playbackState == PlaybackState.Preparing) {
                        startBlink();
                        if ( playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if ((trackItem != null) && trackItem.isDownloadable() && (cacheService == null || !cacheService.isCached(trackItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    if(statusValue != null) {
                        updateStatus(statusValue);
                    }
                    // Go-to-current-track is re-evaluated only when playback starts.
                    if (PlaybackState.valueOf(currentState) == PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // Reset to default state
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if("com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only to the shown file. They move the seek bar and time
                // text and are saved in the cache, so the position survives leaving the screen.
                String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if(isCurrentFile(uri)) {
                    int position = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.SEEK_POSITION", 0);
                    if(getSeekBar() != null) {
                        seekBar.setProgress( position);
                        setCurrentTime( TimeFormatter.formatMillis( position));
                    }
                    if ( cacheService != null) {
                        cacheService.setProgress( uri, position);
                    }
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignore
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows a track change from the service only when this screen's playlist is the
                // one in the service and the index differs, so a screen showing an unrelated
                // playlist is not switched.
                int newTrackIndex = intent.getIntExtra("com.garvalix.alquranfull.quranmp3.extra.TRACK_INDEX", -1);
                if(newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.garvalix.alquranfull.quranmp3.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the service is bound.
                if(audioService != null) {
                    updateStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles download progress, cancellation and error broadcasts, and applies them only when
     * FROM_URI equals the shown file.
     */
    public class FileDownloaderReceiver extends  BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    long currentBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.garvalix.alquranfull.quranmp3.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows current of total, and the progress bar
                    // is scaled in the units returned by TimeFormatter.toKilobytes. The bar hides
                    // once current reaches total: 512 of 2048 keeps it visible, while 2048 of 2048
                    // hides it. A total of 0 or less shows only the bytes received so far.
                    if(totalBytes > 0) {
                        String message = context.getString(R.string.downloading_x_of_y_bytesize);
                        message = TimeFormatter.formatByteProgress(context, currentBytes, totalBytes, message);
                        setStatusMessage(message);
                        int currentUnits = TimeFormatter.toKilobytes(currentBytes);
                        int totalUnits = TimeFormatter.toKilobytes(totalBytes);

                        if(downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if(downloadProgress != null) {
                            downloadProgress.setMax(totalUnits);
                            downloadProgress.setProgress(currentUnits);
                            downloadProgress.setVisibility(currentUnits < totalUnits ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String message = context.getString(R.string.downloading_x_bytesize);
                        message = TimeFormatter.formatByteProgress(context, currentBytes, message);
                        setStatusMessage(message);
                    }

                    // Menu items are refreshed on each progress event, so Cancel download appears
                    // as soon as the file is downloading.
                    updateMenuItems();
                }
            } else if("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    updateStatus(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    // A non-empty error message from the downloader is shown inside the
                    // error_message string; otherwise the generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatus(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles AudioCacheService broadcasts. Like the other receivers, each branch ignores events
     * for files other than the shown one.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILENAME");
                // Reacts only to the two cache files selected in cacheConnection and onStart.
                if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast11060_cache.dat"))) {
                    updateMenuItems();
                }
            } else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The download finished or the file was already cached: the progress bar hides,
                // and the status becomes DOWNLOADED both in the view and in the cache entry.
                String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatus(CacheState.DOWNLOADED);

                    // Update cache
                    if ( uri != null && cacheService != null && playlist != null) {
                        // -1 marks "no service on this track". In that case only the DOWNLOADED status is
                        // stored. Otherwise the service's current position is saved along with it.
                        int offset = -1;
                        // isCurrentTrackPlaying guarantees that audioService is non-null for this
                        // call.
                        if ( isCurrentTrackPlaying()) {
                            offset = audioService.getPosition();
                        }
                        if ( offset != -1) {
                            cacheService.setProgressAndStatus( uri, offset, CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus( uri, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    // Set status message
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // After a deletion, the deleted message stays for 4 * 1000 + 1000 / 2 = 4500
                    // ms. The status is then recomputed: PLAYING or PAUSED from the service,
                    // otherwise the cache status of the shown file. The menu is refreshed at the
                    // same time.
                    if(handler != null) {
                        // Delayed clear message
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(audioService != null) {
                                    if(audioService.isPlaying()) {
                                        updateStatus(CacheState.PLAYING);
                                    } else if(audioService.isPaused()) {
                                        updateStatus(CacheState.PAUSED);
                                    } else if ( cacheService != null) {
                                        updateStatus(cacheService.getStatus(getCurrentFile()));
                                    }
                                } else if ( cacheService != null) {
                                    updateStatus(cacheService.getStatus(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4 * DateUtils.SECOND_IN_MILLIS + DateUtils.SECOND_IN_MILLIS / 2);
                    }
                    Toast.makeText(Podcast11060_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    updateStatus(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatus(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.FILE");
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    String statusCode = intent.getStringExtra("com.garvalix.alquranfull.quranmp3.extra.STATUS");
                    if(statusCode != null) {
                        // This branch reads the FILE extra rather than FROM_URI. The STATUS string
                        // must be a CacheState name, because valueOf converts it.
                        CacheState status = CacheState.valueOf(statusCode);
                        updateStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    // ==== lifecycle handlers ====

    private boolean timeVisible;

    /**
     * Each tick flips the current time text between visible and invisible. Blinking needs
     * currentTimeText, which is set only after setCurrentTime has looked it up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility( timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Does nothing until currentTimeText is known. The text is made visible when blinking starts.
     */
    private void startBlink() {
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility( View.VISIBLE);
        }
    }

    /**
     * Stops the timer without changing the text's visibility.
     */
    private void stopBlink() {
        if ( blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Seek bar refresher that reschedules itself. While the service is playing, it updates the bar
     * and time for the shown track and posts itself again one second later. It stops rescheduling
     * once the service is paused or stopped, or when onStop has cleared seekBar. On another track
     * it keeps rescheduling but leaves the bar alone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if ( audioService.isPlaying() || audioService.isPaused()) {
                    boolean isTrackPlaying = playlist != null
                            && playlist.isSamePlaylist( audioService.getPlaylist())
                            && audioService.trackIndex == trackIndex;
                    if ( isTrackPlaying) {
                        int currentPosition = audioService.getPosition();
                        // Positions of 0 or less are shown as 0:00.
                        if(currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    // If still playing, schedule for one second later
                    if ( audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11060_activity_title);

        // The controls are inflated from episode_controls into the music_controls stub. NO_ID
        // keeps whatever id the inflated root declares instead of overriding it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource( R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            playButton.setOnClickListener( playClickListener);
            // The play button, the pause button and the buttons container all open the same
            // context menu, built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setOnClickListener( pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if ( buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if ( buttonsView != null) {
            registerForContextMenu( buttonsView);
        }

        // podcastId is looked up from the Podcast11060 class name and later gives loadTrack its
        // analytics category.
        if ( podcastId == -1) {
            podcastId = AppUtils.getActivityIndex( this, Podcast11060.class.getName());
        }

        // trackIndex is restored from the "Track" key written by onSaveInstanceState; because it
        // is then no longer -1, onStart loads it.
        if(savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if(playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if(playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if(intent != null) {
                // When a playlist is held but no index was restored, the launching intent's
                // TRACK_INDEX chooses the episode, and the playlist is refreshed from
                // Podcast11060_PlaylistManager. A missing extra gives -1.
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11060_PlaylistManager.getCurrentPlaylist();
                loadTrack(newTrackIndex);
            }
        }

        // Load ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Set volume control stream
        setVolumeControlStream( AudioManager.STREAM_MUSIC);
        // 0xFFFFFFFF makes applyToolbarColor use the toolbar theme's text colour until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(0xFFFFFFFF);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11060_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Get items
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        // Stored so their visibility can be switched later as the cache state changes.
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is enabled, the share item is placed in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if(showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) shareItem.setIcon(R.drawable.ic_share_black_24dp);
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Builds the episode context menu according to the cache state. For a downloadable file not
     * yet cached, it offers download entries while a request may still be made, cancel while the
     * file is queued or downloading, stream when no playback or download is under way, and pause
     * or stop for the active track. Otherwise it offers play unless the track is playing, plus
     * pause and stop where they apply. Ids 11 to 19 match the cases in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if ( menu == null) return;

        menu.setHeaderTitle( R.string.audio_context_menu_title);

        if ( cacheService == null || playlist == null) return;

        AudioItem trackItem = playlist.getItem( trackIndex);
        boolean downloadable = trackItem != null ? (trackItem.isDownloadable() && !cacheService.isCached(getCurrentFile())) : false;
        if ( downloadable) {
            // Download
            if (downloadsEnabled && isDownloadable( getCurrentFile())) {
                addMenuItem( menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem( menu, 12, R.string.audio_context_menu_download);
            }
            // Cancel appears while the file is QUEUED or DOWNLOADING, whatever downloadsEnabled
            // says.
            if (isQueuedOrDownloading( getCurrentFile())) {
                addMenuItem( menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Play
            CacheState cacheStatus = getCacheStatus( getCurrentFile());
            // Stream is offered only when the file is not streaming, downloading, downloaded,
            // playing or paused.
            boolean isStreamAvailable = cacheStatus != CacheState.STREAMING && cacheStatus != CacheState.DOWNLOADING
                    && cacheStatus != CacheState.DOWNLOADED && cacheStatus != CacheState.PLAYING && cacheStatus != CacheState.PAUSED;
            if ( isStreamAvailable) {
                addMenuItem( menu, 14, R.string.audio_context_menu_stream);
            }
            // Each audioService call is guarded by isCurrentTrackPlaying, which is false when the
            // service is unbound.
            if ( isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItem( menu, 16, R.string.audio_context_menu_pause);
            }
            if ( isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem( menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            // With no service bound, isCurrentTrackPlaying is false, so the condition
            // short-circuits and Play is always added without calling audioService.
            if ( audioService == null) {
                if ( !isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem( menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if ( !isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem( menu, 15, R.string.audio_context_menu_play);
                }
                if ( isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem( menu, 16, R.string.audio_context_menu_pause);
                }
                if ( isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem( menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }
        // Rewind is offered whenever the bar is past 0, even for a track the service is not on;
        // its handler acts only if this playlist is in the service.
        if ( seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem( menu, 18, R.string.audio_context_menu_rewind);
        }
        // Delete is offered for any cached file; past the early return, cacheService is known to
        // be non-null.
        if (cacheService.isCached( getCurrentFile())) {
            addMenuItem( menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Moves the screen to the track the playlist marks as current; -1 means there is no
            // current track.
            case R.id.goto_current_track:
                if(playlist != null) {
                    int currentTrackNumber = playlist.getCurrentIndex();
                    if ( currentTrackNumber != -1) {
                        loadTrack(currentTrackNumber);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Download without autoplay: a direct call when the cache service is bound, otherwise
            // a DOWNLOAD intent with AUTOPLAY false that starts the service to handle it.
            case R.id.download:
                if ( cacheService != null) {
                    cacheService.downloadFile( getCurrentFile(), false);
                } else {
                    intent = new Intent( "com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if ( cacheService != null) {
                    cacheService.cancelDownload( getCurrentFile());
                }
                return true;
            // Delete follows the same pattern: a direct call when bound, otherwise a DELETE
            // intent.
            case R.id.delete:
                if ( cacheService != null) {
                    cacheService.deleteCachedFile( getCurrentFile());
                } else {
                    intent = new Intent( "com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra( "com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            // Stop is sent only while the service holds this playlist, whichever track it is on.
            case R.id.stop:
                if ( isPlaylistPlaying()) {
                    intent = new Intent( "com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Rewind seeks the service to 0 and clears the saved position of the playlist's
            // current item. The bar is reset only when the service is on the shown track, since
            // otherwise the bar shows a different file's saved position.
            case R.id.rewind:
                if ( isPlaylistPlaying()) {
                    audioService.seekTo( 0);
                    if ( cacheService != null && playlist != null) {
                        AudioItem trackItem = playlist.getCurrentItem();
                        if ( trackItem != null) {
                            cacheService.setProgress( trackItem.uri, 0);
                        }
                    }
                    if ( getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress( 0);
                        setCurrentTime( "0:00");
                    }
                }
                return true;
            case R.id.share:
                // The activity title is used when there is no playlist.
                String trackName = getTitle().toString();
                if(playlist != null) {
                    String shareText = "";
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if(trackItem != null) {
                        String trackTitle = trackItem.title;
                        String trackAuthor = trackItem.artist;
                        String trackShow = trackItem.album;
                        String trackDate = trackItem.date;
                        // Details go in parentheses after the title: author, then show, then a
                        // formatted date, separated by commas, with empty parts skipped. For title
                        // T, author A, show S and a parsable date D, the text is "T (A, S, D)
                        // uri". With only show and date it is "T (S, D) uri", and with none of
                        // them it is "T uri".
                        boolean hasDetails = (trackAuthor != null && trackAuthor.length() > 0) || (trackShow != null && trackShow.length() > 0) || (trackDate != null && trackDate.length() > 0);
                        String detailsText = hasDetails ? (trackTitle + " (") : trackTitle;
                        Date publicationDate = null;
                        if(trackAuthor != null && trackAuthor.length() > 0) {
                            detailsText += trackAuthor;
                            if(trackShow != null && trackShow.length() > 0) {
                                detailsText += ", " + trackShow;
                            }
                            if(trackDate != null && trackDate.length() > 0) {
                                publicationDate = DateParser.parse(trackDate);
                                if(publicationDate != null) {
                                    int formatFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                                    detailsText += ", " + DateUtils.formatDateTime(this, publicationDate.getTime(), formatFlags);
                                }
                            }
                        } else if(trackShow != null && trackShow.length() > 0) {
                            detailsText += trackShow;
                            if(trackDate != null && trackDate.length() > 0) {
                                publicationDate = DateParser.parse(trackDate);
                                if(publicationDate != null) {
                                    int formatFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                                    detailsText += ", " + DateUtils.formatDateTime(this, publicationDate.getTime(), formatFlags);
                                }
                            }
                        } else if(trackDate != null && trackDate.length() > 0) {
                            publicationDate = DateParser.parse(trackDate);
                            if(publicationDate != null) {
                                int formatFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                                detailsText += DateUtils.formatDateTime(this, publicationDate.getTime(), formatFlags);
                            }
                        }
                        if(hasDetails) {
                            detailsText += ")";
                        }
                        shareText = detailsText + " " + trackItem.uri;
                    }
                    trackName = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped by the listening_to string and sent as plain text with
                // ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, trackName));
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Handles context menu ids 11 to 19. Cases that break out of the switch (Stream, Play, and
     * Download and play once an item is found) reach the Play analytics event at the end; cases
     * that return skip it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        PlayerType trackType;

        switch (item.getItemId()) {
            case 14: // Stream
                trackType = PlayerType.STREAM;
                startPlayback( trackType);
                break;
            case 12: { // Download
                if(cacheService != null) {
                    cacheService.downloadFile(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", false );
                    startService(intent);
                }
                return true;
            }
            case 11: { // Download and play
                if(playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // A fresh request code from RequestCodes.next keeps this PendingIntent
                        // distinct from those created for other tracks. It is passed to the cache
                        // service with autoplay enabled, either directly or as the AUTOPLAY_INTENT
                        // extra.
                        int notificationId = RequestCodes.next();
                        PendingIntent notificationIntent = Podcast11060.createServicePendingIntent(this, playlist, trackIndex, trackItem.title, notificationId);
                        if ( cacheService != null) {
                            cacheService.downloadFile( getCurrentFile(), false, true, notificationIntent);
                        } else {
                            intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.AUTOPLAY_INTENT", notificationIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }
            case 13: // Cancel download
                if ( cacheService != null) {
                    cacheService.cancelDownload( getCurrentFile());
                }
                return true;
            // Play uses the preference-based mode. Stream forces PlayerType.STREAM, which makes
            // startPlayback stream an uncached file instead of downloading it.
            case 15: // Play
                trackType = playMode;
                startPlayback( trackType);
                break;
            case 16: // Pause
                if ( isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17: // Stop
                if ( isPlaylistPlaying()) {
                    intent = new Intent( "com.garvalix.alquranfull.quranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService( intent);
                }
                return true;
            case 18: // Rewind
                if ( isPlaylistPlaying()) {
                    audioService.seekTo( 0);
                    if ( cacheService != null && playlist != null) {
                        AudioItem trackItem = playlist.getCurrentItem();
                        if ( trackItem != null) {
                            cacheService.setProgress( trackItem.uri, 0);
                        }
                    }
                    if ( getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress( 0);
                        setCurrentTime( "0:00");
                    }
                }
                return true;
            case 19: // Delete
                if(cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected( item);
        }

        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast11060");

        return true;
    }

    /**
     * A swatch background other than 0xFFFFFFFF colours the controls and the header. The
     * foreground is always passed on, where 0xFFFFFFFF again means the toolbar theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != 0xFFFFFFFF) {
            toolbarColor = backgroundColor;
            LinearLayout buttons = (LinearLayout) findViewById(R.id.music_controls);
            if (buttons != null) {
                buttons.setBackgroundColor(toolbarColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if ( header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    /**
     * Loads the banner again when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner( this, adLayout);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState( bundle);
        // Only trackIndex is saved; onStart fetches the playlist again from
        // Podcast11060_PlaylistManager.
        bundle.putInt("Track", trackIndex);
    }

    /**
     * Runs on every return to the foreground. It reloads the track, reads the play mode, binds any
     * service not yet bound, registers the receivers and refreshes the seek bar. The playlist is
     * fetched only when none is held, so a playlist adopted from the service is kept.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Find playlist and load track
        if(playlist == null) playlist = Podcast11060_PlaylistManager.getCurrentPlaylist();
        if(playlist != null) {
            // A restored or already loaded trackIndex takes priority over the launching intent.
            if(this.trackIndex != -1) {
                int newIndex = this.trackIndex;
                loadTrack(newIndex);
            } else {
                Intent intent = getIntent();
                if(intent != null) {
                    int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if(newIndex != -1) {
                        loadTrack(newIndex);
                    }
                }
            }
        }

        // Set default play mode
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind audio service
        if(!serviceBound && !audioBinding) {
            // This only binds the audio service. startService is called on it later by
            // startAudioService when playback is requested, or by the pause and stop actions.
            audioBinding = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.garvalix.alquranfull.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind cache service
        if(!cacheServiceBound && !cacheBinding) {
            // The cache service is both started and bound, with BIND_IMPORTANT. If it is still
            // bound from before, its cache files are reloaded instead, because cacheConnection's
            // callback will not run again.
            cacheBinding = true;
            Intent intent = new Intent("com.garvalix.alquranfull.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if ( cacheServiceBound && cacheService != null) {
            // Load cache
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast11060_cache.dat");
        }

        // Register receivers
        if(audioServiceReceiver == null) {
            // Receivers are created once per start and registered with LocalBroadcastManager, so
            // they receive only broadcasts sent through it within this process. onStop unregisters
            // and clears them, so these null checks register them again on the next start.
            IntentFilter filter = new IntentFilter( "com.garvalix.alquranfull.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction( "com.garvalix.alquranfull.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction( "com.garvalix.alquranfull.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction( "com.garvalix.alquranfull.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction( "com.garvalix.alquranfull.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if(cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.garvalix.alquranfull.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if(cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        // Refreshes from the service if it is already bound; otherwise onServiceConnected does
        // this.
        updateSeekBar();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Cache state is saved before the cache service reference is cleared. Both services are
        // then unbound, the receivers unregistered and the view references dropped, and onStart
        // reverses each step.
        super.onStop();

        // Save cache
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbind audio service
        if(serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            audioBinding = false;
            audioService = null;
        }

        // Unbind cache service
        if(cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        // Unregister receivers
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if(cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Release references
        statusText = null;
        // statusText and seekBar are looked up again lazily after the next start.
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reuses this activity for a new episode. The intent replaces the current one, so later
     * getIntent calls see it. The playlist is refreshed from Podcast11060_PlaylistManager when the
     * manager has one, and the new TRACK_INDEX is loaded; a missing index keeps the shown track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if(intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast11060_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null) playlist = newPlaylist;
            int newTrackIndex =  intent.getIntExtra("TRACK_INDEX", -1);
            if(newTrackIndex != -1) {
                // Load new track from the new playlist
                loadTrack(newTrackIndex);
            }
        }
    }

    // ==== audio service control ====

    private void updateStateUi() {
        // Brings the buttons, blink and status into line with the service's playback state. It
        // mirrors the STATE_CHANGED handling but reads the state directly, and it does nothing
        // while the service is unbound.
        if ( audioService != null) {
            updatePlayPauseButtons( audioService.isPlaying());

            CacheState statusValue = null;
            PlaybackState state = audioService.getPlaybackState();
            if ( state == PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                statusValue = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
            } else if ( state == PlaybackState.Paused) {
                stopBlink();
                statusValue = CacheState.PAUSED;
            } else if ( state == PlaybackState.Stopped) {
                resetSeekBar();
                startBlink();
                statusValue = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
            } else if ( state == PlaybackState.Preparing) {
                startBlink();
                if ( playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isDownloadable() && (cacheService == null || !cacheService.isCached(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
            if(statusValue != null) {
                updateStatus(statusValue);
            }
        }
    }

    /**
     * Rewinds only the display; the position saved in the cache is left untouched.
     */
    private void resetSeekBar() {
        if ( seekBar == null) {
            seekBar = (SeekBar)findViewById( R.id.seekbar);
        }
        if ( seekBar != null) {
            seekBar.setProgress( 0);
        }
        setCurrentTime( "0:00");
    }

    /**
     * Finds the seek bar again on each call, because onStop clears it. If the service has not
     * prepared a file or is on another track, the bar shows this file's saved position from the
     * cache, or 0 if there is none. Otherwise it takes the service's duration and position,
     * updates both time texts and, while playing, starts the one-second progressUpdater loop.
     */
    private void updateSeekBar() {
        // Update seekbar
        seekBar = (SeekBar)findViewById( R.id.seekbar);
        if ( seekBar != null && audioService != null) {
            boolean trackPlaying = playlist != null && playlist.isSamePlaylist( audioService.getPlaylist())
                    && audioService.trackIndex == trackIndex;
            if ( !audioService.isPrepared() || !trackPlaying) {
                // Seek to progress from cache
                AudioItem trackItem = playlist != null ? playlist.getItem( trackIndex) : null;
                if ( cacheService != null && trackItem != null) {
                    int progressTime = cacheService.getProgress( trackItem.uri);
                    if ( progressTime > 0) {
                        seekBar.setProgress( progressTime);
                        setCurrentTime( TimeFormatter.formatMillis( progressTime));
                    } else {
                        seekBar.setProgress( 0);
                        setCurrentTime( "0:00");
                    }
                } else {
                    seekBar.setProgress( 0);
                }
            } else {
                // Set maximum value
                seekBar.setMax( audioService.getDuration());
                // Set current position
                int currentPosition = audioService.getPosition();
                if(currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int currentDuration = audioService.getDuration();
                setTotalTime( currentDuration > 0 ? TimeFormatter.formatMillis( currentDuration) : "0:00");
                // Schedule a progress update
                if ( audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }

            // Seek when changing progress
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // A new listener is installed on each call. Only user drags are handled: they seek
                // the service when it is on this track and always save the position in the cache.
                // A drag on an idle track therefore sets where the next PLAY starts, through
                // getSeekPosition.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isTrackPlaying = playlist != null
                                && playlist.isSamePlaylist( audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex;
                        if ( isTrackPlaying) {
                            audioService.seekTo(progress);
                        }

                        // Update the time
                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        // Update cache
                        if ( cacheService != null) {
                            cacheService.setProgress( getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Ignore
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Ignore
                }
            });

            // Update play/pause button state
            updatePlayPauseButtons( !audioService.isPlaying() || !isCurrentTrackPlaying() ? false : true);
        }
    }

    /**
     * Keeps the current time view once found; startBlink can run only after this lookup.
     */
    private void setCurrentTime(String timeText) {
        if(currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
        if(currentTimeText != null) currentTimeText.setText(timeText);
    }
}
