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

public class Radio114371 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receives the player's local broadcasts (registered in onStart for STATE_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR) and mirrors them in the
     * bottom controls and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // While the service holds some other playlist, every broadcast is dropped here, so
            // this screen's title, time and buttons keep their last values instead of following
            // that other playback.
            if (!isPlayingPlaylist()) {
                // not our track
                return;
            }
            RecyclerView.Adapter adapter;
            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra carries an AudioService.PlaybackState name; Enum.valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is absent, so the sender must always include a valid name.
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Paused shows the play button and starts the blinker, which toggles the time
                    // label's visibility until a later state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi reschedules the once-a-second position updater; the
                        // label is then forced VISIBLE because the blinker may have stopped while
                        // it was in its hidden phase.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing marks a new track: the title comes from the service, the pause
                    // button is shown early, and the seek bar and label restart from zero before
                    // any position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears seekBar, so the view is looked up again here before
                        // resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The no_track text is kept as is; any other title is blanked, so a
                        // stopped player shows either no_track or an empty label, never the last
                        // track's name.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The rows' cache states follow the player.
                cacheTask = new CacheSyncTask();
                // The activity reference must be set before execute, since doInBackground
                // dereferences it at once. A new task is started on every state change and
                // cacheTask keeps only the newest one, which is the one onStop cancels.
                cacheTask.activity = Radio114371.this;
                cacheTask.execute();
                // The rows are redrawn immediately for the new play state; onPostExecute redraws
                // them again only if the task changed a cache record.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts carry the value in the unit TimeFormatter.format takes,
                // defaulting to 0; the seek bar is refetched here for the same reason as in the
                // Stopped case.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    // no seekbar - just update label
                    int pos = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to no_track. A non-empty text arriving while
                // the service is stopped is blanked unless the label currently reads no_track,
                // matching the Stopped handling above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                // The condition above only holds for ERROR, so TRACK_CHANGED broadcasts pass
                // through without effect; an ERROR without a message leaves the title unchanged.
                String errorMsg = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Receives Radio114371_PlaylistManager broadcasts and installs the playlist the manager
     * publishes through its static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.Radio114371.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // restart is decided before the playlist field is replaced, because isSamePlaylist
                // compares against the old playlist; it is true when the service has no playlist
                // or already holds this activity's previous one, and false when the service is
                // playing something else.
                boolean restart = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        restart = true;
                    }
                }
                // The stored repeat mode (default OFF) and the shuffle mode from getPlaylistMode
                // override whatever the loaded playlist carries, so the user's choice survives a
                // reload.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio114371_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves everything as it was: no adapter update,
                // no save and no service change.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may return without handing the playlist over when the
                    // service holds an unrelated playlist; the restart branch below then covers
                    // the case where the service had none or had ours.
                    syncServicePlaylist(playlist);

                    // update the list
                    refreshList();

                    // and save it
                    savePlaylistToFile();

                    // restart can only be true when audioService was non-null above, so the calls
                    // below are reached only with a bound service; the player type value is the
                    // same one every other hand-over in this class sets.
                    if (restart) {
                        // force the service to take this playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // When the service is paused on this playlist, the blinker restarts so the
                    // time label flashes as it would after a Paused broadcast.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.Radio114371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager has no saved playlist to load, an expansion is requested
                // instead, which rebuilds the playlist from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app488490.Radio114371.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the LOADED handling, but neither saves the playlist nor refreshes the
                // playback UI; the refresh progress is cleared even when no playlist was
                // published.
                boolean restart = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        restart = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio114371_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // update the list
                    refreshList();

                    if (restart) {
                        // force the service to take this playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev516441.app488490.Radio114371.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app488490.Radio114371.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name; only ERROR_EXPANDING has an effect, ending
                // the refresh progress that expandPlaylist started.
                String statusStr = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Runs off the main thread to bring each playlist row's cache record in line with the files on
     * disk and with the player's state, returning a Boolean that tells onPostExecute whether the
     * rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio114371 activity;

        /**
         * Without a playlist or a bound cache service nothing is checked and false is returned.
         * With a player bound, the loop also sets the play status of the current row and stops
         * stale PLAYING or STREAMING states; without one, only the file checks run.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyChanged = false;
            if (activity.playlist == null) {
                return anyChanged;
            }
            if (activity.audioCacheService == null) {
                return anyChanged;
            }
            // With caching disabled, every file check below counts as missing, so each row marked
            // cached is unmarked and each DOWNLOADED row is reset to NONE.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            AudioItem current;
            if (activity.audioService != null) {
                // The current item is taken from the service only when it holds this playlist;
                // otherwise AudioItem.empty() is compared, so that isCurrent depends on how
                // isSameAs treats an empty item.
                boolean currentPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                if (currentPlaylistPlaying) {
                    current = activity.audioService.getCurrentItem();
                } else {
                    current = AudioItem.empty();
                }
                int numItems = activity.playlist.size();
                for (int i = 0; i < numItems; i++) {
                    // Checked once per row so cancel(true) from onStop or a newer broadcast ends
                    // the scan between rows.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String mediaId = item.uri;
                    boolean isCurrent = item.isSameAs(current);

                    // Rows the cache service does not know skip the file checks but can still get
                    // a play status from the block at the end of the loop.
                    if (activity.audioCacheService.isItemKnown(mediaId)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(mediaId);
                        // A row flagged cached whose file is gone loses the flag. A DOWNLOADED row
                        // without the flag gets it if the file exists, otherwise its state drops
                        // to NONE; both outcomes count as a change.
                        if (cacheItem.cached) {
                            boolean exists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                            if (!exists) {
                                activity.audioCacheService.setItemFlag(mediaId, false);
                                anyChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean exists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                            if (exists) {
                                activity.audioCacheService.setItemFlag(mediaId, true);
                            } else {
                                activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.NONE);
                            }
                            anyChanged = true;
                        }

                        // The state here comes from the record fetched at the top of this row,
                        // before the updates just made.
                        CacheItem.CacheState state = cacheItem.state;

                        // With auto-download on, a QUEUED row that is downloadable and not a live
                        // stream is handed to downloadFile again; this does not count as a change
                        // for redrawing.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                // not in queue - restart it
                                activity.audioCacheService.downloadFile(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            // A row still marked PLAYING or STREAMING is set to STOPPED unless it
                            // is the service's current item on this playlist, which clears states
                            // left over from earlier playback.
                            if (!currentPlaylistPlaying || !isCurrent) {
                                activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.STOPPED);
                                anyChanged = true;
                            }
                        }
                    }
                    // The current row gets STREAMING or PLAYING while the service plays and PAUSED
                    // while paused; in any other state continue skips the change flag, so no
                    // redraw is requested for it.
                    if (currentPlaylistPlaying && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.PLAYING);
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.PAUSED);
                        } else {
                            continue; // don't need to refresh
                        }
                        anyChanged = true;
                    }
                }
            } else {
                // With no player bound, only the file checks from the first loop run; play states
                // are left untouched.
                int numItems = activity.playlist.size();
                for (int i = 0; i < numItems; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String mediaId = item.uri;

                    if (activity.audioCacheService.isItemKnown(mediaId)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(mediaId);
                        if (cacheItem.cached) {
                            boolean exists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                            if (!exists) {
                                activity.audioCacheService.setItemFlag(mediaId, false);
                                anyChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean exists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                            if (exists) {
                                activity.audioCacheService.setItemFlag(mediaId, true);
                            } else {
                                activity.audioCacheService.setItemStatus(mediaId, CacheItem.CacheState.NONE);
                            }
                            anyChanged = true;
                        }
                    }
                }
            }
            return anyChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The Boolean from doInBackground drives a single notifyDataSetChanged; a cancelled task
         * or a missing RecyclerView skips it.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyChanged = (Boolean) result;
            if (!isCancelled()) {
                if (anyChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen is reachable
     * under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private LocalBroadcastManager localBroadcaster;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean playlistExpandable; // has an expansion file
    /**
     * Whether the options menu keeps its refresh item; set in onCreate from whether the playlist
     * is expandable and carried through saved instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh-progress request made before the menu item existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * The playlist this screen shows; onServiceConnected may replace it with the service's own
     * object when both describe the same playlist, so edits then reach the service directly.
     */
    private Playlist playlist;
    /**
     * Set on a fresh launch that is neither a restore nor from the notification; cleared after the
     * first chance to auto-play, in refreshList or onServiceConnected.
     */
    private boolean autoPlayPending;
    /**
     * Track index passed as AutoPlayTrack in the launching intent, -1 when none; it wins over
     * autoPlayPending and is reset to -1 after use.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text given to setTrackTitle; saved and restored with the instance state, and compared
     * with no_track to decide whether a stopped player blanks the title.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private boolean blinkVisible = false;
    private Toast toast = null;

    private int toolbarTextColor = -536870913;
    private int textColor = -536870913;
    private int toolbarColor;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * A sound request waiting on permission: permissionRequestCode holds the context-menu group (1
     * ringtone, 2 notification, 3 alarm) and pendingSoundType holds the playlist position; -1 in
     * either means none is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * Created with the activity, so posted runnables run on its thread; used to remove the
     * progress dialog and show track info from callbacks.
     */
    private final Handler handler = new Handler();
    int defaultIconColor = -1;
    private int lastRotation = -1;

    /**
     * Track-info dialog state, saved in onSaveInstanceState and restored in onCreate so the dialog
     * can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being loaded; non-null while the progress dialog is up, and saved so a
     * recreated activity resumes the load.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadTrackHtml;

    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart, so it can be true before the connection
     * callback has delivered audioCacheService.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheTask;

    /**
     * serviceBinding marks a bind in flight so onStart does not bind twice before
     * onServiceConnected sets serviceBound; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;

    /**
     * Receives the AudioService instance through ServiceBinder.serviceRef; the later null checks
     * cover a get() that yields null.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlist logic below, so a service already playing
            // this playlist shows its state at once.
            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // If the service has no tracks, this activity's playlist is installed; if it already
            // holds an equivalent playlist, its object is adopted here and in the adapter so both
            // share the same current index and modes.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // service playlist is empty or nonexistent
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // it's our playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // recyclerView is set in onCreate, which runs before onStart binds, so it is
                    // not null here; the adapter may be, until refreshList has run.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play runs once, at the first connection with a playlist: an explicit track
                // first, otherwise track 0. Both flags are then reset so a later reconnect does
                // not start playback again. As in refreshList, playback starts only if the service
                // is stopped, or paused on another playlist.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: a launch with AutoPlayTrack 4 while the service is stopped calls
                // playTrack(4) here; if the playlist is still loading, refreshList has not yet had
                // a service to use, so this is where playback begins.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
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
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, so code that checks
            // audioService for null still reaches the old instance.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The cache file is switched before the preload, and both run as soon as the service
            // connects, before CacheSyncTask or any cache menu action can query it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio114371_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            pendingUpdateTask = null;
        }
    };
    private TrackInfoLoader pendingUpdateTask;

    // toggles the time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the label between visible and invisible; blinkVisible only advances when
        // the label exists, so the phase resumes where it left off.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // refreshes the seek bar and time label once a second while playing
    private Runnable positionUpdater = new Runnable() {
        // With a seek bar, both bar and label are updated; without one, only the label is. A
        // position of -1 shows "0:00". The runnable reschedules itself one second later only while
        // the service reports playing, so pausing or stopping ends the chain.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio114371.this.positionUpdater, 1000L);
                    }
                    return;
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio114371.this.positionUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio114371");
    }

    /**
     * Builds the row menu: the group id selects the action and the item id carries the playlist
     * position, which onContextItemSelected decodes. Track info needs a real item, and the
     * ringtone entry also needs a device with phone service.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114371_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
        // Asks the shared static checker with the "material" key rather than keeping per-instance
        // state.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. If permission is now granted, the stored group and position resume the request;
        // otherwise both are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingSoundType != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingSoundType);
                }
            } else {
                permissionRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands the current playlist to the service and starts its PLAY action at the
            // playlist's current index, or 0 with no playlist; pause and stop only send the
            // matching action.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio114371");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While this playlist plays, previous and next go to the service. Otherwise only the
            // local current index moves and rows redraw, so the next Play starts from the new
            // position.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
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
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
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
            // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
            // getPlaylistMode, and shows a toast with the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the stored mode
            // (default OFF); an unknown stored name makes valueOf throw.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 is not a playlist position, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // The group selects the action and the item id carries the playlist position, as added in
        // onCreateItemContextMenu.
        int groupId = item.getGroupId();
        switch (groupId) {
            case 14: // play track
            case 15: // continue track
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio114371");
                break;
            case 16: // pause track
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track, so a row menu cannot pause a different track.
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass()));
                            }
                        }
                    }
                }
                break;
            case 17: // stop track
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass()));
                            }
                        }
                    }
                }
                break;
            case 18: // restart track from the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The current track is stopped in the player and its saved progress is
                    // reset. Any other row only has its saved progress reset, which needs the
                    // cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Opens the progress dialog; onPrepareDialog for id 3 reads pendingTrackItem and
            // starts the matching loader.
            case 6: // view track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Only downloadable, non-live items are cached. Without a bound cache service the
            // request goes by startService with a DOWNLOAD action and AUTOPLAY false; otherwise it
            // goes straight to downloadFile.
            case 12: // cache track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheServiceIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            cacheServiceIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Plays a track once cached: a PLAY PendingIntent for AudioService carries position,
            // player type, playlist id, manager prefix, optional title and a nested PendingIntent
            // that reloads the playlist file, and the cache service fires it after the download.
            case 11: // play cached track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next because
                        // PendingIntents that differ only in extras are otherwise treated as the
                        // same one, and the newer extras would be lost.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114371_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio114371_PlaylistManager.createLoadIntent(this, "Radio114371_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // The bound service is asked to download and then send the PendingIntent;
                        // without a binding the same request is sent as a DOWNLOAD intent with
                        // AUTOPLAY true.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent cacheServiceIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            cacheServiceIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                            cacheServiceIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheServiceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio114371");
                    }
                }
                break;

            case 19: // remove cached track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletion works whether or not the cache service is bound, either
                        // directly or through a DELETE intent; cancelling a download below needs
                        // the bound service.
                        if (audioCacheService == null) {
                            Intent cacheServiceIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            startService(cacheServiceIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13: // cancel caching
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 1: // ringtone
                // Each sound type is offered only if enabled; the group id doubles as the
                // permission request code, and the position travels with it through the permission
                // steps.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4: // share
                // The share text is built by buildNowPlayingText; the app-name text below is used
                // only when that result is empty.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem == null) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        break;
                    }
                    String trackText = buildNowPlayingText(selectedItem);
                    if (trackText.length() == 0) {
                        String appName = AppUtils.getAppName(this, defaultIconColor);
                        trackText = getString(R.string.listening_to, appName);
                    }
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The controls stub is inflated before the buttons are looked up, because they live in the
        // inflated radio_controls layout.
        super.onCreate(savedInstanceState);

        localBroadcaster = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio114371_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated layout's root with its own id
            // rather than the stub's.
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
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
        // recyclerView must exist in the layout: later code such as playTrack and
        // onServiceConnected calls it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultIconColor == -1) {
            // Set once and passed to AppUtils.getAppName when a share falls back to the app name.
            defaultIconColor = AppUtils.getAppNameResId(this);
        }

        boolean showingInfo = false;
        // A restored pending track item counts as showing info, which below sets the playlist
        // load's maximum age to 0.
        if (savedInstanceState != null) {
            // restore values from saved state
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadTrackHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingInfo = true;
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        // Launch extras are read only on a fresh start, so a recreated activity never auto-plays
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // start playing on a fresh start, but not when restoring state or coming from the notification
        autoPlayPending = !(savedInstanceState != null || fromNotification);

        // When the manager is not already loading, an expandable playlist is requested with LOAD;
        // maxAge is 86400000 ms (24 hours) normally and 0 when track info is shown or pending. The
        // result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        if (!Radio114371_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio114371_track_types, R.array.Radio114371_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (!showingTrackInfo && !showingInfo) ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev516441.app488490.Radio114371.PlaylistManager.action.LOAD",
                        null, this, Radio114371_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114371_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

                startService(loadIntent);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays, with
                // repeat OFF and the effective shuffle mode, and shown at once; the service is not
                // bound yet, so auto-play waits for onServiceConnected.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio114371/radio_playlist_26";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.Radio114371_track_files,
                        R.array.Radio114371_track_titles,
                        R.array.Radio114371_track_descriptions,
                        R.array.Radio114371_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();

                refreshList();
            }
        } else {
            // A load already running will broadcast its result; here only the flags are set on a
            // fresh start, and the refresh progress is shown if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio114371_track_types, R.array.Radio114371_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio114371_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the text color from the toolbar theme instead of a
        // swatch.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog d;
        ProgressDialog pd;
        switch (id) {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                d = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // getting track info
                pd = new ProgressDialog(this);
                d = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Radio114371.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;

        if (shareMenuVisible) {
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
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        String menuTitle;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String appName;
                String trackText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    menuTitle = audioService.getNowPlayingText();
                    if (menuTitle != null && menuTitle.length() > 0 && !menuTitle.equals(getString(R.string.no_track))) {
                        // it's a valid audio title
                        trackText = getString(R.string.listening_to, menuTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // service isn't active
                    trackText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (trackText.length() == 0) {
                    appName = AppUtils.getAppName(this, defaultIconColor);
                    trackText = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio114371");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                String titleText;
                View divider;
                View tv;
                TextView text;
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText = trackInfoTitle;
                    } else {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(titleText);
                }

                divider = trackInfoView.findViewById(R.id.artist_heading);
                tv = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.findViewById(R.id.album_heading);
                tv = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.findViewById(R.id.year_heading);
                tv = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                tv = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.findViewById(R.id.description_heading);
                tv = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // restore the saved scroll position once laid out
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For id 3, a live stream loads stream info unless its URI equals lastBadTrackHtml, in
            // which case the dialog goes straight to showTrackInfo with empty info. Other items
            // load metadata from an asset file descriptor or from the URL.
            AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackInfoHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio114371_TrackInfoLoadListener(this, audioItem));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    MetadataCallback loader = new Radio114371_MediaMetadataCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(loader);
                        trackInfoTask = assetTask;
                        try {
                            String filename = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are opened under the playlist folder when one is set; for
                            // example folder "a" and uri "b.mp3" give "a/b.mp3", while an empty or
                            // null folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // The dialog is removed through a post so the removal runs after the
                            // current preparation call has returned.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio114371.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(loader);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to load; the dialog is closed the same way
                // and the failure is logged to analytics.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Radio114371.this.removeDialog(3);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // Request codes 1, 2 and 3 map to sound types 1, 2 and 4, and pendingSoundType supplies
        // the position; the pending pair is cleared afterwards whether or not permission was
        // granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The ad refresh on restart is limited to expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained across a configuration change; onPause
        // clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadTrackHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the player and cache services and registers the receivers; each receiver is
        // null-checked so a repeated onStart without onStop does not register twice.
        // updatePlaybackUi does nothing until the player is connected.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService so a second onStart before the connection
            // callback does not bind again.
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
                localBroadcaster.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcaster.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114371.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114371.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114371.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114371.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcaster.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio114371_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(positionUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(positionUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int bkgColor, final int textColor) {
        if (bkgColor != -1) {
            toolbarColor = bkgColor;
            LinearLayout bottomToolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomToolbar != null) {
                bottomToolbar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyToolbarColor(final int color) {
        // -1 means no explicit color: the text color comes from the toolbar theme when the
        // attribute resolves, otherwise the current value is kept. Play, pause and stop icons and
        // both labels are tinted with it; toolbarTextColor holds the theme's accent variant.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.textColor = color;
        }
        toolbarTextColor = this.textColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
        }

        ImageView playView = ((ImageView) findViewById(R.id.play));
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = ((ImageView) findViewById(R.id.pause));
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = ((TextView) findViewById(R.id.track_title));
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.textColor);
        }
        TextView timeCurrentView = ((TextView) findViewById(R.id.time_current));
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.textColor);
        }
        ImageView stopView = ((ImageView) findViewById(R.id.stop));
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs the user's grant, checked with
        // Settings.System.canWrite; earlier versions need none.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart through its which argument;
        // dismissing by back goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending group and position, then on OK opens the system write-settings screen for
     * this package with request code 50, which onActivityResult checks; cancel or dismissal clears
     * the pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
        permissionRequestCode = requestCode;
        pendingSoundType = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE: // fall-through
                            default:
                                permissionRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    private void setSoundWithPermission(final int requestCode, final int itemId) {
        // Also needs WRITE_EXTERNAL_STORAGE: with a rationale a confirm dialog asks first,
        // otherwise the runtime request goes out directly, and onRequestPermissionsResult finishes
        // it. With the permission already held, the group maps 1, 2, 3 to sound types 1, 2, 4 and
        // the pair is cleared at once.
        permissionRequestCode = requestCode;
        pendingSoundType = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio114371.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    default:
                                        permissionRequestCode = -1;
                                        pendingSoundType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // map the request code to the ringtone type
            switch (requestCode) {
                case 1:
                    setAsSound(pendingSoundType, 1);
                    break;

                case 2:
                    setAsSound(pendingSoundType, 2);
                    break;

                case 3:
                    setAsSound(pendingSoundType, 4);
                    break;

                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        // The mode goes to the service, the local playlist and preferences; commit writes
        // synchronously, so the next read by getPlaylistMode or onClick sees it.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        // The mode is set on both the local and the service playlist, which may be different
        // objects, then stored under PLAYLIST_MODE, where getPlaylistMode reads it first.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Called by the info loaders; it clears the pending load at once and does the dialog work in a
     * posted runnable on the activity's thread.
     */
    void showTrackInfo(final AudioItem requestingItem, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio114371.this.removeDialog(3);
                    String shoutcast = "";
                    // Example: for item "News" and stream song "Song X" the title becomes "News",
                    // two line breaks, then "Song X"; the stream block lists status, listeners,
                    // peak, maximum and bitrate, one per line. Without stream info only the item
                    // title is used and the stream section stays empty.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = requestingItem.title;
                    } else {
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = requestingItem.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = requestingItem.title;
                        }
                        shoutcast = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + nl + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + nl + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + nl + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = requestingItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Radio114371.this.showDialog(2);

                    Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfoHtml(requestingItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void showToast(final String text) {
        // One Toast is reused and its text replaced, so rapid mode toggles update a single message
        // instead of queuing several.
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button shows only when playback is active on this playlist; in every other
        // case the play button shows.
        boolean playingPlaylist = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlaybackUi() {
        // Acts only while the service holds this playlist. The title is reloaded only when
        // trackTitleView is null, after onStop or playTrack cleared it. Callbacks are removed
        // before posting so repeated calls leave one position updater chain.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(positionUpdater);
                    timeCurrentView.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private String buildNowPlayingText(final AudioItem item) {
        // Example: title "Song" with artist "A", album "B" and year "1999" gives "Song (A, B,
        // 1999)"; with only album and year, "Song (B, 1999)"; with only year, "Song (1999)". A
        // remote item appends its URI after a space, an item without a title uses its URI alone,
        // and the result is always wrapped in the listening_to string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void setAsSound(final int itemId, final int soundType) {
        // Checked in order: external storage mounted, playlist present, valid position, not a live
        // stream, and for ringtones a phone service; each failure shows its own message and stops
        // there. On success SetRingtoneService receives the item, the playlist folder and the
        // sound type.
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(itemId)) {
            selectedItem = playlist.getItem(itemId);
        }
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        } else if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        } else if (!hasPhoneService() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", selectedItem);
        serviceIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(serviceIntent);
    }

    private void setTimeText(final String text) {
        // The view is looked up lazily, so calls before the controls exist or after a failed
        // lookup do nothing.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void playTrack(final int position) {
        // The playlist index is set before the adapter lookup even if no item is found. If the
        // service is not bound yet, the same PLAY intent is used to bind and this returns, leaving
        // the UI to onServiceConnected; clearing trackTitleView lets updatePlaybackUi load the new
        // title.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(final String text) {
        // statusText is kept even when the view is missing, so the title survives into saved state
        // and the stopped-state checks.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private String getSoundTypeName(final int soundType) {
        // Only types 1, 2 and 4 have names, and setAsSound only passes those; any other value
        // throws IllegalArgumentException.
        int id;
        switch (soundType) {
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            case 1:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    private static String getEventName() {
        // Returns "radio_event"; callers here discard the result.
        return "Radio".toLowerCase() + "_event";
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager also counts as having phone service; only a reported
        // PHONE_TYPE_NONE returns false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isCachedFilePresent(final String fileName) {
        // Checks the disk on the calling thread, which is why CacheSyncTask runs it in the
        // background; a null or empty file name counts as absent.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // hands the new playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // If the service holds a playlist that is neither equal to the current one by matches nor
        // the same as the new one by isSamePlaylist, nothing is handed over. Otherwise the current
        // track is carried over: the service's index is kept when its item is the one playing,
        // else the playing item is searched in the new playlist, first by item and then by URI.
        // Example: a service index of 3 that no longer points at the playing item, found at 5,
        // sets the new playlist's index to 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new object reports whether it is playing
                // before the service takes it over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void expandPlaylist() {
        // The manager is seeded through setCurrentPlaylist with an empty playlist carrying the
        // path, source, shuffle mode and owner, then asked to fill it from the four resource
        // arrays and save the result; the outcome comes back as a PLAYLIST_EXPANDED or ERROR
        // broadcast, and the refresh progress is shown until then.
        Intent expandIntent = new Intent("com.mivorio.dev516441.app488490.Radio114371.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio114371_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio114371/radio_playlist_26";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();
        Radio114371_PlaylistManager.setCurrentPlaylist(pe.build());
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114371_track_files);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114371_track_titles);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114371_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114371_track_types);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114371_playlist.json");
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshAction();
    }

    private void refreshList() {
        // The adapter is created on the first call and later only given the new playlist, so
        // scroll and item views are reused.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_radio114371));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll is restored from the index saveListState stored, and any auto-play is tried here;
        // without a bound service both flags stay set for onServiceConnected to use.
        restoreScrollPosition();

        // without a service connection playback cannot start yet
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist)) {
                    // it wasn't playing
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist)) {
                    // it wasn't playing
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A private preference file holds the repeat and shuffle modes, separate from
        // getPreferences, which holds the list position.
        return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The order chosen from the menu (setShuffleMode) comes first.
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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

    private void restoreScrollPosition() {
        // Position 0 is used when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        // NO_POSITION, for an empty or not yet laid out list, is stored as 0. The playlist's
        // playback state name and current index are written alongside.
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", listIndex);
                if (playlist != null) {
                    edit.putString("playerState", playlist.playbackState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    private static boolean isStorageMounted() {
        // Storage counts as usable only in the MEDIA_MOUNTED state, so read-only or removed media
        // fail setAsSound.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction() {
        // Without a menu item yet, the request is recorded and onCreateOptionsMenu expands the
        // item once it exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // startProgressWhenReady is also cleared, so a later menu creation does not show the
        // progress again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean isNewTrackInfoHtml(final String filename) {
        // A null name counts as not new; any other name is new unless it equals lastBadTrackHtml.
        return filename != null && !filename.equals(lastBadTrackHtml);
    }

    private boolean isPlayingPlaylist() {
        // The shared test for whether service state belongs to this screen; it needs a bound
        // service, a playlist, and a service playlist that isSamePlaylist considers the same.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void savePlaylistToFile() {
        // The playlist is published through the manager's static setter before the SAVE intent is
        // sent, because the manager reads the playlist from there rather than from the intent.
        Intent saveIntent = new Intent("com.mivorio.dev516441.app488490.Radio114371.PlaylistManager.action.SAVE", null,
                this, Radio114371_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114371_playlist.json");
        Radio114371_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

}
