/*
 * An Android screen that lists a fixed set of radio tracks in a RecyclerView and controls their
 * playback through a bound AudioService, with cache state kept by a bound AudioCacheService.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Radio114334_PlaylistManager to load or expand it. The manager answers through local broadcasts
 * handled by PlaylistManagerReceiver, which installs the list, hands it to the service and
 * refreshes the adapter. onStart binds both services and registers the receivers, and onStop
 * undoes all of it, so player state reaches the UI only between those calls, through
 * AudioServiceReceiver broadcasts and the one-second progressRunnable. Row context-menu actions
 * for track info, ringtones, sharing and caching run through permission prompts, dialogs and
 * background tasks, carrying their state in fields across the callbacks.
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

/**
 * The activity is its own click listener for the control buttons, its own row-click listener, and
 * its own row context-menu builder for PlaylistAdapter; a context-menu item's group id selects the
 * action and its item id carries the row position.
 */
public class Radio114334 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Context-menu group ids for sharing and track info. Groups 1, 2 and 3 are the ringtone,
     * notification and alarm actions, and the same three numbers serve as permission request
     * codes.
     */
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_TRACK_INFO = 6;
    private boolean shareMenuEnabled = true;

    /**
     * A static instance shared by every Radio114334 instance; isParentReachable queries it with
     * this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Track info
    private View trackInfoView;
    /**
     * The trackInfo* strings hold what the track-info dialog (id 2) shows. onSaveInstanceState
     * saves them and onCreate restores them, so the dialog keeps its content and scroll position
     * when the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3) and read in
     * onPrepareDialog. It is cleared when the result arrives, on cancel, on an asset error and in
     * onDestroy. A non-null saved copy makes onCreate treat track info as being restored.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo drops the reference once a result is delivered.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URI in isNewBadHtml. When the URI equals this value, a live stream's
     * info is shown from StreamInfo.empty() without starting a StreamInfoTask. It is saved and
     * restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays mark the list as expandable. The list then comes from the
     * manager rather than being built in place, it is saved in onStop, and ads are refreshed in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * -1 until onCreate resolves it. It is used to build the share text's app-name fallback.
     */
    int appNameResId = -1;
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the options menu keeps its refresh item. showRefreshProgress and
     * hideRefreshProgress act on it directly and fall back to progressPending when it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * progressPending asks onCreateOptionsMenu to expand the refresh item once it exists.
     * refreshNeeded decides whether the refresh item stays in the menu. autoPlayPending asks for
     * track 0 to start once both the service and the list are ready.
     */
    private boolean progressPending;
    private boolean refreshNeeded;
    private boolean autoPlayPending;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private CacheSyncTask cacheSyncTask;

    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested covers the gap
     * between bindService and that callback, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart, so it is true once the bind was accepted,
     * before onServiceConnected runs.
     */
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private Playlist playlist;

    private TrackInfoLoader audioCacheClient;

    private TextView trackTitleView;
    /**
     * Mirrors the last text given to setTrackTitle even when the view is not found. It is saved
     * across recreation and compared with the no_track string to decide whether a stopped player
     * clears the title.
     */
    private String statusText;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * The pending ringtone action (1, 2 or 3, or -1 for none) and the row it targets. They carry
     * the request across the rationale dialog, the system write-settings screen and the permission
     * callback, and are reset to -1 after each outcome.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackType = -1;

    boolean showingTrackInfo;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast is reused, so a new message replaces the one showing instead of queuing behind it.
     */
    private Toast toast = null;

    // Theme settings
    private int textColor = -536870913;
    /**
     * applyToolbarColors recomputes this together with textColor from the toolbar theme.
     */
    private int highlightColor = -536870913;

    /**
     * These flags gate the matching context-menu entries and their handlers in
     * onContextItemSelected. The three sound options start false and sharing starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Toggled by the blink runnable. The time label is made visible when this is true and then the
     * flag flips.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread. showTrackInfo and the info-error paths post to
     * it so that dialog work runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    private int displayRotation = -1;

    /**
     * The row to autoplay, taken from the "AutoPlayTrack" start extra on a fresh launch. -1 means
     * none, and it takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    // Blinker
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Turns the player's local broadcasts into UI updates. It is registered in onStart and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service may be playing some other screen's list; all its broadcasts are ignored
            // unless this activity's playlist is the one loaded in the service.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                // State changed
                String newState = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant for valueOf
                // to resolve it.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    // A new track is loading: show its title, show the pause button, stop blinking
                    // and reset the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) Radio114334.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player clears the title, unless the title already reads the
                        // no_track text, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi also re-posts progressRunnable, so the time starts
                        // ticking once per second while playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Pause shows the play button and starts the blink timer. The Preparing,
                        // Stopped and Playing branches each stop the timer again.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // The rows' cache states follow the player.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Radio114334.this;
                cacheSyncTask.execute();

                // Redraws every row immediately so per-row play indicators follow the new state
                // without waiting for the cache task.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                // Position changed. seekBar is nulled in onStop and looked up again here.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The SEEK_POSITION extra drives both the bar and the label. With no bar, only
                    // the label updates. A missing extra reads as 0 and shows as the zero time.
                    int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text is replaced by "" when
                // the player is stopped and the label does not already read no_track. For example,
                // text "Song" while Stopped with status "Song" ends up as "".
                if (newTitle != null && newTitle.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        newTitle = "";
                }
                else {
                    newTitle = getString(R.string.no_track);
                }
                setTrackTitle(newTitle);
            }
            else if (!"com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService's two result actions while registered between onStart and
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone was set successfully
            }
            else if ("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action)) {
                // Something went wrong
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies: a list loaded from disk, a missing or corrupt file,
     * a finished re-scan, a save, or an error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.mivorio.dev516441.app488490.Radio114334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Loaded playlist from disk
                boolean sync = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Each load takes the repeat mode chosen from the menu (OFF until one is) and
                // reapplies the resolved shuffle mode, whatever the stored list carried.
                repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                // Each load uses the repeat mode saved from the menu (OFF by default) and the
                // shuffle mode from resolvePlaylistMode, overriding whatever the stored list
                // carried.
                shuffleMode = resolvePlaylistMode();
                // The manager passes its result through a static holder rather than the intent; a
                // null there leaves the current playlist untouched.
                Playlist listFromManager = Radio114334_PlaylistManager.getCurrentPlaylist();
                if (listFromManager != null) {
                    playlist = listFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the adapter refresh so the service's current index and playback
                    // state are copied into the new list before rows are drawn. refreshAdapter may
                    // then start autoplay against the service.
                    applyPlaylistToService(playlist);

                    refreshAdapter();

                    // Save list to disk
                    savePlaylist();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Sync blinker to current state
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev516441.app488490.Radio114334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // List file does not exist or is corrupted; re-scan folder
                refreshPlaylist();
            }
            else if ("com.mivorio.dev516441.app488490.Radio114334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Folder was re-scanned
                boolean sync = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                shuffleMode = resolvePlaylistMode();
                Playlist listFromManager = Radio114334_PlaylistManager.getCurrentPlaylist();
                if (listFromManager != null) {
                    playlist = listFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshAdapter();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev516441.app488490.Radio114334.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Saved list to disk
            }
            else if ("com.mivorio.dev516441.app488490.Radio114334.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Something went wrong
                String statusString = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    private ServiceConnection playerConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to the AudioService; get its instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands over the service through a reference whose get() result is
            // null-checked in each step below.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Show the current track
            updatePlaybackUi();
            if (audioService != null &&
                    isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Register playlist if needed
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no list or an empty list takes this activity's list without
                // autoplay, so it can start from the play controls.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When the service already has the same list, the activity and the adapter
                    // adopt the service's instance. Both then see the same current index and
                    // playback state.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // Pending autoplay fires here once the service is bound, only when the service is
                // stopped or paused on a different list. An explicit AutoPlayTrack index wins over
                // the default of track 0, and both are cleared so this runs once.
                if (autoPlayTrack >= 0) {
                    // Autoplay only interrupts nothing: it fires when the service is stopped, or
                    // paused on some other list. Example: AutoPlayTrack 3 with a stopped service
                    // plays row 3; if this list is paused, nothing starts but both flags are still
                    // cleared.
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService keeps its last value here; code that uses it checks only for null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to the AudioCacheService; get its instance
            ServiceBinder binder = (ServiceBinder) service;
            // Once bound, the service is pointed at the shared cache file and then preloads this
            // screen's own cache file, in that order.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio114334_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            // Cleared on disconnect together with the bound flag.
            audioCacheClient = null;
        }
    };


    @SuppressWarnings("unused")
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the key "material".
        return parentChecker.isReachable(Radio114334.this, "material");
    }

    @SuppressWarnings("unused")
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @SuppressWarnings("unused")
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressWarnings("unused")
    @Override
    protected void onUserLeaveHint() {
    }

    @SuppressWarnings("unused")
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the "listening to" text for an item. Album, artist and year are appended in brackets
     * in that order, skipping empty ones. Example: title "T", album empty, artist "R", year "Y"
     * gives "T (R, Y)". A remote item also gets " " plus its URI. With no title only the URI is
     * used, and a null item yields the resource wrapped around "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
            else {
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Every path goes through the listening_to format, even when the inner text is empty.
        return Radio114334.this.getString(R.string.listening_to, text);
    }

    @SuppressWarnings("unused")
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only screens whose list comes from the manager ask AdManager to refresh when the user
        // returns.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void onStart() {
        // Binds to the services and registers the three receivers on every start, because onStop
        // releases all of them. The receivers are recreated here since onStop nulls them.
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(Radio114334.this);

        // Both flags are checked: serviceBound covers an existing connection, and
        // serviceBindRequested covers a bind still waiting for onServiceConnected.
        if (!serviceBound && !serviceBindRequested) {
            // Bind to the AudioService
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, Radio114334.this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache bind flag takes bindService's return value, so a rejected bind is retried
            // on the next start.
            cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // broadcastManager must already be set, which onCreate does before the first onStart.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114334.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114334.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114334.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the current player state at once; before the service connects this does nothing
        // because audioService is null.
        updatePlaybackUi();
    }

    @SuppressWarnings("unused")
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Resolves storage permission before setting a sound. The pending action is stored first
     * because the dialog, the permission callback and the direct grant path all read it from the
     * fields. Ringtone types 1, 2 and 3 map to RINGTONE, NOTIFICATION and ALARM and double as
     * request codes.
     */
    private void requestStoragePermission(int ringtoneType, int trackType) {
        permissionRequestCode = ringtoneType;
        permissionTrackType = trackType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation first; the permission is requested once the user confirms
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only OK continues to the system permission prompt. Cancel or any
                                // other button drops the pending action, so a later result finds
                                // nothing to apply.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio114334.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        permissionTrackType = -1;
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionTrackType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackType = -1;
                            }
                        }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // Permission is already held, so the sound is set now and the pending action cleared;
            // for example type 2 sets the notification sound for the stored row.
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackType = -1;
        }
    }

    /**
     * Request codes 1, 2 and 3 match the sound types. An empty grantResults array (an interrupted
     * request) or a denial sets nothing. The pending fields are reset afterwards whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackType = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info state, the refresh flags and the status line so onCreate can rebuild
     * them. The item being fetched is saved only when present, and its presence later forces
     * maxAge 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset is captured only while the dialog is showing; otherwise
                // the last stored trackInfoScrollY is not written.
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

    @SuppressWarnings("unused")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @SuppressWarnings("unused")
    @Override
    public void onPause() {
        super.onPause();
        // Each pause records the list's scroll position and the current track, which
        // refreshAdapter restores through restoreListScroll.
        saveListState();
        retainingInstance = false;
    }

    @SuppressWarnings("unused")
    @Override
    public void onStop() {
        // Releases everything onStart acquired, in the order save, cancel, unbind, unregister.
        // From then on the activity gets no player or manager broadcasts until the next start.
        super.onStop();

        // An expandable list is saved on stop unless the manager is already in the middle of a
        // save.
        if (playlistExpandable && !Radio114334_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBindRequested is reset together with serviceBound so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // progressRunnable may be queued on either the seek bar or the time label, so both queues
        // are cleared.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // onServiceConnected starts blinking again after the next onStart if still paused.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // These views are nulled so later updates look them up again. updatePlaybackUi also
        // rewrites the title only when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // An expanding spinner left over from this session is collapsed. onCreate turns it on
        // again if the manager is still expanding.
        hideRefreshProgress();
    }

    @SuppressWarnings("unused")
    @Override
    public void onDestroy() {
        // Stops any info fetch so its listener does not reach a destroyed activity; the item and
        // service references are dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    private void restoreListScroll() {
        // Uses the activity-private preferences that saveListState writes; with no saved value it
        // scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflater and menu to the base class's three-argument overload with true as the
        // last argument.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same layout onCreate used once the base class signals a
        // delayed load.
        AdManager.loadBanner(Radio114334.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @SuppressWarnings("unused")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The share text prefers the service's now-playing text plus the URI of a remote item,
        // then the playlist's current item, then the app name. Example: service text "X" and a
        // remote item at "u" give listening_to("X") followed by " u".
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.share: {
                String trackTitle = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackTitle = Radio114334.this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    trackTitle = Radio114334.this.getString(R.string.listening_to, AppUtils.getAppName(Radio114334.this, appNameResId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshAdapter can restore it when the
                // re-scanned list arrives.
                saveListState();
                refreshPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio114334");

                Analytics.trackEvent("Radio", "Refresh", null);

                handled = true;
                break;

            // The shuffle items leave handled false, so the result comes from the base class's
            // onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items change nothing and leave handled false when there is no playlist
                // yet.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(Radio114334.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The manager reads the list to save from its static holder, so the holder is set before the
     * SAVE intent starts the service.
     */
    private void savePlaylist() {
        // Save list to disk
        Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114334.PlaylistManager.action.SAVE", null, Radio114334.this, Radio114334_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114334_playlist.json");
        Radio114334_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, the playback state and the current index. NO_POSITION,
     * as with an empty list, is stored as 0. commit writes synchronously, so the values are on
     * disk before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Save list state (first visible item and current track)
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Draws the title, time and buttons only when the service is playing this activity's list. A
     * position of -1 shows the zero time, and the one-second ticker is re-armed only while
     * playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();

                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    setTimeText("0:00");
                }

                // Tick the timer if we're playing
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing first keeps a single pending tick, so repeated calls do not
                        // stack several once-per-second updates.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Shows the pause button only while this playlist is playing
    private void updatePlayPauseButtons(boolean playing) {
        // Example: playing=true while the service holds another list gives showPause=false, so the
        // play button stays visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * accentColor -1 means take the text color from the toolbar theme, and if the theme attribute
     * resolves to 0 the previous textColor is kept. The highlight is the theme's accent,
     * defaulting to the text color, and the tint is applied to the controls that exist.
     */
    private void applyToolbarColors(int accentColor) {
        // -1 means: take the text color from the toolbar theme
        if (accentColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else {
            textColor = accentColor;
        }

        highlightColor = textColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), textColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(textColor);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(textColor);
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null)
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // A primary color of -1 leaves the controls' background unchanged; the accent is handled
        // either way.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    @SuppressWarnings("unused")
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Creates the adapter on the first call and swaps the list in afterwards. The scroll is
     * restored and any pending autoplay is tried. Autoplay is attempted both here and in
     * onServiceConnected, so whichever of list arrival and service binding comes last starts it,
     * and the cleared flags keep it to one run.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Radio114334.this, this, Radio114334.this, playlist, R.layout.audio_list_row_radio114334));
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListScroll();

            if (playlist != null) {
                if (audioService != null) {
                    if (autoPlayTrack >= 0) {
                        boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Same rule as onServiceConnected: start only when the service is stopped,
                        // or paused on a different list.
                        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }
    }

    /**
     * Starts a fresh expansion: an empty list shell with the resolved shuffle mode and repeat OFF
     * is placed in the manager's holder. The four resource-array ids and the file name travel in
     * the intent. The spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING reply.
     */
    private void refreshPlaylist() {
        // Re-scan the folder
        Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
        Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114334.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio114334_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio114334.this);

        expander.path = "Radio114334/radio_playlist_15";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio114334_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114334_track_files);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114334_track_titles);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114334_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114334_track_types);

        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114334_playlist.json");
        // Asks the manager to write the result to disk itself, which is why the EXPANDED branch
        // does not call savePlaylist.
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Called before the lists are compared.
                Playlist.ensureLoaded();
                // When the service's list matches the activity's current list, the index search is
                // skipped. When it is a different playlist altogether, the method returns and the
                // service keeps its own list.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept if it still points at the item the
                    // player holds. Otherwise the player's item is looked up in the new list,
                    // first as an item and then by URI. Example: a player on URI "u" now at row 5
                    // of the new list gives index 5.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied; -1 or an out-of-range value leaves the new
                    // list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list always takes the service's playback state when the service already
                // had a list, even when no index was transferred.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isCachedFileAvailable(String persistentUri) {
        // Asks the cache service for the path of the given name and checks that a file exists
        // there; without a bound cache service or with an empty name the answer is false.
        return audioCacheService != null && persistentUri != null && persistentUri.length() > 0
                && new File(audioCacheService.getItemPath(persistentUri)).exists();
    }

    private void setTrackTitle(String title) {
        // statusText is set first so it is saved even when the view is not found.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();

        Analytics.trackEvent("Radio", "Play", "Radio114334");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id names the action and the item id carries the row position, which
        // onContextItemSelected reads back. A missing item keeps the generic header and drops the
        // track-info entry. The ringtone entry also needs a telephony radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for toast messages. Any other value throws
     * IllegalArgumentException, so callers pass only the three RingtoneManager types.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
        return getString(resId);
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                // The first message creates the Toast with empty text; later calls only replace
                // its text.
                toast = Toast.makeText(Radio114334.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The same listener handles both buttons, telling them apart by the which argument. The cancel
     * listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending action, then offers the system write-settings screen for this package
     * with request code 50. onActivityResult continues to the storage check from there.
     */
    private void requestWriteSettings(int ringtoneType, int trackType) {
        permissionRequestCode = ringtoneType;
        permissionTrackType = trackType;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackType = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackType = -1;
                    }
                }
        );
    }

    /**
     * Checked in order: storage mounted, a playlist, a valid row, not a live stream, and, for
     * ringtones only, a telephony radio. Each failure shows its own toast. Otherwise
     * SetRingtoneService gets the item, the list folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                Radio114334.this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                Radio114334.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Radio114334.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Radio114334.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    Radio114334.this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M no runtime check exists, so writing settings counts as allowed.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code sent by requestWriteSettings. If permission is now granted and an
        // action is still pending, it continues to the storage check; otherwise the pending action
        // is dropped.
        if (requestCode == 50) {
            // Request for write setting permissions
            if (canWriteSettings()) {
                // Permission granted
                if (permissionRequestCode != -1 && permissionTrackType != -1) {
                    requestStoragePermission(permissionRequestCode, permissionTrackType);
                }
            }
            else {
                // Permission not granted
                permissionRequestCode = -1;
                permissionTrackType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The list's current index moves even without a service, so the row highlights. The item comes
     * from the adapter at the same position. With a service, the list goes to it and a PLAY intent
     * carries TRACK_INDEX. The same intent is used to bind when no connection exists yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(position) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start the AudioService with a PLAY intent for the selected track
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio114334.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the cached view makes the next updatePlaybackUi rewrite the title for the
            // new track.
            trackTitleView = null;

            if (!serviceBound) {
                // Bind to the service now that it's had a chance to initialize itself from the new intent
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holds REPEAT_MODE and PLAYLIST_MODE, separate from the
        // activity-private file used for scroll and track state.
        return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The mode goes to the activity's list, to the service's list (the same object when adopted)
     * and to the saved preference, so the next load reads it back through resolvePlaylistMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            // Flash a toast with the current shuffle setting
            showToast(toastMessage);
        }
    }

    private static boolean isStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * The service, the activity's list and the REPEAT_MODE preference all get the new mode; the
     * manager receivers and the repeat button read that preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Precedence: saved PLAYLIST_MODE, then the current list's mode, then the service's mode, then
     * SEQUENTIAL. Example: no saved value, no list and no service gives SEQUENTIAL. A saved value
     * must be a ShuffleMode constant name.
     */
    private Playlist.ShuffleMode resolvePlaylistMode() {
        // The order chosen from the menu (setPlaylistMode) comes first.
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = (storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null);

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    @SuppressWarnings("unused")
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114334_activity_title);
    }

    @SuppressWarnings("unused")
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio114334_activity_title);

        // Setup music controls view stub
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.radio_controls);
            controlsView.setInflatedId(View.NO_ID);
            View controlsInflated = controlsView.inflate();
            if (controlsInflated == null) {
                controlsView.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(Radio114334.this);
        }

        // Whether track info was being shown or fetched before the activity was recreated
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote. A saved item still being fetched counts as
        // restoring track info even if the dialog was not yet showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // Autoplay is asked for only on a fresh launch that did not come from the notification.
        // Example: a launch with AutoPlayTrack 2 plays row 2; a recreation sets neither flag.
        boolean fromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // If the manager is not already loading, this screen starts the load or builds the list
        // itself. Otherwise it waits for the manager's broadcast.
        if (!Radio114334_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    Radio114334.this,
                    R.array.Radio114334_track_types,
                    R.array.Radio114334_track_files
            );

            if (playlistExpandable) {
                refreshNeeded = true;

                // 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, replaced by 0 when track info is
                // shown or being restored, and sent as MAX_AGE_MILLISECS.
                long maxAge = 24 * 60l * 60l * 1000l;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }

                Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114334.PlaylistManager.action.LOAD", null, Radio114334.this, Radio114334_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114334_playlist.json");
                intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // A list that needs no expansion is built straight from the four resource arrays
                // with repeat OFF and the resolved shuffle mode, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio114334.this);
                expander.path = "Radio114334/radio_playlist_15";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(Radio114334.this, R.array.Radio114334_track_files, R.array.Radio114334_track_titles, R.array.Radio114334_track_descriptions, R.array.Radio114334_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = resolvePlaylistMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();

                refreshAdapter();
            }
        } else {
            // On a fresh start during a running load, the expandable flag is computed now because
            // the menu needs it before any broadcast arrives.
            if (savedInstanceState == null) {
                // Get playlistExpandable immediately; we may need it before the service returns
                playlistExpandable = Playlist.isExpandable(Radio114334.this, R.array.Radio114334_track_types, R.array.Radio114334_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio114334_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // To control the audio, we want the hardware buttons to adjust playback volume
        setVolumeControlStream(3);

        // Initialize ad
        AdManager.loadBanner(Radio114334.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Kept in displayRotation.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the text color from the toolbar theme until onToolbarSwatchReady supplies real
        // colors.
        applyToolbarColors(-1);
    }

    /**
     * Clears progressPending too, so a spinner requested before the menu existed is not started
     * later.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Without a refresh item yet, the request is kept in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Playlist identity is decided by isSamePlaylist; the service's list may be null.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Updates the bar and label from the service position and re-posts itself every second only
     * while playing, so it stops on its own after pause or stop. Position -1 shows the zero time.
     * It re-posts on the seek bar when present, otherwise on the time label.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    // Tick the timer if we're playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    // Tick the timer if we're playing
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the service this activity's list and asks for its current index, or 0 without
        // a list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, Radio114334.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio114334");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio114334.this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio114334.this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is playing this list, previous and next go to the service.
            // Otherwise only the list's current index moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio114334.this, audioService.getClass());
                startService(prevIntent);
            }
            else {
                if (playlist != null) {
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
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio114334.this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Flips between SEQUENTIAL and SHUFFLE based on resolvePlaylistMode and shows the
            // matching toast.
            if (resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles the saved repeat mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS
            // to OFF, each with its own toast.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items with id -1 carry no row position and go to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent scriptIntent;
        switch (groupId) {
            // Remembers the item, then opens progress dialog 3. onPrepareDialog starts the actual
            // fetch for pendingTrackItem.
            case MENU_ITEM_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            // Each sound action needs write-settings access before the storage check; without it
            // the settings screen is offered first, and the permission flow later resumes with the
            // same type and row.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    }
                    else {
                        requestWriteSettings(1, itemId);
                    }
                }
                return true;
            }

            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    }
                    else {
                        requestWriteSettings(2, itemId);
                    }
                }
                return true;
            }

            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    }
                    else {
                        requestWriteSettings(3, itemId);
                    }
                }
                return true;
            }

            // The share text is built from the row's item with buildNowPlayingText; a missing item
            // or playlist shows an error toast and starts nothing.
            case MENU_ITEM_SHARE: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String trackTitle = buildNowPlayingText(audioItem);
                            if (trackTitle.length() == 0) {
                                trackTitle = Radio114334.this.getString(R.string.listening_to, AppUtils.getAppName(Radio114334.this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        }
                        else {
                            Toast.makeText(Radio114334.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Radio114334.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }

            // Download and then play. The PLAY intent for this row is wrapped in a PendingIntent,
            // handed to the cache service directly when bound or through a DOWNLOAD intent
            // otherwise. It also carries the playlist id, the manager prefix, the title and a
            // PendingIntent for a manager LOAD of the saved playlist file.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the two are distinct PendingIntents.
                        int intentId = RequestCodes.next();
                        Playlist listForService = playlist;
                        String trackTitle = audioItem.title;

                        // Play intent handed to the cache service, sent once the download is ready
                        Intent playIntentTemplate = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, Radio114334.this, AudioService.class);
                        playIntentTemplate.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", itemId);
                        playIntentTemplate.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);

                        if (listForService != null) {
                            playIntentTemplate.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", listForService.id);
                        }

                        playIntentTemplate.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114334_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntentTemplate.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", trackTitle);
                        }
                        Intent loadIntentTemplate = Radio114334_PlaylistManager.createLoadIntent(Radio114334.this, "Radio114334_playlist.json");
                        playIntentTemplate.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio114334.this, RequestCodes.next(), loadIntentTemplate, 0));

                        PendingIntent playIntent = PendingIntent.getService(Radio114334.this, intentId, playIntentTemplate, 0);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            }
                            else {
                                scriptIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                scriptIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                scriptIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                scriptIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", playIntent);
                                startService(scriptIntent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio114334");
                        }
                        else {
                            Toast.makeText(Radio114334.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }

            // Download only. The bound cache service is called directly; otherwise a DOWNLOAD
            // intent with AUTOPLAY false starts the cache service.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            scriptIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            scriptIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            scriptIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                            startService(scriptIntent);
                        }
                        else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }

                return true;
            }

            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                return true;
            }

            case 14:
            case 15: {
                playTrack(itemId);

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio114334");

                return true;
            }

            // Pause and stop act only when the row is the current track of the list the service is
            // playing.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        scriptIntent = new Intent(audioService.getPauseAction(), null, Radio114334.this, audioService.getClass());
                        startService(scriptIntent);
                    }
                }
                return true;
            }

            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        scriptIntent = new Intent(audioService.getStopAction(), null, Radio114334.this, audioService.getClass());
                        startService(scriptIntent);
                    }
                }
                return true;
            }

            // Resets the row's saved progress to 0. If the row is the one playing, playback stops
            // first. Without a cache service, only that stop happens and the rows are redrawn.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        refresh = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Deletes the row's cached file, through the bound cache service or a DELETE intent
            // when unbound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            scriptIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            scriptIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            startService(scriptIntent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }

                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    // Creates the track info dialog and the progress dialog shown while it loads
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater trackInfoInflater = LayoutInflater.from(Radio114334.this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Radio114334.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo so the dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog indeterminateProgressDialog = new ProgressDialog(Radio114334.this);
                dialog = indeterminateProgressDialog;
                indeterminateProgressDialog.setMessage(Radio114334.this.getString(R.string.getting_track_info));
                indeterminateProgressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog so the next request
                // builds a new one; with no task running, the listener changes nothing.
                indeterminateProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called with the fetch result. The pending fields are cleared at once and the dialog work is
     * posted to the main-thread handler. A non-empty stream info adds its song title two line
     * breaks under the item title, plus listener and bitrate lines. Artist, album and year are
     * emptied and the description comes from the item.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo;
                    if (info != null && info != StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0 ? audioItem.title + eol + eol + info.getSongTitle() : audioItem.title);
                        shoutcastInfo =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label depends on whether the item's URI differs from
                    // lastBadHtml.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True for any non-null value other than lastBadHtml; null is always false.
     */
    private boolean isNewBadHtml(String filename) {
        return (filename != null && !filename.equals(lastBadHtml));
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling earlier would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live streams use StreamInfoTask unless their URI equals lastBadHtml, in which
                // case empty info is shown without fetching. Assets use AssetInfoTask and
                // everything else uses UrlInfoTask.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio114334_TrackInfoLoadListener(this, audioItem));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                }
                else {
                    pendingTrackItem = audioItem;
                    MetadataCallback trackListener = new Radio114334_MediaMetadataCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filename = audioItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Asset paths get the list folder as prefix: folder "F" and URI
                            // "x.mp3" open "F/x.mp3".
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filename = audioFolder + "/" + filename;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the task is never started, the
                            // pending state is cleared and an error runnable is posted.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio114334_TrackInfoErrorRunnable(this, audioItem));
                            }
                        }
                    }
                    else {
                        UrlInfoTask urlInfoTask = new UrlInfoTask(trackListener);
                        trackInfoTask = urlInfoTask;
                        urlInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                // A missing item, for example after the pending state was cleared, posts an error
                // message and records it in analytics.
                if (handler != null) {
                    handler.post(new Radio114334_UnableToGetTrackInfoRunnable(this));
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; every read of the playlist and services goes through it.
         */
        Radio114334 activity;

        /**
         * Walks every row, stopping early when cancelled. Cached flags are fixed to match files on
         * disk and the cache setting, queued items are downloaded when auto-download is on, and
         * with a service, play states follow the player. Returns Boolean.TRUE when any row
         * changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needsNotify = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean enableCache = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared against
                    // AudioItem.empty().
                    AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isItemKnown(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A row flagged cached loses the flag when caching is off or
                                    // its file is gone. A DOWNLOADED row without the flag gains it
                                    // when the file exists, or falls back to NONE.
                                    if (!(enableCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        needsNotify = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enableCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsNotify = true;
                                }

                                // Read from the CacheItem fetched at the start of this row, so the
                                // checks below use that state.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingCurrentPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsNotify = true;
                                }
                            }
                            // The current track's state follows the player
                            if (isPlayingCurrentPlaylist && isCurrentTrack) {
                                // Streaming or local playback sets STREAMING or PLAYING, and a
                                // paused player sets PAUSED; a stopped player leaves the row as
                                // set above.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needsNotify = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsNotify = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached flags are fixed. The continue statements
                    // skip rows that are already consistent, so needsNotify is set only for rows
                    // that changed.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isItemKnown(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (enableCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enableCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsNotify = true;
                            }
                        }
                    }
                }
            }

            return needsNotify;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean needsNotify = (Boolean) result;
            // The adapter is redrawn only when the task was not cancelled and some row changed.
            if (!isCancelled() && needsNotify && activity.recyclerView != null) {
                RecyclerView.Adapter mediaAdapter = activity.recyclerView.getAdapter();
                if (mediaAdapter != null) {
                    mediaAdapter.notifyDataSetChanged();
                }
            }
        }

    }

}
