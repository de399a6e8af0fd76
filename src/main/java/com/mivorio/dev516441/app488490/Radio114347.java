/*
 * Shows a radio playlist in a RecyclerView, drives a bound audio service to play, pause and stop
 * its tracks, and mirrors playback state into the on-screen controls. The playlist is either built
 * directly from string-array resources in onCreate or, when it is expandable, loaded or expanded
 * by a separate playlist manager service whose results come back as local broadcasts; each result
 * replaces the playlist, goes to the audio service and redraws the list. onStart binds the audio
 * and cache services and registers three local receivers, and onStop saves the playlist when
 * needed and undoes the bindings and registrations, so service-driven updates only arrive between
 * those two calls. A long press on a row can set the track as a ringtone, notification or alarm
 * sound after permission checks, share it, or open a track-info dialog filled by a background
 * metadata task. Shuffle and repeat modes are kept in a named SharedPreferences file and reapplied
 * to every playlist the manager delivers.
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
 * The activity is its own click listener for the control buttons and the adapter's row-click and
 * context-menu listener, so taps on rows arrive in onItemClick and long presses in
 * onCreateItemContextMenu, whose entries are then handled by onContextItemSelected.
 */
public class Radio114347 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Category passed to every Analytics.trackEvent call here; getActivityTypeForAnalytics also
     * returns it.
     */
    private static final String ANALYTICS_FLAVOR = "Radio";
    /**
     * Action used for every play-type analytics event, whether from the play button, a row tap or
     * a context-menu entry.
     */
    private static final String ANALYTICS_EVENT = "Play";

    /**
     * File name used for every playlist load, save and expansion request and for the manager's
     * load intent, so all of them read and write the same stored playlist.
     */
    private static final String PLAYLIST_FILE = "Radio114347_playlist.json";
    /**
     * Passed to the cache service's preloadCache once the cache service connects.
     */
    private static final String CACHE_FILE = "Radio114347_cache.dat";
    /**
     * Passed to the cache service's switchCurrentFile, which runs before preloadCache when the
     * cache service connects.
     */
    private static final String LOCAL_CACHE_FILE = "audio_cache.dat";

    private static boolean enabledFlag = true;

    /**
     * Lowercases the analytics category and appends a suffix, so "Radio" gives "radio_event".
     */
    private static String getEventName() {
        return ANALYTICS_FLAVOR.toLowerCase() + "_event";
    }

    /**
     * Set from the toolbar swatch and used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Request codes 1 to 3 serve both as runtime-permission request codes and, in
     * setRingtoneOrRequest and onRequestPermissionsResult, as the selector for
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM respectively.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;
    /**
     * Activity-result code for the system screen that grants write-settings access;
     * onActivityResult resumes the pending ringtone request when it returns.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Remembers which of the request codes 1 to 3 is in progress while a permission dialog or the
     * settings screen is open; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index passed to setRingtoneOrRequest or requestWriteSettingsPermission so
     * the ringtone can be set once permission arrives; -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Context-menu group ids: each entry is added with one of these as group id and the row
     * position as item id, and onContextItemSelected switches on the group and reads the row back
     * from the item id.
     */
    private static final int SUBMENU_TRACKINFO = 6;
    private static final int SUBMENU_RINGTONE = 1;
    private static final int SUBMENU_NOTIFICATION = 2;
    private static final int SUBMENU_ALARM = 3;
    private static final int SUBMENU_SHARE = 4;
    private static final int SUBMENU_CACHE_QUEUE = 11;
    private static final int SUBMENU_CACHE_CANCEL = 13;
    private static final int SUBMENU_CACHE_PLAY = 14;
    private static final int SUBMENU_CACHE_REMOVE = 19;
    private static final int SUBMENU_PLAY_START = 15;
    private static final int SUBMENU_PLAY_PAUSE = 16;
    private static final int SUBMENU_PLAY_STOP = 17;
    private static final int SUBMENU_PLAY_RESET = 18;
    private static final int SUBMENU_CACHE_DOWNLOAD = 12;

    /**
     * Replaced in each onStart from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;
    /**
     * Kept so showToast reuses one Toast, replacing the text of a toast already on screen instead
     * of queuing another.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop buttons and the title and time text, recomputed by
     * applyThemeColor.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Derived from the theme's accent color in applyThemeColor.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Set from the binder in onServiceConnected; it is not cleared when the service is unbound in
     * onStop, only in onDestroy.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    /**
     * Holds the return value of bindService, so a failed bind leaves it false and the next onStart
     * tries again.
     */
    private boolean cacheBound;
    /**
     * True from the moment bindService is called until onStop unbinds, so a second onStart or
     * playTrack before onServiceConnected does not bind twice.
     */
    private boolean bindPending = false;
    private TrackInfoLoader trackInfoLoader;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Flipped on every blinker tick to alternate the elapsed-time text between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction, so it posts onto the thread that built the activity;
     * showTrackInfo and the loading-dialog error paths use it to run their dialog changes there.
     */
    private final Handler handler = new Handler();

    /**
     * The inflated track-info dialog content, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * The track-info fields are written to the saved state and read back in onCreate, so an open
     * track-info dialog is rebuilt with the same text and scroll position after a configuration
     * change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a metadata lookup for this item is running; it is saved as "GettingTrackInfo"
     * so the lookup can start again after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, cancelled from onDestroy and from the loading dialog's cancel
     * listener.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewHtml; a match skips the stream-info lookup and
     * shows the dialog with empty stream info.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track list can be expanded, which routes loading through the playlist
     * manager and makes onStop save the list.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not started from a notification; the first bound state with a
     * playlist then starts track 0 when the service is idle.
     */
    private boolean autoPlayPending;
    /**
     * Set true when a non-configuration instance is retained and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Last text given to setTrackTitle, saved as "StatusText" and compared with the no-track
     * message to decide whether a stopped player clears the title.
     */
    private String statusText;
    /**
     * -1 until onCreate resolves the app name resource, which the share text falls back to.
     */
    int appNameResId = -1;
    /**
     * Track index from the AutoPlayTrack launch extra on a fresh start; -1 means none, and it is
     * reset to -1 after one attempt to play it.
     */
    private int autoPlayTrack = -1;
    /**
     * Name of the SharedPreferences file that stores the shuffle and repeat modes; scroll position
     * lives in the activity's own preferences instead.
     */
    private static final String PREFS_NAME = "com.mivorio.dev516441.app488490.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_ACTION_EXPAND = "com.mivorio.dev516441.app488490.Radio114347.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_ACTION_LOAD = "com.mivorio.dev516441.app488490.Radio114347.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_ACTION_SAVE = "com.mivorio.dev516441.app488490.Radio114347.PlaylistManager.action.SAVE";
    private static final String AUTOPLAY_EXTRA_TRACK = "AutoPlayTrack";

    private Playlist playlist;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton stopButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, present only when refreshNeeded; the refresh animation expands and
     * collapses its action view.
     */
    private MenuItem refreshItem;

    /**
     * Records that the refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu starts it once the item is created.
     */
    private boolean progressPending;
    /**
     * Decides whether the options menu keeps its refresh item; it is true whenever the playlist is
     * expandable.
     */
    private boolean refreshNeeded;

    private AudioCacheService cacheService;

    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * True while the track-info dialog is on screen; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Latest cache-state reconciliation task, started on every state-change broadcast and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every findViewById below depends on the content view already being in place when the
        // superclass returns.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title.
        setToolbarTitle(R.string.Radio114347_activity_title);

        // Becomes true when the saved state had the track-info dialog open or a lookup running,
        // which requests a zero maximum age for the stored playlist below.
        boolean restoredTrackInfoShown = false;

        // The controls layout is swapped in through a ViewStub; with NO_ID as inflated id the
        // inflated root keeps whatever id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button gets the activity as click listener, so all three land in onClick and are
        // told apart by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when only the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Every key read here matches a key written in onSaveInstanceState; a missing string key
        // reads as null and a missing boolean as false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredTrackInfoShown = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored item means the loading dialog was up, which the maximum-age choice below
            // treats like an open track-info dialog.
            if (trackInfoItem != null) {
                restoredTrackInfoShown = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status line back into the title view right away, before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Only a fresh start reads the extra; after recreation the index stays -1 so a
            // rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTOPLAY_EXTRA_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A relaunch from the notification must not change what is playing, so autoplay is off in
        // that case and after recreation.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is still loading for an earlier instance, no new request is sent here;
        // the pending result reaches this instance through the receiver registered in onStart.
        if (!Radio114347_PlaylistManager.isLoading(this)) {
            // Load the saved playlist if the tracks can be expanded, otherwise build it from the resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio114347_track_types, R.array.Radio114347_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
            }
            // The maximum age is 0 when track-info state was restored and otherwise 1000 * 60 * 60
            // * 24 = 86,400,000 ms, one day; it is passed to the manager with the load request.
            long maxAgeMillis = showingTrackInfo || restoredTrackInfoShown ? 0L: 1000 * 60 * 60 * 24;

            if (playlistExpandable) {
                // Asynchronous path: the manager answers with PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver takes over from there.
                Intent getListIntent = new Intent(PLAYLIST_ACTION_LOAD, null, this, Radio114347_PlaylistManager.class);
                getListIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
                getListIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(getListIntent);
            } else {
                // Synchronous path: the playlist is built from the four parallel string arrays
                // with the stored shuffle mode and repeat off, then bound to the list at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio114347/radio_playlist_19";
                Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Radio114347_track_files,
                        R.array.Radio114347_track_titles,
                        R.array.Radio114347_track_descriptions,
                        R.array.Radio114347_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The owner class name records which activity built this playlist.
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // Bind the recycler view to the playlist.
                refreshAdapter();
            }
        } else {
            // A fresh instance joining a load in progress still needs to know whether the list is
            // expandable, so the refresh item appears; after recreation both flags come from the
            // saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio114347_track_types, R.array.Radio114347_track_files);
                refreshNeeded = playlistExpandable;
            }
            // No menu exists yet, so this only sets progressPending and onCreateOptionsMenu starts
            // the animation later.
            if (Radio114347_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Let the volume buttons control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the text color of the toolbar theme rather than a
        // swatch color.
        applyThemeColor(-1);
    }

    /**
     * Sends the current playlist to the manager to be written to PLAYLIST_FILE; the list is handed
     * over through the manager's static setter, which must happen before the service starts.
     */
    private void savePlaylist() {
        Intent saveListIntent = new Intent(PLAYLIST_ACTION_SAVE, null, Radio114347.this, Radio114347_PlaylistManager.class);
        saveListIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio114347_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveListIntent);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reread on every start so a preference change made while the activity was stopped takes
        // effect.
        playerType = PodcastPreferences.getPlayerType(Radio114347.this);

        // Binding is asynchronous: audioService stays unset until
        // audioConnection.onServiceConnected runs, which then refreshes the controls and handles
        // autoplay.
        if (!audioServiceBound && !bindPending) {
            bindPending = true;
            Intent bindIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, Radio114347.this, AudioService.class);
            // Player type 3 is the value this activity gives the audio service everywhere it hands
            // over a playlist.
            bindIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered at most once per start and unregistered and nulled in
        // onStop, so a restart registers a fresh one.
        if (audioServiceReceiver == null) {
            // State, now-playing text, position, track-change and error broadcasts from the audio
            // service all go to AudioServiceReceiver.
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
            // Ringtone results from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Load, save, expand and error results from the playlist manager.
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114347.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114347.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114347.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start audioService is still null and this returns at once; the real refresh
        // comes from onServiceConnected.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // If needed, save the playlist with the new values.
        if (playlistExpandable && !Radio114347_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling the reconciliation before unbinding keeps it from working against services
        // this activity is about to let go.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Clearing both flags lets the next onStart bind again.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // progressUpdater reposts itself on the seek bar or the time view, so both queues are
        // cleared to end the once-per-second loop.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // onServiceConnected starts blinking again after the next onStart if still paused.
        stopBlinking();

        // Dropping the cached title view makes the next updateNowPlaying fetch the now-playing
        // text again; the seek bar is looked up again on the next position update or reset.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh item and clears progressPending so a later menu rebuild does not
        // restart the animation.
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad is refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the lookup keeps its callback from posting a dialog to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114347_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_FLAVOR;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // showShareAction is true at declaration and nothing in this class changes it, so the
        // share item is normally pinned to the toolbar with its icon.
        if (showShareAction) {
            // Enable the share action in the toolbar.
            MenuItem shareAction = menu.findItem(R.id.share);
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

        // The refresh item survives only for expandable lists; without it refreshItem is null and
        // the refresh animation just records progressPending.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // Starts an animation that was requested before this menu existed.
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater as well and finishes setting up the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch(item.getItemId()) {

            // The stop request goes to the service as a start command with its stop action, not as
            // a direct call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // The scroll position is saved first so refreshAdapter can restore it once the
            // expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                // Two refresh events are sent, one labelled with the activity name and one without
                // a label.
                Analytics.trackEvent(ANALYTICS_FLAVOR, "Refresh", "Radio114347");
                Analytics.trackEvent(ANALYTICS_FLAVOR, "Refresh", null);
                handled = true;
                break;

            // Share text, in order of preference: the service's now-playing text plus the uri of a
            // remote item, then the text built from the playlist's current item, then a "listening
            // to" line with the app name.
            case R.id.share:

                String title = "";

                if ((audioService != null && audioService.hasCurrentTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as a title; for a remote item the uri
                    // is still added, so the text then holds only the uri.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        // Only remote items add their uri, separated from any title by one space,
                        // e.g. listening_to formatted with "Song", then a space and the stream
                        // uri.
                        if (currentItem.isRemote()) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    title = buildNowPlayingText(currentItem);
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);

                handled = true;
                break;

            // The shuffle entries leave handled false, so super.onOptionsItemSelected also sees
            // the item.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes are applied only when a playlist exists, and then mark the item
            // handled.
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

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Unhandled items, including the shuffle entries, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving the scroll position on every pause lets refreshAdapter bring the list back to the
        // same row.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // The item is stored only while a lookup runs; onCreate reads its presence as a lookup to
        // restart.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing, because trackInfoView may
        // belong to a dismissed dialog.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being retained; onPause clears the mark
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // -1 means the swatch found no color; the controls background is then left alone but the
        // accent is still applied.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // The accent reaches applyThemeColor as its primary color, or -1 to fall back to the
        // theme's text color.
        applyThemeColor(accentColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager to build the playlist again from the four resource arrays and save it
     * afterwards; the finished list arrives as PLAYLIST_EXPANDED, failure as an ERROR broadcast
     * with ERROR_EXPANDING.
     */
    private void expandPlaylist() {

        Intent getListIntent = new Intent(PLAYLIST_ACTION_EXPAND, null, Radio114347.this.getApplicationContext(), Radio114347_PlaylistManager.class);

        // A playlist with path, source, modes and owner but no tracks is handed to the manager
        // first through the static setter, before the service starts.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio114347.this);
        builder.path = "Radio114347/radio_playlist_19";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio114347_PlaylistManager.setCurrentPlaylist(builder.build());

        getListIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114347_track_files);
        getListIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114347_track_titles);
        getListIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114347_track_descriptions);
        getListIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114347_track_types);

        getListIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // With saving requested here, the PLAYLIST_EXPANDED handler does not save the list itself.
        getListIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(getListIntent);

        // The animation stops when PLAYLIST_EXPANDED or an expansion error arrives.
        startRefreshAnimation();
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens; a service without a playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist other = audioService.getPlaylist();
            if (other != null) {

                Playlist.ensureLoaded();

                // When the service's list does not match the current one, it must at least be the
                // same playlist as the new one, otherwise the method returns and the service keeps
                // playing its other list.
                if (!other.matches(playlist)) {
                    if (!other.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The index is kept from the service's list when it still points at the
                    // service's current item; otherwise the current item is looked up in the new
                    // list, first as an item and then by uri. E.g. the current track sits at index
                    // 4 in the old list and at 7 in the new one, so indexOf gives 7.
                    int index = other.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(other.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // own index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new list reports the same state as
                // the player.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound, a non-empty file name is given and a file exists
     * at the path the cache service reports for it.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Brings the cache service's per-track records in line with the files on disk and with the
     * player, off the main thread, and returns a Boolean telling whether anything changed;
     * activity must be set before execute, as the state-change receiver does.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio114347 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean modified = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (activity.playlist == null || activity.cacheService == null) {
                return modified;
            }

            boolean keepFiles = CacheSettings.isCacheEnabled();
            boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();

            String uri;
            AudioItem item;
            CacheItem result;
            CacheItem.CacheState status;

            if (activity.audioService != null) {
                boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another playlist the empty item stands in as current, so
                // no row of this list matches it.
                AudioItem currentItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int n = activity.playlist.size();
                // The loop checks for cancellation before each row, so onStop's cancel ends it
                // early.
                for (int i = 0; i < n && !isCancelled(); i++) {

                    item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    uri = item.uri;
                    boolean matchesCurrent = item.isSameAs(currentItem);

                    // Only tracks the cache service already knows are reconciled; unknown tracks
                    // are left alone.
                    if (activity.cacheService.isItemKnown(uri)) {
                        result = activity.cacheService.getItem(uri);

                        // A record flagged as cached loses the flag when caching is off or its
                        // file is gone.
                        if (result.cached) {
                            if (!(keepFiles && activity.cachedFileExists(result.fileName))) {
                                activity.cacheService.setItemFlag(uri, false);
                                modified = true;
                            }
                        } else if (result.state == CacheItem.CacheState.DOWNLOADED) {
                            if (keepFiles && activity.cachedFileExists(result.fileName)) {
                                activity.cacheService.setItemFlag(uri, true);
                            } else {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            modified = true;
                        }

                        // status comes from the record fetched before the changes above.
                        status = result.state;

                        // With automatic downloads on, a queued track starts downloading when it
                        // is downloadable and not a live stream.
                        if (queueDownloads && status == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.downloadFile(item.uri);
                            }
                        } else if ((status == CacheItem.CacheState.PLAYING ||
                                status == CacheItem.CacheState.STREAMING) &&
                                !(isSame && matchesCurrent)) {
                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                            modified = true;
                        }
                    }
                    // The service's current item takes the player's state: PLAYING, or STREAMING
                    // when the service streams it, or PAUSED; in any other state its record is
                    // left as it is.
                    if (isSame && matchesCurrent) {
                        if (activity.audioService.isPlaying()) {
                            status = CacheItem.CacheState.PLAYING;
                            if (activity.audioService.isStreaming()) {
                                status = CacheItem.CacheState.STREAMING;
                            }
                            activity.cacheService.setItemStatus(uri, status);
                            modified = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            modified = true;
                        }
                    }
                }
            } else {
                // Without an audio service only the file checks run; records that are neither
                // flagged nor DOWNLOADED, and flagged records whose file is kept, are skipped
                // without marking a change.
                int n = activity.playlist.size();

                for (int i = 0; i < n && !isCancelled(); i++) {

                    item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    uri = item.uri;
                    if (activity.cacheService.isItemKnown(uri)) {
                        result = activity.cacheService.getItem(uri);
                        if (result.cached) {
                            if (keepFiles && activity.cachedFileExists(result.fileName)) {
                                continue;
                            }
                            activity.cacheService.setItemFlag(uri, false);
                        } else {
                            if (result.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (keepFiles && activity.cachedFileExists(result.fileName)) {
                                activity.cacheService.setItemFlag(uri, true);
                            } else {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        modified = true;
                    }
                }
            }

            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground decides whether the list needs redrawing; a
            // cancelled task never redraws.
            Boolean modified = (Boolean) result;

            if (isCancelled() || !modified) {
                return;
            }

            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Binds the current playlist to the list, creating the adapter with the radio row layout on
     * first use, restores the saved scroll position, and then tries autoplay once a service is
     * bound.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114347));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs after every adapter change, so a new playlist opens at the row saved by
        // saveListPosition.
        restoreListPosition();

        // Without a bound service, autoplay waits for onServiceConnected.
        if (playlist != null && audioService != null) {

            // An explicit launch track wins over the default autoplay: it plays only when the
            // service is stopped or paused on another playlist, and the request is dropped after
            // this single attempt. E.g. AutoPlayTrack=2 with the service stopped plays track 2.
            if (autoPlayTrack >= 0) {

                final boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Nothing was requested, so the flag stays as it is.
                if (!autoPlayPending) {
                    return;
                }

                // Same rule as above, starting from track 0.
                final boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrack(0);
                }
            }

            // Reached after either autoplay branch, so the default autoplay is attempted at most
            // once.
            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row in the activity's own preferences; -1, when no row is
     * fully visible, is stored as 0. The playlist's playback state and current index are stored
     * alongside.
     */
    private void saveListPosition() {

        if (layoutManager == null) {
            return;
        }

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, defaulting to 0.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int post = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(post);
            }
        }
    }

    /**
     * True only when a service is known and the playlist it plays is the same playlist as this
     * activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // True unless the device reports that it has no phone radio.
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android M no runtime check exists and the answer is true; from M on the system's
     * write-settings grant decides.
     */
    private boolean canWriteSettings() {

        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Second step of setting a ringtone: the request is remembered, external-storage write
     * permission is checked, and either the ringtone is set at once or a permission request is
     * made whose answer comes to onRequestPermissionsResult.
     */
    private void setRingtoneOrRequest(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;

        int permissionStatus = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {

            // When the system advises explaining the request, a confirmation dialog comes first
            // and only OK goes on to the system request, using the remembered request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] perms = new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        ActivityCompat.requestPermissions(Radio114347.this, perms,
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel the request and any pending ringtone update.
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel the request and any pending ringtone update.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                String[] perms = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, perms, requestCode);
            }
            // The result is available in onRequestPermissionsResult.
        } else {
            // Permission already granted: request codes 1, 2 and 3 select ringtone, notification
            // and alarm sound, and the pending state is cleared right after.
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSION_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * First step when write-settings access is missing: after confirmation the system settings
     * screen for this package opens, and onActivityResult continues with the remembered request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open directly on this
                                // application's entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS:
                // Returning from the settings screen: with access now granted the remembered
                // request moves on to the storage-permission step, otherwise it is dropped.
                if (canWriteSettings()) {
                    // Call a WRITE_SETTINGS dependent function that failed before.
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        setRingtoneOrRequest(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            // There is no break above, so the result is also passed to the superclass for this
            // request code.
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                // An empty result array means the request was interrupted, so nothing is set; the
                // track index comes from the pending state.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending state is cleared after every permission result, granted or not, and for codes
        // this class does not own.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only the fully mounted state counts; read-only storage fails the check.
     */
    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(externalStorageState));
    }

    /**
     * Checks that storage is mounted, a playlist exists, the index is valid, the track is not a
     * live stream and, for a ringtone, that the device has telephony, then starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int index, int what) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(what)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }

        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(what)),
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony() && what == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", what);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other value
     * throws.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Shows a confirmation dialog with the given message.
     */
    private void showConfirmDialog(
            String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Builds the share text for an item: the title with whichever of artist, album and year exist
     * in parentheses, plus the uri for remote items, or the uri alone when there is no title; the
     * result is wrapped in the listening_to string. E.g. title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)"; album "B" and year "1999" without artist give "Song (B,
     * 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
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
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details += year;
                        }
                    } else {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A remote item's uri follows the title after one space.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A null item or one with neither title nor uri still yields the listening_to text,
        // formatted with an empty string.
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        Intent startIntent;

        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play gives this playlist to the service and asks it to play the playlist's current
        // index; with no playlist the index is 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", currentIndex);
                startIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_FLAVOR, ANALYTICS_EVENT, "Radio114347");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next are sent to it; otherwise
            // only the local playlist's current index moves and the list redraws to show the new
            // selection.
            if (isPlayingThisPlaylist()) {
                startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(startIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(startIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the mode
            // getPlaylistMode reports.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting
            // from the stored mode, which defaults to "OFF".
            switch (Playlist.RepeatMode.valueOf(getAudioPreferences().getString(PREF_REPEAT_MODE, "OFF"))) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }

    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The order chosen from the menu (setPlaylistMode) comes first.
        String storedMode = getAudioPreferences().getString(PREF_PLAYLIST_MODE, null);
        // Stored values are written by setPlaylistMode from mode.name(), so valueOf turns them
        // back into the same constant.
        Playlist.ShuffleMode mode = (storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null);

        // With nothing stored, the playlist's own mode is used, then the service's, and SEQUENTIAL
        // as the last default.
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

    /**
     * Applies the mode to the activity's playlist and to the service's playlist (which may be the
     * same object), stores it for later playlists and shows the message when one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode through the service and to the activity's playlist, stores it so
     * later playlists start with it, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * -1 picks the text color of the toolbar theme, when that attribute resolves to a non-zero
     * theme, as the tint; any other value is used directly. The play, pause and stop buttons and
     * the title and time text get the tint.
     */
    private void applyThemeColor(int color) {

        if (color == -1) {
            int foregroundThemeRef = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (foregroundThemeRef != 0) {
                int foreground = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, foregroundThemeRef));
                primaryColor = foreground;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;

        // The secondary color is the accent of the themed toolbar context, computed with the
        // primary color passed along; it stays equal to the primary color when the theme does not
        // resolve.
        int foregroundThemeRef = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (foregroundThemeRef != 0) {
            int foreground = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, foregroundThemeRef), primaryColor);
            secondaryColor = foreground;
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as a RecyclerView row that no longer has a position, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(ANALYTICS_FLAVOR, ANALYTICS_EVENT, "Radio114347");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // No menu entries are added for a missing playlist or an index outside it.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            // The item id carries the row position, so onContextItemSelected knows which row was
            // pressed.
            menu.setHeaderTitle(item.title);
            menu.add(SUBMENU_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // ringtoneEnabled, notificationEnabled and alarmEnabled start false and this class never
        // sets them, so track info and share are the entries normally shown; the ringtone entry
        // also needs telephony.
        if (ringtoneEnabled) {
            if (hasTelephony()) {
                menu.add(SUBMENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            menu.add(SUBMENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(SUBMENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(SUBMENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Selects the row in the playlist, then plays it through the service; the item is taken from
     * the adapter, and a missing adapter or item stops here after the index has already moved.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Autoplay on the service is turned off before the explicit play request.
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", position);
            startService(intent);

            // Let the track title be refreshed.
            trackTitleView = null;

            // After onStop the reference survives but the binding does not, so binding again with
            // the same intent brings a fresh onServiceConnected; otherwise the controls refresh
            // right away.
            if (!audioServiceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Updates the track title, elapsed time and play/pause buttons when the audio service
     * is playing this playlist.
     */
    private void updateNowPlaying() {

        // Nothing is shown from the service unless it plays this activity's playlist.
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {

            // The title is fetched only when the title view is not cached, i.e. after onStop or
            // playTrack; later title changes arrive through the now-playing broadcast.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            // A position of -1 is shown as "0:00".
            setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    // Removing any queued update first keeps a single once-per-second progress
                    // loop running.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // The pause button appears only when the service plays this playlist; in every other case
        // the play button shows.
        if (isPlaying && isPlayingThisPlaylist()) {
            ; // Show the pause button.
        } else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String text) {

        // statusText is updated even when the view cannot be found, so the saved state still holds
        // the text.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Without the refresh menu item the request is only recorded in progressPending, and
     * onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The time view is made visible again, since a stopped blink could leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again because onStop clears it, then zeroes both the bar and the time
     * text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Fills the track-info fields from the item and any stream info and opens the dialog; the work
     * is posted to the handler so the dialog calls run on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {

        // Clearing task and item first keeps the loading dialog's cancel listener and
        // onSaveInstanceState from treating the lookup as still running.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    String shoutcastString;
                    // StreamInfo.empty() is compared by identity; for it or null, only the item
                    // title is shown and the stream section stays empty.
                    if (result != null && result != StreamInfo.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        String description = result.getSongTitle();
                        // A song title from the stream is added after two line separators below
                        // the item title.
                        if (description.length() > 0) {
                            trackInfoTitle += newLine + newLine + description;
                        }
                        // A non-zero status shows the stream as online; the listener counts, peak,
                        // maximum and bitrate follow on separate lines.
                        shoutcastString = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastString += newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcastString += newLine + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcastString += newLine + getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcastString += newLine + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastString = "";
                    }
                    trackInfoShoutcast = shoutcastString;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label tells whether the uri differed from lastBadHtml.
                    Analytics.trackEvent(ANALYTICS_FLAVOR, "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView because onPrepareDialog fills it each time the
                // dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing the dialog clear showingTrackInfo, so the
                                // next saved state does not reopen it.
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

            case DIALOG_LOADING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the loading dialog stops the lookup and removes the dialog, so the
                // next showDialog builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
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
     * Managed dialogs are prepared on every showDialog and again when the activity restores them
     * after recreation, so the loading branch below restarts a lookup from the restored
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            // Nothing is filled unless the dialog is meant to show and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                // An empty or missing title shows the no-title string instead.
                String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title);
                title.setText(text);
            }

            View header;
            View line;
            TextView text;

            // Each section's heading, divider and text are shown together when the value is
            // non-empty and hidden together otherwise.
            header = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied after layout, because scrolling before
                    // the text is measured would have no effect.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_LOADING_TRACK_INFO) {

            // The item was set by the track-info menu entry or restored from the saved state.
            final AudioItem item = trackInfoItem;

            // Without an item the error message is posted instead of starting a lookup.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Radio114347_UnableToGetTrackInfoRunnable(this));
                }
                Analytics.trackEvent(ANALYTICS_FLAVOR, "Show Track Info", "Error (AudioItem null)");
                return;
            }

            // Live streams with a uri different from lastBadHtml get a stream-info lookup; any
            // other live stream shows the dialog at once with empty stream info.
            if (item.type.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    trackInfoItem = item;
                    StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio114347_TrackInfoLoadListener(this, item));
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(item.uri);
                } else {
                    showTrackInfo(item, StreamInfo.empty());
                }
                return;
            }

            trackInfoItem = item;
            MetadataCallback listener = new Radio114347_MediaMetadataCallback(this, item);
            // Asset tracks are opened through the asset manager, prefixed with the playlist folder
            // when it is non-empty; e.g. folder "f" and uri "a.mp3" give "f/a.mp3". Other tracks
            // are read from their uri.
            if (item.isAsset()) {
                AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                trackInfoTask = assetInfoTask;
                try {
                    String assetPath = item.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    if (folder != null && !"".equals(folder)) {
                        assetPath = folder + "/" + assetPath;
                    }
                    assetInfoTask.execute(getAssets().openFd(assetPath));
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    trackInfoItem = null;
                    if (handler != null) {
                        handler.post(new Radio114347_TrackInfoErrorRunnable(this, item));
                    }
                    return;
                }
            } else {
                UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
                trackInfoTask = urlInfoTask;
                urlInfoTask.execute(item.uri);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the row position set in onCreateItemContextMenu; -1 means the entry
        // is not one of this class's.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        Intent startIntent;

        switch (item.getGroupId()) {
            // Each sound type first needs write-settings access and then storage permission;
            // either step may pause the request until its permission answer arrives.
            case SUBMENU_RINGTONE: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequest(REQUEST_PERMISSION_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, index);
                    }
                }
                break;

            case SUBMENU_NOTIFICATION: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequest(REQUEST_PERMISSION_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case SUBMENU_ALARM: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequest(REQUEST_PERMISSION_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM_SOUND, index);
                    }
                }
                break;

            // Sharing builds the same text as the share action, but for the pressed row rather
            // than the current track.
            case SUBMENU_SHARE: // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            String title = buildNowPlayingText(playlistItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Remembers the row's item and shows the loading dialog; its onPrepareDialog starts
            // the metadata lookup.
            case SUBMENU_TRACKINFO: // Track info
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        trackInfoItem = playlistItem;
                        showDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }
                break;

            // Queues a download of a downloadable, non-live track and arranges for it to be played
            // when done: a PLAY intent for the audio service is wrapped in a PendingIntent and
            // handed to the cache service, directly when bound or through a DOWNLOAD intent
            // otherwise.
            case SUBMENU_CACHE_QUEUE: {
                if (playlist == null) {
                    break;
                }

                AudioItem playlistItem = playlist.getItem(index);
                if (playlistItem == null || !playlistItem.isDownloadable() || playlistItem.type.isLiveStream()) {
                    break;
                }

                // Each PendingIntent gets a fresh request code, because PendingIntents that differ
                // only in extras would otherwise be treated as the same one.
                int requestCode = RequestCodes.next();

                Playlist currentPlaylist = playlist;
                String title = playlistItem.title;

                intent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", currentPlaylist.id);
                }

                intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114347_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
                }
                // A PendingIntent for the manager's load request travels with the play intent,
                // together with the manager's action prefix and the playlist id.
                Intent loadIntent = Radio114347_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                if (autoPlayIntent != null) {
                    if (cacheService != null) {
                        cacheService.download(playlistItem.uri, false, true, autoPlayIntent);
                    } else {
                        intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", playlistItem.uri);
                        intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(ANALYTICS_FLAVOR, ANALYTICS_EVENT, "Radio114347");
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }

                break;
            }

            // Both play entries start the row through playTrack.
            case SUBMENU_CACHE_PLAY:
            case SUBMENU_PLAY_START:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_FLAVOR, ANALYTICS_EVENT, "Radio114347");
                break;

            // A plain download without autoplay, done directly when the cache service is bound and
            // through a DOWNLOAD intent otherwise.
            case SUBMENU_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(playlistItem.uri);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; without it nothing happens.
            case SUBMENU_CACHE_CANCEL:
                if (playlist != null && cacheService != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        cacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;

            // Deletes the row's cached file directly when bound, otherwise through a DELETE
            // intent.
            case SUBMENU_CACHE_REMOVE:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(playlistItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", playlistItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Pause and stop apply only when the pressed row is the current track of the playlist
            // the service is playing.
            case SUBMENU_PLAY_PAUSE:
                if (audioService != null &&
                        playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;

            case SUBMENU_PLAY_STOP:
                if (audioService != null &&
                        playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;

            // For the playing row, playback stops and its saved progress is reset to 0; for any
            // other row only the progress is reset, which needs the cache service. The list
            // redraws only when something changed, and nothing happens without a service
            // reference.
            case SUBMENU_PLAY_RESET: {

                boolean doDefault = false;

                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            doDefault = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            doDefault = true;
                        }
                        if (doDefault) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports the selection as consumed, even when its checks let
        // nothing happen.
        return true;
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service object, which is cast to the cache
            // service.
            ServiceBinder b = (ServiceBinder)binder;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;

            // The cache file is switched before the preload.
            cacheService.switchCurrentFile(LOCAL_CACHE_FILE);
            cacheService.preloadCache(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Only the bound flag is cleared; cacheService keeps its last reference.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            ServiceBinder b = (ServiceBinder)binder;
            audioService = (AudioService) b.serviceRef.get();
            audioServiceBound = true;

            // Refreshes title, time and buttons as soon as the service is known.
            updateNowPlaying();

            // A paused player of this playlist starts the blinking time that onStop stopped.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already plays a non-empty copy of the same playlist, the activity
            // adopts the service's object so both share one index and state; if the service has no
            // tracks, it receives the activity's playlist.
            if (playlist != null && audioService != null) {
                Playlist other = audioService.getPlaylist();
                if (other != null && other.size() != 0) {
                    if (playlist.isSamePlaylist(other)) {
                        playlist = other;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(other);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                final boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same autoplay rule as refreshAdapter: the launch track first, then track 0, each
                // only when the service is stopped or paused on another playlist; both requests
                // are cleared after the attempt.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared, so a later playTrack rebinds.
            audioServiceBound = false;
        }
    };

    /**
     * Alternates the elapsed-time text between visible and invisible on each tick while playback
     * is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself after 1000 ms while the service is playing, on
     * the seek bar when known and on the time view otherwise; the loop ends when playback stops or
     * onStop removes it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService == null) {
                return;
            }

            int position;

            if (seekBar != null) {
                position = audioService.getPosition();
                // A position of -1 shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            int position;
            String title;

            // All broadcasts are ignored unless the service plays this activity's playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);

                // The state name from the broadcast is turned back into the PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {

                    // A track being prepared shows the pause button, clears the progress and takes
                    // its title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // Playing refreshes title and time, which also restarts the progress loop.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Stopped zeroes the progress and clears the title unless it already shows the
                    // no-track message.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        title = statusText;
                        if (title != null && !title.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // The rows' cache states follow the player.
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Radio114347.this;
                cacheTask.execute();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is nulled in onStop and looked up again here.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The new position comes from the SEEK_POSITION extra, 0 when absent, and is
                    // shown on the seek bar when one is found.
                    position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                title = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track message; while the player is stopped, any other
                // text is blanked unless the title already shows that message. E.g. "Song"
                // arriving after a stop, with the title showing "Song", clears it to "".
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                // Set the error message as the current status.
                title = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the stored repeat and shuffle
     * modes, then hand it to the service and redraw. Only a loaded list is saved back here; an
     * expansion already saves itself. NOT_LOADED falls back to expanding from the resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev516441.app488490.Radio114347.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced: true when the service has no playlist
                // or plays the same playlist as the old one.
                boolean isSame = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored repeat and shuffle modes override whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString(PREF_REPEAT_MODE, "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio114347_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The new list goes to the service first, then to the adapter (which may
                    // autoplay), and is then saved back.
                    attachPlaylistToService(playlist);

                    refreshAdapter();
                    savePlaylist();

                    // When the service was on the old list or had none, it gets the new list even
                    // where attachPlaylistToService returned early.
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The controls are refreshed against the new list, and a paused player starts
                    // blinking again.
                    updateNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.Radio114347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The saved playlist could not be loaded, so expand it instead.
                expandPlaylist();

            } else if ("com.mivorio.dev516441.app488490.Radio114347.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same check as for a loaded list, before the replacement.
                boolean isSame = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString(PREF_REPEAT_MODE, "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio114347_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshAdapter();

                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh animation stops whether or not the manager provided a list.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev516441.app488490.Radio114347.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.Radio114347.PlaylistManager.broadcast.ERROR".equals(action)) {
                String result = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (result != null) {
                    // The STATUS extra names a PlaylistStatus constant; only an expansion error
                    // stops the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(result);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static resolver with "material".
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

}
