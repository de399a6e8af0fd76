/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService.
 * onCreate either builds the playlist from resource arrays or asks Radio114410_PlaylistManager to
 * load a saved JSON copy; onStart binds the playback and cache services and registers three local
 * broadcast receivers, and onStop undoes all of it. Playlist manager broadcasts replace the
 * playlist, sync it with the service's current track and rebuild the adapter, while audio service
 * broadcasts update the title, seek bar, play/pause buttons and pause blink and start a
 * CacheSyncTask that reconciles each row's cache state. Context menu actions set sounds behind
 * WRITE_SETTINGS and storage permission prompts, share text, download or delete cached files, and
 * open a track info dialog filled by background loaders. Shuffle, repeat and the list scroll
 * position persist in SharedPreferences.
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
import android.content.res.AssetManager;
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
 * Receives its own button clicks and, because setupPlaylistAdapter passes this instance as both
 * adapter listeners, row taps (onItemClick) and row context menus (onCreateItemContextMenu).
 * Everything runs on the main thread except CacheSyncTask.doInBackground, which reads the playlist
 * and both service references from a worker thread.
 */
public class Radio114410 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {
    /**
     * Resource id for the application name, resolved once in onCreate; -1 means not resolved yet.
     * Both share paths pass it to AppUtils.getAppName to build fallback text when no track text is
     * available.
     */
    int defaultAppIndex = -1;
    /**
     * True when Playlist.isExpandable reports that the track resource arrays must be expanded by
     * Radio114410_PlaylistManager. It selects the asynchronous LOAD path in onCreate, makes onStop
     * save the playlist file and makes onRestart refresh ads; it survives recreation under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification. It asks for track 0 to
     * start once, and is consumed by whichever of onServiceConnected or setupPlaylistAdapter first
     * sees both the playlist and the service.
     */
    private boolean autoPlayPending;
    /**
     * pendingRequestCode holds 1, 2 or 3 (ringtone, notification, alarm), and pendingTrackIndex
     * holds the track position rather than a RingtoneManager type. Both are -1 while no ringtone
     * request is waiting on a permission.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last swatch colour received in onToolbarSwatchReady; it is painted onto the controls bar
     * background.
     */
    private int toolbarColor;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and colour of the title and time text. It keeps the
     * 0xDFFFFFFF start value until applyThemeColor resolves a theme colour or receives one from
     * the swatch callback.
     */
    private int toolbarThemeColor = 0xDFFFFFFF;
    /**
     * Accent colour derived from the toolbar theme in applyThemeColor, falling back to
     * toolbarThemeColor when the theme attribute does not resolve.
     */
    private int toolbarDefaultColor = 0xDFFFFFFF;
    private boolean retainingInstance;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects. serviceBinding marks a bindService call still waiting for its callback, so
     * onStart does not bind twice; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Text last written to the title through setTrackTitle, kept even when the view is missing. It
     * is saved as "StatusText" and compared against the no_track string to decide whether a stop
     * should blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the boolean returned by bindService, so a failed bind leaves it false and the next
     * onStart tries again.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Context menu switches: ringtone, notification and alarm entries are off and sharing is on.
     * onCreateItemContextMenu checks them when adding entries and onContextItemSelected checks
     * them again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the toolbar with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareIconEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set from
     * playlistExpandable in onCreate and survives recreation under "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * Track whose info is being fetched for the progress dialog (id 3). Non-null means a lookup is
     * under way; it is saved as "GettingTrackInfo" and cleared when showTrackInfo runs, the asset
     * cannot be opened or the progress dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Contents of the track info dialog (id 2). showTrackInfo fills them, onPrepareDialog copies
     * them into the dialog view, and onSaveInstanceState and onCreate carry them across recreation
     * so the dialog can be rebuilt with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog(2); null until that dialog
     * has been created.
     */
    private View trackInfoView;
    String trackInfoDescription;
    /**
     * True while the track info dialog should be open. Its OK button and cancel both clear it, and
     * onPrepareDialog only fills the view while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Background task started for the progress dialog; cancelled when that dialog is cancelled and
     * in onDestroy, and cleared when showTrackInfo runs.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Stream URI whose info lookup is not repeated: isNewTrackInfoHtml returns false for it, so
     * onPrepareDialog shows empty stream info straight away. Declared volatile, so a write from
     * one thread is seen by reads on another; it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Refresh menu item used to show expansion progress; null when the menu has not been created
     * yet or needRefreshAction removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Records that refresh progress was requested while refreshItem was null; onCreateOptionsMenu
     * replays it once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Playlist shown in the list. It is replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and by
     * the service's own object in onServiceConnected when both describe the same playlist, so the
     * two then share one current index.
     */
    private Playlist playlist;
    private TrackInfoLoader cacheStatusListener;
    /**
     * Visibility the blink runnable applies on its next tick; each tick applies it and then flips
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * Views looked up lazily. trackTitleView and seekBar are nulled in onStop and found again on
     * next use; a null trackTitleView also tells updatePlaybackUi to rewrite the title.
     */
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted here run on the UI thread and may show dialogs and toasts.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheSyncTask;
    /**
     * Display rotation captured in onCreate, or -1 when no display was returned.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, read only on a fresh start; -1 means
     * none. It takes precedence over autoPlayPending and is cleared once used.
     */
    private int autoPlayTrack = -1;

    /**
     * One ParentChecker shared by every instance of this activity; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    private static boolean defaultEnabled = true;

    // Toggles the elapsed time view to make it blink while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // blinkVisible starts false, so the first tick hides the time and the next one shows it
        // again, alternating for as long as BlinkTimer keeps calling.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility = View.INVISIBLE;
                if (blinkVisible)
                    visibility = View.VISIBLE;
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Order matters here: views and the layout manager are set up first because the non-expandable
     * branch builds the playlist and calls setupPlaylistAdapter at once, which needs recyclerView
     * and layoutManager. Saved state is read before the playlist decision because trackInfoActive
     * and the restored flags feed into it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio114410_activity_title);

        // Replaces the music_controls stub with the radio_controls layout. With the inflated id
        // set to NO_ID the inflated root keeps the id from its own layout. Once inflated the stub
        // leaves the hierarchy, so a later lookup returns null and this block is skipped.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubRoot = stub.inflate();
            if (stubRoot == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not yet cached and is wired to onClick; a layout
        // without the button leaves the field null.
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

        // Resolved once; any value other than -1 is kept.
        if (defaultAppIndex == -1) {
            defaultAppIndex = AppUtils.getAppNameResId(this);
        }

        // True when the track info dialog was showing or a lookup was in progress when state was
        // saved. It forces the load below to use a max age of 0.
        boolean trackInfoActive = false;
        // Restores the values onSaveInstanceState wrote; the key strings must match exactly,
        // including "LastBad7Html" and "StartProgressWhenActionReady".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoActive = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoActive = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed back into the view; setTrackTitle also stores it in
            // statusText again.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Launch extras are read only on a fresh start; after recreation autoPlayTrack stays -1
        // and fromNotification stays false.
        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // The automatic start of track 0 happens only on a fresh launch and not when the user came
        // from the playback notification.
        this.autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Three paths: the manager is idle and the playlist is expandable, so a LOAD is started
        // and the result arrives as a broadcast; the manager is idle and the playlist is not
        // expandable, so it is built synchronously from resources; or the manager is already busy,
        // for example from before a configuration change, and this activity waits for its
        // broadcast.
        if (!Radio114410_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio114410_track_types, R.array.Radio114410_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. While track info is showing or
                // being fetched the max age passed is 0 instead.
                long maxAge = (showingTrackInfo || trackInfoActive) ? 0L : 86400000L; // 24 hours
                // The file name is the same one savePlaylistFile and expandPlaylist use, so LOAD
                // reads what SAVE and EXPAND wrote.
                Intent loadIntent = new Intent("com.mivorio.dev516441.app488490.Radio114410.PlaylistManager.action.LOAD", null, this, Radio114410_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114410_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Built from four parallel resource arrays (files, titles, descriptions, types)
                // under the same path expandPlaylist uses. Shuffle follows getPlaylistMode and
                // repeat starts OFF; setupPlaylistAdapter then binds it to the list and may
                // auto-play.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio114410/radio_playlist_46";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio114410_track_files, R.array.Radio114410_track_titles, R.array.Radio114410_track_descriptions, R.array.Radio114410_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                setupPlaylistAdapter();
            }
        } else {
            // On recreation playlistExpandable and needRefreshAction were restored from the
            // bundle, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio114410_track_types, R.array.Radio114410_track_files);
                needRefreshAction = playlistExpandable;
            }
            // refreshItem is still null at this point, so showRefreshItem only sets
            // startProgressWhenReady and onCreateOptionsMenu shows the progress later.
            if (Radio114410_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ads.
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);

        // A null display leaves lastRotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyThemeColor resolve the tint from the toolbar theme attribute.
        applyThemeColor(-1);

    }

    /**
     * Sets up everything onStop tears down: two service bindings and three local receivers.
     * Registration is guarded by null checks and onStop nulls each receiver after unregistering,
     * so each start registers each receiver once.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The binding intent carries player type 3, the same value the play paths set on the
        // service. The connection result arrives in playbackConnection.onServiceConnected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // These five actions are the ones AudioServiceReceiver.onReceive tests for.
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            // PLAYLIST_SAVED is accepted, but PlaylistManagerReceiver does nothing for it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114410.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114410.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114410.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // audioService keeps its reference across onStop (only onDestroy clears it), so after a
        // restart this can redraw the controls before the new binding has connected; on the first
        // start it does nothing.
        updatePlaybackUi();
    }

    /**
     * Supplies the audio_main layout that the findViewById calls in onCreate rely on.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Candidate parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * "Radio" is the same category every Analytics.trackEvent call in this class uses.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114410_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means there is no swatch colour. The controls background is then left as it was, and
        // textColor is still applied.
        if (color != -1) {
            toolbarColor = color;
            // The controls bar is looked up by its music_controls id each time, so a layout
            // without it only skips the background.
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Two steps: first settle toolbarThemeColor, either from the argument or, for -1, from the
     * text colour of the toolbar_theme attribute's themed context; if that attribute does not
     * resolve, the previous value is kept, initially 0xDFFFFFFF. Then derive toolbarDefaultColor
     * and tint the play, pause and stop icons and the title and time text with toolbarThemeColor.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                toolbarThemeColor = themeColor;
            }
        } else {
            toolbarThemeColor = themeColor;
        }

        int attr;
        // toolbarDefaultColor starts as the tint so it has a value even when the theme attribute
        // does not resolve; that tint is also the fallback passed to getAccentColor.
        toolbarDefaultColor = toolbarThemeColor;
        attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            toolbarDefaultColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), toolbarThemeColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces its colour with the tint.
            playView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarThemeColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarThemeColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Rebuilds from radio_list_options_menu each time the menu is created, then removes or adjusts
     * the share and refresh items from the current flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareIconEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only here does refreshItem get a value. If expansion progress was requested before the
        // menu existed, it is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and true to the base class's three-argument onCreateOptionsMenu
        // overload.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * A later ad load puts the banner into the same contentAdLayout container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the ads.
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);
    }


    /**
     * Returns true for items handled here and otherwise falls back to the superclass. Repeat items
     * act only when a playlist exists; the shuffle items apply the mode but leave handled false,
     * so the superclass still receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // No current track is looked up; this item always shows the no_current_track
                // message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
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
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so that setupPlaylistAdapter, run
                // when PLAYLIST_EXPANDED arrives, restores the list to the same row.
                saveListPosition();
                expandPlaylist();
                Analytics.trackEvent("Radio", "Refresh", "Radio114410");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                // Text is chosen in order: the service's now-playing text when it is non-empty and
                // not the no_track string, followed by the item's URI when the current item is
                // remote; otherwise the local playlist's current item through buildNowPlayingText;
                // and if that yields nothing, listening_to formatted with the application name.
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultAppIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                // The stop request goes through startService with the service's own stop action
                // rather than a direct method call.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts only, then appends the URI for
     * remote items. For example title T, album A, no artist and year Y give "T (A, Y)"; title T
     * with only artist R gives "T (R)"; a title with none of them gives just "T". With an empty
     * title the URI alone is used, and a null item yields listening_to formatted with an empty
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String playText = "";
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    playText = title + " (";
                    if (hasAlbum) {
                        playText += album;
                        if (hasArtist) {
                            playText += ", " + artist;
                        }
                        if (hasYear) {
                            playText += ", " + year;
                        }
                    } else if (hasArtist) {
                        playText += artist;
                        if (hasYear) {
                            playText += ", " + year;
                        }
                    } else if (hasYear) {
                        playText += year;
                    }
                    playText += ")";
                } else {
                    playText = title;
                }
                if (item.isRemote()) {
                    if (playText.length() > 0)
                        playText += " ";
                    playText += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    playText = item.uri;
                }
            }
            shareText += playText;
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Applies the mode to the service and the local playlist, then stores its enum name under
     * "REPEAT_MODE"; onClick and PlaylistManagerReceiver read it back with valueOf, which accepts
     * only such names. A toast appears only when text is given; the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the method returns.
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Updates the local playlist and the service's playlist object, which may be the same object
     * once onServiceConnected adopted it. The enum name stored under "PLAYLIST_MODE" is what
     * getPlaylistMode checks first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist currentPlaylist = null;
        if (audioService != null)
            currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null)
            currentPlaylist.shuffleMode = mode;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saving the first visible row here lets restoreListPosition return to it when the adapter is
     * rebuilt. retainingInstance, set in onRetainCustomNonConfigurationInstance, is cleared each
     * time the activity pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Ads are refreshed on restart only for the expandable playlist variant.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable)
            AdManager.refresh();
    }

    /**
     * Undoes onStart in a fixed order: the playlist is saved while the manager is not already
     * saving, the cache sync task is cancelled, the pause blink is stopped, both services are
     * unbound, the three receivers are unregistered and the progress updater is removed from both
     * views before they are forgotten.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio114410_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        // Cancelling keeps onPostExecute from redrawing the list after the activity has stopped;
        // the field is cleared so a new task is created on the next state change.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // onServiceConnected starts the timer again after the next onStart if still paused.
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Both flags are cleared so the next onStart binds again. audioService itself is kept
        // until onDestroy.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // progressUpdater reposts itself on seekBar when it exists and otherwise on
        // timeCurrentView, so both message queues are cleared.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Clearing these makes the next use look the views up again, and a null trackTitleView
        // makes updatePlaybackUi rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh progress and clears startProgressWhenReady, so a recreated menu
        // does not show stale progress.
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancelling the track info loader keeps its callbacks from reaching this activity's dialogs
     * after destruction; the item and service references are dropped before the superclass
     * finishes.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Play hands the local playlist to the service and starts its current index (0 when there is
     * no playlist). Pause and stop forward the service's actions. Previous and next go through the
     * service only when it plays this playlist; otherwise they move the local cursor and redraw
     * the rows. The indicators toggle shuffle and cycle repeat, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                startService(intent);

                Analytics.trackEvent("Radio", "Play", "Radio114410");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF starting from the stored mode, which
            // defaults to "OFF". Stored values come only from setRepeatMode's mode.name(), which
            // valueOf accepts.
            Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", "OFF"));
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service is playing the same
     * playlist. Most UI updates and every AudioServiceReceiver message are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A single Toast is reused, so quick repeated taps replace its text instead of queueing one
     * message after another. Empty or null text shows nothing.
     */
    private void showToast(String text) {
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

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other position
     * plays that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);

        Analytics.trackEvent("Radio", "Play", "Radio114410");
    }

    /**
     * Each entry's item id is the row position and its group id selects the action, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. Nothing is added for an invalid position, and the ringtone entry also needs
     * a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the track position, so -1 means the item did not come from a row and
     * goes to the superclass, as do unknown groups. Groups 1 to 3 set sounds, 4 shares, 6 shows
     * track info and 11 to 19 drive downloads and playback for that row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // For each sound type WRITE_SETTINGS is checked first, and setRingtoneWithPermission
            // then checks external storage permission. Without WRITE_SETTINGS the user is sent to
            // system settings and onActivityResult resumes with the same pending values.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Shares the selected row's text from buildNowPlayingText, or shows an error toast
            // when there is no playlist or the row has no item.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    int errorMsg = 0;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String playText = buildNowPlayingText(selectedItem);
                            if (playText.length() == 0) {
                                playText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultAppIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, playText);
                        } else {
                            errorMsg = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMsg = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    } else if (errorMsg != 0) {
                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // The item is stashed in pendingTrackItem before showDialog(3), because
            // onPrepareDialog(3) reads it to pick and start the right info loader.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Download and then play: only downloadable, non-live items qualify. The PendingIntent
            // to AudioService's PLAY action carries the track index, player type 3, playlist id,
            // manager prefix, optional title and a nested PendingIntent that reloads the saved
            // playlist file. Each PendingIntent gets its own RequestCodes.next() value;
            // PendingIntents differing only in extras are treated as the same, so distinct request
            // codes keep them apart.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        int downloadNotificationId = requestCode;
                        Playlist downloadPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent autoPlayIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                        if (downloadPlaylist != null)
                            autoPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", downloadPlaylist.id);
                        autoPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114410_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            autoPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);

                        Intent loadIntent = Radio114410_PlaylistManager.createLoadIntent(this, "Radio114410_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingAutoPlayIntent = PendingIntent.getService(this, downloadNotificationId, autoPlayIntent, 0);
                        if (pendingAutoPlayIntent != null) {
                            // The bound cache service is called directly; otherwise the same
                            // request is sent as a DOWNLOAD intent with autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, pendingAutoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);
                                startService(intent);
                            }

                            Analytics.trackEvent("Radio", "Play", "Radio114410");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, for the same qualifying items: a direct call when the cache service
            // is bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        Intent intent;
                        if (audioCacheService != null) {
                            intent = null;
                            audioCacheService.downloadFile(selectedItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent path here.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                Analytics.trackEvent("Radio", "Play", "Radio114410");
                break;
            // Pause applies only when the row is the current track of the playlist the service is
            // playing. Auto-play is turned off first.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Rewind: the row's stored progress is reset to 0. If it is the track now playing,
            // playback is stopped first; other rows are reset only when the cache service is
            // bound. The list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateNeeded = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        updateNeeded = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        updateNeeded = true;
                    }
                    if (updateNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the row's cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports the item as consumed, even when its conditions skipped
        // the action.
        return true;
    }

    /**
     * Before Android M the result stays true, so the write settings screen is only requested on M
     * and later.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite only exists on Android M and later.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = android.provider.Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Defaults to true when no TelephonyManager is returned; a phone type of PHONE_TYPE_NONE, as
     * on devices without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phone != null) {
            hasTelephony = phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * True only when external storage is mounted read-write; a read-only mount reports a different
     * state.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The request code (1 ringtone, 2 notification, 3 alarm) and position are stored first because
     * the permission flow finishes asynchronously. With storage permission granted the sound is
     * set at once and the pair cleared. Otherwise a rationale dialog may come first; OK requests
     * the permission with pendingRequestCode as the request code, which onRequestPermissionsResult
     * maps back to a sound type, and cancel clears the pair.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio114410.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                showPermissionRationale(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Always explains first. OK opens the system write settings screen for this package with
     * request code 50, which onActivityResult handles; the cancel button or a dismissal clears the
     * pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showPermissionRationale(message, clickListener, cancelListener);
    }

    /**
     * Code 50 is the return from the write settings screen. The grant is rechecked with
     * canWriteSettings rather than read from resultCode; if granted and a request is pending, the
     * flow continues into the storage permission check. Every result also goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. An empty
     * grantResults array, as when the request is interrupted, counts as denied. The pending pair
     * is cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same click listener serves both buttons and tells them apart by which; back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid position, not a live
     * stream, and a phone radio when the type is TYPE_RINGTONE. Each failure shows its own toast.
     * Otherwise the item, the playlist folder and the RingtoneManager type are handed to
     * SetRingtoneService.
     */
    private void setRingtoneForItem(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException. Every caller here passes one of those three constants.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * On connect: mark bound, redraw, start the pause blink if the service is paused on this
     * playlist, then reconcile the two playlists and run any pending auto-play. serviceBinding is
     * left as it is; onStop clears it.
     */
    private final ServiceConnection playbackConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef; if get() returns null,
            // audioService stays null and the uses below are guarded.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null)
                        blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // The service is not playing anything so we will use the result from the PlaylistManager.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // The service is playing the same playlist so we will use the object from the
                // PlaylistManager but we will make them both point to the same track.
                else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // autoPlayTrack takes precedence over autoPlayPending. Both are cleared, so the
                // automatic start happens only once. As in setupPlaylistAdapter, it starts only
                // when the service is stopped, or paused on a different playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // Set the time next to the seekbar
    private void setTimeText(String timeString) {
        // The view is looked up on first use and cached.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeString);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Moves the local cursor, then uses the adapter's item at that position to confirm the row
     * exists before asking the service to play it. trackTitleView is nulled so updatePlaybackUi
     * writes the new now-playing title. If the service is not bound yet, the same play intent is
     * used to bind, and onServiceConnected redraws.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every message is ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(value)) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets the seek bar and time to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused swaps back to the play button and starts the elapsed time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                    // Stopped resets position and buttons and blanks the title unless it already
                    // reads no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // The rows' cache states follow the player.
                cacheSyncTask = new CacheSyncTask();
                // The field holds only the latest task, which onStop cancels. The list is redrawn
                // now and again by the task's onPostExecute if any cache state changed.
                cacheSyncTask.activity = Radio114410.this;
                cacheSyncTask.execute();

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            } else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is nulled in onStop and looked up again here.
                if (seekBar == null)
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null) {
                    // The position extra defaults to 0 and is shown both on the seek bar, when
                    // present, and as formatted time.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. Non-empty text received while the
                // service is stopped blanks the title instead, unless it already reads no_track.
                String newText = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            newText = "";
                    }
                }

                setTrackTitle(newText);
            } else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String errorMsg = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service is
     * on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Id 2 copies the track info fields into the dialog view; id 3 starts the background lookup
     * whose result comes back through showTrackInfo or the metadata callback.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each of the five sections below (artist, album, year, stream status,
                // description) shows its heading, divider line and text only when its value is
                // non-empty, and hides all three otherwise. The title always shows, falling back
                // to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                            if (scrollview != null) {
                                // Scrolling is posted so it runs after the new text is laid out;
                                // trackInfoScrollY is read when the runnable runs.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams use StreamInfoTask unless this URI equals lastBadHtml, in which
                    // case empty stream info is shown directly.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfoHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask.Callback callback = new Radio114410_TrackInfoLoadListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoLoader = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        MetadataCallback callback = new Radio114410_MediaMetadataCallback(this, item);
                        // Bundled assets are opened through AssetManager and read by
                        // AssetInfoTask; other items go to UrlInfoTask with their URI.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoLoader = assetTask;
                            try {
                                AssetManager am = getAssets();
                                AssetFileDescriptor afd;
                                String path = item.uri;
                                // A non-empty folder is prefixed: folder radio and URI a.mp3 give
                                // radio/a.mp3; an empty or null folder leaves the URI as it is.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                    path = playlist.folder + "/" + path;
                                afd = am.openFd(path);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                // When the asset cannot be opened the lookup state is cleared and
                                // the info dialog is posted, showing whatever the track info
                                // fields already hold. Posting lets onPrepareDialog return before
                                // showDialog(2) runs.
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask urlTask = new UrlInfoTask(callback);
                            trackInfoLoader = urlTask;
                            urlTask.execute(item.uri);
                        }
                    }
                } else {
                    // No item: a toast is posted and an analytics error event recorded.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showToast("No track selected");
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }


    // Save the Track info dialog.
    @Override
    public void onSaveInstanceState(Bundle state) {
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // TrackInfoScrollY is written and onCreate restores 0. The keys must match those read in
        // onCreate.
        super.onSaveInstanceState(state);

        if (pendingTrackItem != null)
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Managed dialogs: each is created once and reused until removeDialog. Dialog 2's view is kept
     * in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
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
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes dialog 3, so the
                // next showDialog(3) creates a fresh one; nothing further happens when no loader
                // is running.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Lookup state is cleared at once, and the UI work is posted to the main thread, where the
     * progress dialog is removed and the info dialog filled and shown. The info is compared by
     * reference with StreamInfo.empty(), so only that same object counts as empty.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // A non-empty result puts the current song under the title after a blank line.
                    // It also builds the status block, one per line: online or offline, current
                    // and unique listeners, peak, max and bitrate.
                    if (info != null && info != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        // Empty info keeps only the track title and no status block.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info carries no artist, album or year; the description comes from the
                    // item and the dialog opens scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The label records whether this URI differs from lastBadHtml.
                    String analyticsLabel = (isNewTrackInfoHtml(item.uri)) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", analyticsLabel);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callers pass an item's URI. True for any non-null value different from lastBadHtml; null
     * gives false.
     */
    private boolean isNewTrackInfoHtml(String html) {
        if (html != null && !html.equals(lastBadHtml))
            return true;
        return false;
    }

    /**
     * Set when the framework retains state for a configuration-change recreation; onPause clears
     * it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Expanding the refresh item's action view shows the progress; without the item, the request
     * is remembered in startProgressWhenReady.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the pending request, even when there is no item to collapse.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The manager receives a skeleton playlist with path, source, modes and owner through its
     * static current-playlist slot, plus the four resource array ids and the file name as extras.
     * SAVE_AFTER_EXPANDING asks it to write the result too. The outcome arrives as
     * PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and both hide the progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114410.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio114410_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio114410/radio_playlist_46";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio114410_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114410_track_files);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114410_track_titles);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114410_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114410_track_types);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114410_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * The playlist travels through the manager's static current-playlist slot rather than the
     * intent, so it is set before the service is started.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114410.PlaylistManager.action.SAVE", null, this, Radio114410_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114410_playlist.json");
        Radio114410_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The order chosen from the menu (setShuffleMode) comes first.
        String storedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws if the stored string is not a ShuffleMode name; setShuffleMode writes
        // only names. Without a stored value the local playlist's mode is used, then the
        // service's, then SEQUENTIAL.
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Creates the adapter once, with this activity as all three listeners, afterwards only swaps
     * its playlist, then restores the saved scroll row. Auto-play follows the same rule as
     * onServiceConnected: for example, launched with AutoPlayTrack 3 while the service is paused
     * on another playlist, track 3 plays; if it is paused on this playlist nothing starts. Either
     * way the flags are cleared.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114410));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped())
                    playTrack(autoPlayTrack);
                else if (audioService.isPaused() && !playlistsMatch)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped())
                    playTrack(0);
                else if (audioService.isPaused() && !playlistsMatch)
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity's
     * own getPreferences file that holds the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the saved first visible row, or row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            int savedIndex = state.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(savedIndex);
        }
    }

    /**
     * Stores the first completely visible row, using 0 when no row is completely visible, and also
     * the playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Moves the new playlist to the track the service is on and hands it to the service.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // If the service's playlist matches the local one, no index work is done. Otherwise the
        // new playlist must be the same playlist as the service's, or nothing changes. The
        // service's index is kept while it still points at the service's current item; if not,
        // that item is searched for in the new playlist by identity and then by URI, and an
        // invalid result leaves the new playlist's own index. The playback state is copied and the
        // new playlist handed to the service, which also happens when the service has no playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False when the cache service is not bound or the name is empty; otherwise checks the file at
     * the path the cache service maps the name to.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Refreshes the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        // It reposts itself on whichever view it updated only while the service is playing, so the
        // chain ends on pause or stop. A position of -1 shows 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeString = TimeFormatter.format(position);
                        setTimeText(timeString);
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, (long) 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String timeString = TimeFormatter.format(position);
                        setTimeText(timeString);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, (long) 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs only when the service is on this playlist. The title is rewritten only when
     * trackTitleView is null. While playing, the progress updater is removed before posting, so
     * this call leaves at most one pending run.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String timeString = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(timeString);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, (long) 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Reconciles each row's cache state off the main thread. With the service bound it clears or
     * restores the cached flag from file existence and the caching setting, starts queued
     * auto-downloads, marks stale PLAYING or STREAMING rows STOPPED, and stamps the current row
     * STREAMING, PLAYING or PAUSED. Without the service only the cached flag is reconciled. It
     * returns whether anything changed, and onPostExecute redraws then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio114410 activity;
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean isCachingEnabled = CacheSettings.isCacheEnabled();
                boolean isAutoCacheOn = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist currentItem is AudioItem.empty();
                    // isCurrentItem is only acted on together with playlistIsCurrent.
                    AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int nItems = activity.playlist.size();
                    for (int index = 0; index < nItems && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isItemKnown(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.cached) {
                                    // The cached file is gone or caching is off, so remove the flag.
                                    if (!(isCachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fileName, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Previously cached so reset the status.
                                    if (isCachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued rows start downloading only when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if (isAutoCacheOn && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playlistIsCurrent || !isCurrentItem)) {
                                    // A stale playing state left over for an item that is no longer playing.
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            if (playlistIsCurrent && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused, such as while preparing or
                                    // stopped, leaves the row's status untouched.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(fileName, newState);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the service, a cached row whose file exists with caching on is left
                    // alone, and a non-cached row is touched only when its state is DOWNLOADED;
                    // every other known row is updated and counted as a change.
                    int nItems = activity.playlist.size();
                    for (int index = 0; index < nItems && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.audioCacheService.isItemKnown(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.cached) {
                                    if (isCachingEnabled && activity.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemFlag(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (isCachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }
            return cacheChanged;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object o) {
            // The result is the Boolean from doInBackground; the list is redrawn only when the
            // task was not cancelled and a state changed.
            boolean cacheChanged = (Boolean) o;

            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * On connect the cache service switches to the audio_cache.dat file and preloads this
     * activity's own Radio114410_cache.dat. On disconnect only the bound flag and
     * cacheStatusListener are cleared.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio114410_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's playlist with
     * the stored repeat and shuffle modes, sync it with the service's current track and rebuild
     * the adapter; LOADED also saves it back and refreshes the controls, while EXPANDED hides the
     * refresh progress. NOT_LOADED falls back to expanding from resources, and ERROR hides the
     * progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.Radio114410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or is on the same one, in which case the new object is handed to
                // it below.
                boolean playlistsMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode currentShuffle = getPlaylistMode();
                Playlist newPlaylist = Radio114410_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    syncPlaylistWithService(playlist);
                    setupPlaylistAdapter();
                    // The loaded list, with the current modes applied, is written back through
                    // SAVE.
                    savePlaylistFile();
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkController != null)
                            blinkController.start();
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.Radio114410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app488490.Radio114410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistsMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode currentShuffle = getPlaylistMode();
                Playlist newPlaylist = Radio114410_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    syncPlaylistWithService(playlist);
                    setupPlaylistAdapter();
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }
                // Progress is hidden even when the manager returned no playlist.
                hideRefreshItem();
            } else if ("com.mivorio.dev516441.app488490.Radio114410.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.Radio114410.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws for a value that is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
