/*
 * Shows a playlist of radio and audio items and controls playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloads. The playlist is either built at once from
 * resource arrays or loaded and expanded by Radio114363_PlaylistManager, which reports back by
 * local broadcast. Receivers registered in onStart and removed in onStop turn service broadcasts
 * into updates of the title, time text, seek bar and play/pause buttons. CacheSyncTask checks each
 * known item's cache state against files on disk and the player's state off the main thread.
 * Context menu actions cover downloads, playback, a track-info dialog pair and ringtone setting;
 * ringtone setting passes through a write-settings step, then a storage-permission step, and keeps
 * the request in pendingRingtoneType and pendingItemIndex.
 */
package com.mivorio.dev516441.app488490;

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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio114363 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed-dialog id for the filled-in info dialog. showTrackInfo shows it once the data is in,
     * and onPrepareDialog copies the trackInfo* fields into its views each time it appears.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Managed-dialog id for the progress dialog shown while track info is fetched. Its
     * onPrepareDialog branch starts the fetch for pendingTrackItem, so showing this dialog is what
     * starts a request.
     */
    private static final int WAIT_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen opened in requestWriteSettingsPermission.
     * onActivityResult matches it. Codes 1 to 3 are kept for storage-permission requests, which
     * arrive in onRequestPermissionsResult instead.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Static, so every instance shares one checker; isParentReachable passes it this activity and
	 * the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
	
	public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart for the STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
         * TRACK_CHANGED and ERROR actions. TRACK_CHANGED has no branch below, so it does nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is dropped unless the service is playing this screen's playlist, so
            // playback started from another list does not change this screen's controls.
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must be the exact name of a PlaybackState constant; a missing or
                // unknown name makes valueOf throw inside the receiver.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE"));
                switch (state) {
                // A track is about to start: show its title from the service, switch to the pause
                // button, end any pause blinking with the time visible, and reset the seek bar and
                // time to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (titleBlinkTask != null && timeCurrentView != null) {
                        titleBlinkTask.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Playing:
                    // updatePlaybackUi also restarts the one-second progressUpdater, which keeps
                    // the seek bar moving from here on.
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if (titleBlinkTask != null && timeCurrentView != null) {
                        titleBlinkTask.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    // The blinking time text is the only paused indicator. The stop branches force
                    // the view back to VISIBLE, because the blink may have left it hidden.
                    updatePlayPauseButtons(false);
                    if (titleBlinkTask != null) {
                        titleBlinkTask.start();
                    }
                    break;
                case Stopped:
                    // seekBar is cleared in onStop, so it is looked up again on demand; the layout
                    // may have no seek bar, hence the second null check.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (titleBlinkTask != null && timeCurrentView != null) {
                        titleBlinkTask.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // The title is cleared only if it is not already the no_track text, so that
                    // placeholder stays after a stop.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // The rows' cache states follow the player.
                cacheSyncTask = new CacheSyncTask();
                // activity must be set before execute(), because doInBackground reads the playlist
                // and services through it. The field keeps the newest task so onStop can cancel
                // it.
                cacheSyncTask.activity = Radio114363.this;
                cacheSyncTask.execute();
                // The rows are redrawn at once to show the new player state. The task redraws
                // again only if it changed any cache entries.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent, which shows as 0:00. The seek bar
                // is optional and the time text is updated either way.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text shows the no_track string. Non-empty text becomes an empty
                // title when the service is already stopped and the title shows something other
                // than no_track, so a late broadcast cannot bring back a title after a stop.
                String text = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title unchanged; otherwise the error text
                // replaces the title until the next state or text broadcast.
                String message = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-item records with the files on disk and the player's
     * state, then redraws the list if anything changed. It returns the changed flag as a Boolean
     * and reads all state through the activity field, so that field must be set before execute().
     */
    final class CacheSyncTask extends AsyncTask {

        Radio114363 activity;

        @Override
        final protected Object doInBackground(final Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            // With no playlist or no bound cache service nothing is checked, and the task returns
            // false, so no redraw follows.
            if (list != null && activity.audioCacheService != null) {
                // When caching is disabled, every exists check below is false, so pinned items
                // lose their pin and DOWNLOADED items drop to NONE.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean bgEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Current-track handling only applies when the service is playing this same
                    // playlist. Otherwise AudioItem.empty() stands in and no item counts as the
                    // same track.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem curItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item because onStop cancels the task.
                    // Changes already made stay, and onPostExecute skips the redraw.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean sameTrack = item.isSameAs(curItem);
                            if (activity.audioCacheService.isItemKnown(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                // Pinned items are only checked for their file; a present file
                                // leaves the record unchanged and does not set changed.
                                if (cacheItem.cached) {
                                    // Pinned - verify that file actually exists
                                    boolean exists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!exists) {
                                        // File is missing, remove pinned status
                                        activity.audioCacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Cached - verify that file actually exists
                                    boolean exists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (exists) {
                                        // File is there, mark as pinned
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        // File is missing, set state to None
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    // Both outcomes change the record: a DOWNLOADED item either
                                    // becomes pinned or is reset to NONE.
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Resume background downloads if queue downloading is enabled
                                if (bgEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Queued items resume downloading only when automatic
                                    // downloads are enabled and the item is downloadable and not a
                                    // live stream. Starting a download does not set changed.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Stopped - update status
                                    if (!samePlaylist || !sameTrack) {
                                        // A row still marked PLAYING or STREAMING is not the
                                        // service's current track, so it is marked STOPPED.
                                        // Example: track 2 played, then the service moved to track
                                        // 5; row 2 becomes STOPPED here and row 5 gets its status
                                        // just below.
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This runs for the current track whether or not the cache knows it:
                            // playing gives STREAMING or PLAYING depending on isStreaming, paused
                            // gives PAUSED, and any other state leaves the status as it is.
                            if (samePlaylist && sameTrack) {
                                // Current track in playlist
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service running
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.isItemKnown(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.cached) {
                                    // Pinned - verify that file actually exists
                                    boolean exists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!exists) {
                                        // File is missing, remove pinned status
                                        activity.audioCacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Cached - verify that file actually exists
                                    boolean exists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (exists) {
                                        // File is there, mark as pinned
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        // File is missing, set state to None
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The boolean is autoboxed to the Boolean that onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or one that changed nothing skips the redraw; the receiver that
            // started it has already redrawn once.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        final protected void onCancelled() {
        }
    }
	
	/**
	 * Handles the playlist manager's broadcasts. A loaded or expanded list replaces this screen's
	 * playlist and is handed to the service, a list that was not loaded starts an expansion, and
	 * an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.Radio114363.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying must be read before playlist is replaced below, because isSamePlaylist()
                // compares against the old list. A service with no playlist yet counts as
                // wasPlaying, so it adopts the new list.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode comes from the shared audio preferences with OFF as default; a
                // stored name that is not a RepeatMode constant makes valueOf throw.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode playMode = getPlaylistShuffleMode();
                // The manager passes the result through a static, not through the intent. A null
                // result leaves the playlist and UI as they were.
                Playlist newPlaylist = Radio114363_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    // syncServicePlaylist runs before the adapter refresh, so the new list already
                    // carries the service's current index and playback state when rows are drawn
                    // and when refreshPlaylistAdapter checks for autoplay.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A loaded list is saved again here; an expansion skips this because
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    // wasPlaying can only be true with a bound service, so audioService is not
                    // null here.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A fresh list drops the blink state, so it is restarted when the service is
                    // paused on this playlist.
                    if (audioService != null && isCurrentPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinkTask != null) {
                            titleBlinkTask.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.Radio114363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so the playlist is built again from the resource
                // arrays through the manager.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app488490.Radio114363.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, except there is no save, no UI or blink
                // refresh, and the refresh animation stops even when the manager returned no list.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode playMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio114363_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev516441.app488490.Radio114363.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update after saving
            } else if ("com.mivorio.dev516441.app488490.Radio114363.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name. Only ERROR_EXPANDING is acted on,
                // by stopping the animation that expandPlaylist started; valueOf throws on an
                // unknown name.
                String status = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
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

    // Ringtone results need no UI update
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    private static boolean initialized = true;

    /**
     * Bound playback service, null until onServiceConnected and set null again in onDestroy. Most
     * methods check it for null before use.
     */
    private AudioService audioService;

    /**
     * Bound cache service, null until its connection completes. CacheSyncTask and the download
     * actions check it and fall back to starting the service with an intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * The playlist this screen shows. When the service already holds the same playlist, this field
     * is pointed at the service's instance, so index and state changes are shared.
     */
    private Playlist playlist;

    /**
     * True only on a fresh launch not opened from a notification. Playback of track 0 is then
     * tried once, when both the playlist and the service are ready, and the flag is cleared.
     */
    private boolean autoPlayPending;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none. It takes precedence
     * over autoPlayPending and is cleared after one attempt.
     */
    private int autoPlayTrackIndex = -1;

    // Set when the instance is retained for a configuration change
    private boolean configurationChanging;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Newest sync task started by the playback receiver; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Display rotation recorded in onCreate, -1 until read.
     */
    private int displayRotation = -1;

    // Item index waiting for a permission result
    private int pendingItemIndex = -1;

    /**
     * Whether the track resource arrays describe a playlist the manager must load and expand. It
     * decides between service loading and building from resources in onCreate, and also gates the
     * save in onStop and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    // UI resources
    protected RecyclerView recyclerView;
    /**
     * Also used by saveListState and restoreListScrollPosition to store and restore the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView;

    private TextView timeCurrentView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Looked up on demand and set null in onStop, so a null value means a fresh lookup is needed.
     */
    private SeekBar seekBar;

    /**
     * One Toast is reused, so quick repeated mode toggles replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    // Refresh menu item
    private MenuItem refreshMenuItem;
    
    // Menu item states remembered across recreation
    private boolean progressPending;

    /**
     * Whether the options menu keeps the refresh item; saved across recreation. progressPending
     * records that the refresh animation was requested before that menu item existed.
     */
    private boolean refreshNeeded;

    /**
     * Last title passed to setTrackTitle, saved across recreation. The receiver compares it with
     * the no_track text to decide whether a stop should clear the title.
     */
    private String statusText;

    /**
     * Set from bindService's return value as well as from the connection callback, so onStop
     * unbinds even if the connection never completed.
     */
    private boolean cacheServiceBound;

    // State variables remembered across recreation
    volatile String lastBadHtml;

    /**
     * Item whose info is being fetched. It is non-null while the wait dialog is up and is saved as
     * a parcelable, so a recreated activity reopens the wait state and forces a fresh playlist
     * load.
     */
    AudioItem pendingTrackItem;

    /**
     * Running info request; cancelled by the wait dialog's cancel listener or in onDestroy, and
     * set null by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;

    // Custom views
    private View trackInfoView;

    /**
     * Scroll offset of the info dialog's description, saved in onSaveInstanceState and applied
     * when the dialog is next prepared.
     */
    int trackInfoScrollY;

    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;

    String trackInfoShoutcast, trackInfoDescription;

    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled. onPrepareDialog
     * fills the fields only while it is true.
     */
    boolean trackInfoShowing;

    // Colors
    private int primaryColor = 0xdfffffff;

    /**
     * Accent colour worked out in applyToolbarColors from the toolbar theme and primaryColor.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * serviceBound becomes true only when the connection completes. serviceBindRequested stops
     * onStart from binding a second time while the first bind is still pending; onStop resets
     * both.
     */
    private boolean serviceBound = false;

    private boolean serviceBindRequested = false;

    // Context menu item availability
    private boolean ringtoneMenuEnabled = false;

    /**
     * These flags gate both the context-menu entries and their handling in onContextItemSelected.
     * With the notification and alarm flags false, those entries are never added.
     */
    private boolean notificationSoundEnabled = false;

    private boolean alarmSoundEnabled = false;

    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item stays, shown as an action, or is
     * removed.
     */
    private boolean shareActionVisible = true;

    /**
     * Current phase of the blink; flipped on every tick of titleBlinkTask.
     */
    private boolean titleBlinkOn = false;

    private int toolbarSwatchColor;

    /**
     * Each tick toggles the time text between visible and invisible. The Paused state starts the
     * timer; Preparing, Playing, Stopped and onDestroy stop it.
     */
    private BlinkTimer titleBlinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // For delayed execution
    private final Handler handler = new Handler();

    /**
     * Ringtone request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, the same
     * numbers as the context-menu groups and the permission request codes; -1 for none.
     * pendingItemIndex holds the row.
     */
    private int pendingRingtoneType = -1;

    /**
     * Resource id of the app name, resolved once in onCreate and used for the share fallback text.
     */
    int appNameResId = -1;

    /**
     * On connect it refreshes the controls, hands this playlist to the service or adopts the
     * service's matching instance, and then makes at most one autoplay attempt.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service; the later null checks cover a reference
            // that returns null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isCurrentPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinkTask != null) {
                    titleBlinkTask.start();
                }
            }
            // Three cases: a service with no or an empty playlist takes this one; a service with
            // the same playlist keeps its instance, which this screen and the adapter adopt so
            // both share index and state; a service with a different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay may start only when the service is stopped, or paused on a different
                // playlist. Playback of any list, or a pause on this list, is not interrupted.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Both autoplay requests are cleared after one attempt whether or not playback
                // started, so the rebind in a later onStart does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioService is kept, so calls after a disconnect still reach the old reference
            // until onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The bound service is told which cache file to use and which cache file to load for
            // this screen before any sync or download uses it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio114363_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            metadataLoader = null;
        }
    };

    private TrackInfoLoader metadataLoader;

    // Updates the position display every second while playing
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // Reads the service position, shows it, and posts itself again one second later only
            // while the service is playing. A stopped or paused service ends the loop;
            // updatePlaybackUi restarts it.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 is the service's value for no position; the text shows 0:00 and the bar
                    // receives -1 as it is.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio114363");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone-capable device; hasTelephony also counts a device
        // with no TelephonyManager as capable.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114363_activity_title);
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
        // Asks the shared checker, with the "material" key, whether the parent screen can be
        // reached from here.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int paletteSwatch, int toolbarTheme) {
        if (paletteSwatch != -1) {
            toolbarSwatchColor = paletteSwatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(toolbarTheme);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio114363_activity_title);

        // The stub is replaced by the radio_controls layout. NO_ID keeps the inflated layout's own
        // id rather than the stub's.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.radio_controls);
            musicControlStub.setInflatedId(ViewStub.NO_ID);
            View playerView = musicControlStub.inflate();
            if (playerView == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean activeTrackInfo = false;

        // Restores what onSaveInstanceState stored. activeTrackInfo becomes true if the info
        // dialog was showing or a fetch was pending, and that forces a fresh playlist load below.
        if (icicle != null) {
            activeTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            trackInfoShowing = activeTrackInfo;
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingTrackItem = icicle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                activeTrackInfo = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                // The restored title is written straight away; the view lookup inside
                // setTrackTitle may find nothing yet, but statusText keeps the text.
                setTrackTitle(statusText);
            }
            progressPending = icicle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean resumeFromRecents = false;
        // Launch extras are read only on a fresh start; a recreated activity relies on its saved
        // state so autoplay cannot repeat.
        if (intent != null && icicle == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            resumeFromRecents = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = icicle == null && !resumeFromRecents;

        // A load already running, for example across a rotation, is not requested again; its
        // result arrives through PlaylistManagerReceiver.
        if (!Radio114363_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio114363_track_types, R.array.Radio114363_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A stored list up to 86,400,000 ms (24 hours) old is accepted; 0 is passed
                // instead when the info dialog was involved, so the list does not come from an
                // older copy.
                long maxAge = 86400000L;
                if (trackInfoShowing || activeTrackInfo) {
                    maxAge = 0L;
                }
                Intent loadIntent = new Intent("com.mivorio.dev516441.app488490.Radio114363.PlaylistManager.action.LOAD", null, this, Radio114363_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114363_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // A list that needs no expansion is built at once from the resource arrays, with
                // sequential or saved shuffle, repeat OFF and this class as owner, and shown
                // without the service.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio114363/radio_playlist_25";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio114363_track_files,
                        R.array.Radio114363_track_titles, R.array.Radio114363_track_descriptions,
                        R.array.Radio114363_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While a load is running, a fresh start works out the flags here because the branch
            // above was skipped; the refresh animation resumes if the manager is expanding.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio114363_track_types, R.array.Radio114363_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio114363_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the text and icon colours from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
        case TRACK_INFO_DIALOG:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        trackInfoShowing = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                })
                .create();
            break;

        case WAIT_TRACK_INFO_DIALOG:
            // Cancelling the wait dialog cancels the request and removes the dialog, so the next
            // showDialog builds it again and onPrepareDialog starts a new fetch.
            ProgressDialog pdialog = new ProgressDialog(this);
            dialog = pdialog;
            pdialog.setMessage(getString(R.string.getting_track_info));
            pdialog.setIndeterminate(true);
            pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(WAIT_TRACK_INFO_DIALOG);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case TRACK_INFO_DIALOG:
            // Fields are filled only while trackInfoShowing is true. For each field an empty or
            // null value hides its heading, divider line and text.
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text rather than a blank line.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog has laid out its
                            // content; trackInfoScrollY is 0 for a new dialog and the saved offset
                            // after recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                }
            }
            break;

        case WAIT_TRACK_INFO_DIALOG:
            // A null pendingTrackItem means nothing is left to fetch, so the else branch closes
            // the dialog and logs the case.
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                // Live streams use StreamInfoTask unless the uri is the one in lastBadHtml, which
                // goes straight to an empty result without a request.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {

                            @Override
                            public void onStreamInfo(StreamInfo trackInfo) {
                                showTrackInfo(item, trackInfo);
                                // A null or empty result records the uri in lastBadHtml, so the
                                // next info request for it skips the network.
                                if (trackInfo == null || trackInfo == StreamInfo.empty()) {
                                    lastBadHtml = item.uri;
                                }
                            }

                            @Override
                            public void onError(String url, int code) {
                            }

                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    // Other items are read for tags: assets through an asset file descriptor,
                    // anything else by uri. Both report to the metadata callback created here.
                    MetadataCallback callback = new Radio114363_MediaMetadataCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder when one is set; for
                            // example folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                path = audioFolder + "/" + path;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] {fd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(WAIT_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask task = new UrlInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(WAIT_TRACK_INFO_DIALOG);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionVisible) {
            final MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // This entry always shows the no_current_track message and never jumps in the list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.refresh:
            // The scroll position is saved before the reload so restoreListScrollPosition can
            // return the list to the same row.
            saveListState();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio114363");
            Analytics.trackEvent("Radio", "Refresh", null);
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        case R.id.share:
            // Share text: the service's now-playing text plus the uri of a remote current item;
            // otherwise the playlist's current item; otherwise a "listening to" line with the app
            // name.
            String curTitle = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String text = audioService.getNowPlayingText();
                if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                    curTitle = getString(R.string.listening_to, text);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (curTitle.length() > 0) {
                        curTitle += " ";
                    }
                    curTitle += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                curTitle = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (curTitle.length() == 0) {
                curTitle = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, curTitle);
            startActivity(intent);
            handled = true;
            break;
        default:
            break;
        }
        if (handled) {
            return true;
        }
        // If we didn't handle it, let super do its thing.
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
    	
        Intent intent;
        
        // For context menu entries the item id is the track position given in onCreateItemContextMenu.
        // -1 is not a track.
        final int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        
        // Group ids select the action; 1 to 4 and 6 match the entries added in
        // onCreateItemContextMenu.
        switch (item.getGroupId()) {
        // Ringtone types need two grants: write settings first, then storage. Without the first,
        // the system settings screen is opened, and onActivityResult continues with the storage
        // step.
        case 1: // Ringtone
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                	requestRingtoneWithStorage(1, id);
                } else {
                	requestWriteSettingsPermission(1, id);
                }
            }
            break;

        case 2: // Notification sound
            if (notificationSoundEnabled) {
                if (canWriteSettings()) {
                	requestRingtoneWithStorage(2, id);
                } else {
                    requestWriteSettingsPermission(2, id);
                }
            }
            break;

        case 3: // Alarm sound
            if (alarmSoundEnabled) {
                if (canWriteSettings()) {
                	requestRingtoneWithStorage(3, id);
                } else {
                    requestWriteSettingsPermission(3, id);
                }
            }
            break;

        case 4: // Share
            if (shareEnabled) {
                intent = null;
                // A null playlist or item shows an error toast and no share sheet starts.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        String text = buildNowPlayingText(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        case 6: // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(WAIT_TRACK_INFO_DIALOG);
                }
            }
            break;

        case 11: // Download, then play
            // Only downloadable, non-live items are fetched. A PLAY intent for this row and
            // playlist is wrapped in a PendingIntent for the cache service to fire when the
            // download ends; a second PendingIntent carries a playlist load intent for the player.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Download the track, then play it
                    int requestCode = RequestCodes.next();
                    Playlist theList = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", id);
                    playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                    if (theList != null) {
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", theList.id);
                    }
                    playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114363_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio114363_PlaylistManager.createLoadIntent(this, "Radio114363_playlist.json");
                    playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                        RequestCodes.next(), loadIntent, 0));
                    PendingIntent intentToRun = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (intentToRun != null) {
                        // Without a bound cache service the download starts by intent, carrying
                        // the autoplay flag and the PendingIntent as extras.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, intentToRun);
                        } else {
                            intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", intentToRun);
                            startService(intent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio114363");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case 12: // Download
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // With no bound cache service the download starts by intent with autoplay off;
                    // otherwise the bound service is called directly.
                    if (audioCacheService == null) {
                        intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.downloadFile(audioItem.uri);
                    }
                }
            }
            break;

        case 13: // Cancel download
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        // Groups 14 and 15 both play the chosen row and log a Play event.
        case 14:
        case 15: // Play
            playTrack(id);
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio114363");
            break;

        case 16: // Pause
            // Pause and stop only act when the service is playing this playlist and the chosen
            // index is its current track.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 17: // Stop
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        case 18: // Reset progress
            // For the service's current track playback stops first and the saved progress is then
            // zeroed; any other track only has its progress zeroed, which needs the cache service.
            // The rows are redrawn only when one of these branches ran.
            if (audioService != null && playlist != null) {
                boolean stopped = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                    }
                    stopped = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(id), 0);
                    stopped = true;
                }
                if (stopped) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case 19: // Delete download
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    if (audioCacheService == null) {
                        intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when a guard inside skipped the action.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestRingtoneWithStorage(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad refresh runs only for the expandable playlist.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Only one bind is started until onStop resets both flags.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService's return value counts as bound at once; the connection callback sets the
            // flag again later.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114363.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114363.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114363.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the services connect audioService is usually null, so this does nothing;
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback state are saved at every pause, which the activity
        // always passes through before stopping.
        saveListState();
        configurationChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio114363_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // The cached views are cleared so the next lookups find the views of the current layout.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A pending info request is cancelled and forgotten; onSaveInstanceState has already run
        // by this point.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (titleBlinkTask != null) {
            titleBlinkTask.stop();
        }
        // Cleared here only, not on unbind, so receivers and callbacks that fire late find null.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The dialog's scroll offset is read only while it is showing; otherwise the earlier value
        // is not written.
        if (trackInfoShowing && trackInfoView != null) {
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being recreated for a configuration change; onPause resets
        // the flag.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio114363");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle from the stored or inherited mode and
                // shows a short toast.
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, starting from the
                // stored preference, with a toast at each step.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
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
     * True when the uri is non-null and differs from lastBadHtml; a null uri gives false. It
     * decides whether a stream's info is requested again.
     */
    private boolean isNewBadHtml(String html) {
        boolean newBad = false;
        if (html != null) {
            String bad = lastBadHtml;
            if (bad == null || !html.equals(bad)) {
                newBad = true;
            }
        }
        return newBad;
    }

    /**
     * A file counts as present only with a bound cache service, a non-empty name, and an existing
     * file at the path the service maps the name to.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }
    
    /**
     * Private preferences shared by the audio screens, holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", MODE_PRIVATE);
    }
    
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        // The order chosen from the menu (setShuffleMode) comes first.
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // A stored name that is not a ShuffleMode constant makes valueOf throw. With nothing
        // stored, the mode comes from this playlist, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    private void savePlaylist() {
        // The manager reads the list from its static slot, so setCurrentPlaylist must run before
        // startService.
        Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114363.PlaylistManager.action.SAVE", null, this, Radio114363_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114363_playlist.json");
        Radio114363_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    private void expandPlaylist() {
    	// Seeds the manager with an empty list built from the path, modes and owner, then asks it
    	// to fill the list from the four resource arrays and save it. The result comes back as
    	// PLAYLIST_EXPANDED or an ERROR broadcast.
    	Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114363.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio114363_PlaylistManager.class);
    	
    	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    	builder.path = "Radio114363/radio_playlist_25";
    	builder.source = Playlist.PlaylistSource.AUTOMATIC;
    	builder.shuffleMode = getPlaylistShuffleMode();
    	builder.repeatMode = Playlist.RepeatMode.OFF;
    	builder.ownerClassName = getClass().getName();
    	
        Radio114363_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114363_track_files);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114363_track_titles);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114363_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114363_track_types);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114363_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation spins until the receiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status.
        startRefreshAnimation();
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist simply receives the new list.
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service's list does not match this screen's old list, the carry-over
                // goes on only if it is the same playlist as the new one; otherwise the method
                // returns and the service keeps its list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is used when it still points at the service's
                    // current item; otherwise that item is found in the new list by item, then by
                    // uri. Example: the service plays X at index 4 and the new list holds X at 6,
                    // so the new list's index becomes 6.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list, so rows for it show
                // playing or paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Clears the pending request at once, then builds the info fields and swaps the wait dialog
     * for the info dialog on the main thread. A null or empty StreamInfo shows only the item's
     * title and description.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
        // Clearing these before posting stops a second onPrepareDialog from treating the request
        // as still pending.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(WAIT_TRACK_INFO_DIALOG);

                    String shoutcast;
                    // StreamInfo.empty() is compared by identity, so only that shared instance
                    // counts as no data.
                    if (trackInfo != null && trackInfo != StreamInfo.empty()) {
                        StringBuilder b = new StringBuilder();
                        String lineSeparator = System.getProperty("line.separator");
                        String name = trackInfo.getSongTitle();
                        // A non-empty song title is placed under the item title, two line
                        // separators apart.
                        if (name.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + name;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status shows as online and 0 as offline, followed by listener
                        // counts and bitrate, one per line.
                        b.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        b.append(lineSeparator);
                        b.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
                        b.append(lineSeparator);
                        b.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
                        b.append(lineSeparator);
                        b.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
                        b.append(lineSeparator);
                        b.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        shoutcast = b.toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;

                    showDialog(TRACK_INFO_DIALOG);
                    // The label is "Valid 7.html" when the uri differs from lastBadHtml at the
                    // moment this posted runnable runs.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ?
                            "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }
    
    private static String analyticsEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share line from the item's tags. Example: title "Song", artist "A" and year
     * "1999" give "Song (A, 1999)"; a remote item gets a space and its uri appended; an item with
     * no title uses its uri. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String curTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                curTitle = title;
            } else {
                String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    curTitle = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, curTitle);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found, so the text survives
        // recreation.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int toolbarBackground) {
        // -1 takes the text colour from the toolbar theme; any other value is used as the colour
        // itself. The play, pause and stop icons and both text views are then tinted with it.
        if (toolbarBackground == -1) {
            // Use the toolbar theme's text color
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            primaryColor = toolbarBackground;
        }

        secondaryColor = primaryColor;
        int textColor = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (textColor != 0) {
            // secondaryColor starts equal to primaryColor and is replaced by the theme's accent
            // when a toolbar theme resolves.
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, textColor), primaryColor);
        }
        
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private void setRingtone(int index, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid row, not a live stream,
        // and a phone-capable device for the ringtone type only. Each failure shows its own toast;
        // success hands the item and folder to SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    private void requestRingtoneWithStorage(int type, int index) {
        // The request is stored first so a permission dialog can resume it. Without the storage
        // permission it either shows a rationale dialog or requests the permission with the type
        // as request code, and returns; onRequestPermissionsResult continues from there.
        pendingRingtoneType = type;
        pendingItemIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType equals type at this point, so the request
                                // code still names the ringtone type.
                                ActivityCompat.requestPermissions(Radio114363.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                	pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // With the permission already granted, the request runs now and is then cleared.
        switch (type) {
        case 1:
            setRingtone(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
        	setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setRingtone(index, RingtoneManager.TYPE_ALARM);
        	break;
        default:
            break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }
    
    private void requestWriteSettingsPermission(int type, int index) {
        // Shows a confirm dialog; OK opens the system write-settings page for this package, and
        // onActivityResult resumes the stored request. Cancel or dismissal clears it.
        pendingRingtoneType = type;
        pendingItemIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    permissionIntent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                    startActivityForResult(permissionIntent, WRITE_SETTINGS_REQUEST_CODE);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }
    
    private boolean hasTelephony() {
        TelephonyManager telephoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no TelephonyManager counts as phone-capable; otherwise any phone type
        // other than NONE does.
        return telephoneManager == null || telephoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    private String getRingtoneTypeName(int type) {
        // Accepts only the three RingtoneManager types and throws for anything else; setRingtone
        // is called only with those three.
        int nameResId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            nameResId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameResId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            nameResId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(nameResId);
    }
    
    private boolean canWriteSettings() {
        // Before API 23 no write-settings grant is needed, so the check passes.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }
    
    private void playTrack(int index) {
        // The local index moves even if nothing plays. Playback needs both an item from the
        // adapter and a bound service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);
            startService(intent);
            // trackTitleView is cleared because updatePlaybackUi sets the title only when that
            // view is null, so the new track's title is shown.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
    
    private void restoreListScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored first-visible row, or 0 if none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
    	if (layoutManager != null) {
    		// The first fully visible row is stored, or 0 when no row is fully visible. The
    		// playlist's state and current index are stored too; commit writes synchronously.
    		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        	if (index == RecyclerView.NO_POSITION) {
        		index = 0;
        	}
        	
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
    	}
    }
    
    private void refreshPlaylistAdapter() {
        // The adapter is created once with this activity as click and context-menu listener; later
        // calls give it the new list and restore the scroll position.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114363);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScrollPosition();

        // Without a bound service the autoplay flags stay set for onServiceConnected. Otherwise
        // both requests are cleared after one attempt, and the explicit index takes precedence
        // over track 0.
        if (playlist != null && audioService != null) {
            // autoPlayTrackIndex is cleared whether or not playback starts. Playback starts only
            // when the service is stopped, or paused on a different playlist.
            if (autoPlayTrackIndex >= 0) {
                boolean result = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !result)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean result = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !result)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private void startRefreshAnimation() {
        // Before the options menu exists, the request is remembered in progressPending and
        // onCreateOptionsMenu starts the animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clears a remembered request as well, so a later menu creation does not start the
        // animation.
        progressPending = false;
    }

    private boolean isCurrentPlaylistActive() {
        // True only with a bound service that is holding the same playlist as this screen.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // The mode goes to this list, the service's list and the preferences, so
        // getPlaylistShuffleMode returns it from now on. The menu path passes null and shows no
        // toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        // The service applies the mode through its setter, and it is also set on the local list
        // and stored for the next load.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button id; the cancel
        // listener handles back or an outside tap.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlaybackUi() {
        // Acts only when the service plays this playlist. The title is refreshed only if the title
        // view has not been looked up yet, and the progress loop is restarted while playing.
        if (audioService != null && isCurrentPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while this playlist is playing; in every other case the play
        // button shows.
        boolean show = playing && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
}
