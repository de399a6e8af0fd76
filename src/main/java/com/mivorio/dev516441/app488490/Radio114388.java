/*
 * Shows a fixed radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService and caching through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or, when Playlist.isExpandable says so,
 * loaded or expanded by Radio114388_PlaylistManager and delivered back by local broadcast, after
 * which it is handed on to the audio service. onCreate builds the views and requests the playlist;
 * onStart binds both services and registers the three receivers; onStop saves, unbinds and
 * unregisters them again, so each start pairs with one stop. Track details go through dialog 3,
 * whose preparation starts a background fetch, and then dialog 2, which shows the fetched fields.
 * Setting a ringtone, notification or alarm sound keeps the request in pendingRingtoneType and
 * pendingTrackIndex while the write-settings and storage permission screens run, and finishes in
 * the result callbacks.
 */
package com.mivorio.dev516441.app488490;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the control buttons and, through PlaylistAdapter's listener
 * interfaces, for row taps and row context menus, so the adapter is created with this activity
 * passed in for those roles.
 */
public class Radio114388 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the requested sound type (1, 2 or 3, the context-menu group ids) while a permission
     * dialog or settings screen is open; -1 means no request is pending, and every exit path of
     * the permission flow puts it back to -1.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist row the pending ringtone request refers to; set and cleared together with
     * pendingRingtoneType.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Connection to the playback service: on connect it takes the service from the binder's
     * serviceRef, refreshes the controls and then reconciles this screen's playlist with the one
     * the service already holds.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio114388.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio114388.this.serviceBound = true;
            Radio114388.this.updatePlaybackUi();
            // When the service is paused on this very playlist, the time text blinks to show the
            // paused state.
            if (Radio114388.this.audioService != null && Radio114388.this.isPlayingThisPlaylist()
                    && Radio114388.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Radio114388.this.startBlinking();
            }
            // Reconciliation only runs once both the local playlist and the service exist; a
            // playlist that arrives later goes through refreshPlaylistAdapter or the playlist
            // receiver instead.
            if (Radio114388.this.playlist != null && Radio114388.this.audioService != null) {
                Playlist servicePlaylist = Radio114388.this.audioService.getPlaylist();
                // If the service already holds a non-empty playlist that is the same list, the
                // service's instance is adopted so its current index and playback state appear in
                // the rows; a different list already in the service is left untouched here.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio114388.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio114388.this.playlist = servicePlaylist;
                        Radio114388.this.audioService.playerType = 3;
                        Radio114388.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio114388.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so this screen's playlist
                    // becomes the service's.
                    Radio114388.this.audioService.setPlaylist(Radio114388.this.playlist);
                    Radio114388.this.audioService.playerType = 3;
                    Radio114388.this.audioService.setAutoPlay(false);
                }
                // Starting playback is allowed only when the service is stopped, or paused on
                // another list; for example, paused on this same list gives false, so a rotation
                // or return never restarts a track the user paused.
                boolean canStart = Radio114388.this.audioService.isStopped() || (Radio114388.this.audioService.isPaused() && !Radio114388.this.playlist.isSamePlaylist(Radio114388.this.audioService.getPlaylist()));
                // An AutoPlayTrack index from the launch intent wins over playFirstTrack; both
                // flags are cleared whether or not a track started, so the auto-start happens at
                // most once per launch.
                if (Radio114388.this.autoPlayTrack >= 0) {
                    if (canStart) {
                        Radio114388.this.playTrack(Radio114388.this.autoPlayTrack);
                    }
                    Radio114388.this.autoPlayTrack = -1;
                    Radio114388.this.playFirstTrack = false;
                    return;
                }
                // On a fresh launch without an explicit track, the first row is played, under the
                // same canStart rule.
                if (Radio114388.this.playFirstTrack) {
                    if (canStart) {
                        Radio114388.this.playTrack(0);
                    }
                    Radio114388.this.playFirstTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            Radio114388.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; the bound flag is also set in onStart from bindService's
     * return value, before this callback runs.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio114388.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio114388.this.cacheServiceBound = true;
            // Points the cache service at the shared cache file name and preloads this screen's
            // own cache file name.
            Radio114388.this.audioCacheService.switchCurrentFile("audio_cache.dat");
            Radio114388.this.audioCacheService.preloadCache("Radio114388_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio114388.this.cacheServiceBound = false;
            // Drops the helper along with the connection so nothing keeps using it after the cache
            // service goes away.
            Radio114388.this.cacheHelper = null;
        }
    };
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread; the
     * dialog work that may be triggered from background callbacks is posted through it.
     */
    private final Handler handler = new Handler();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshItem;
    /**
     * Last text put into the title line; saved in the instance state and compared with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * True while dialog 2 is meant to be visible; it is saved across recreation so the dialog
     * content can be refilled, and both of the dialog's exits clear it.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo fields are filled by showTrackInfo or the metadata callbacks and read by
     * onPrepareDialog; empty or null fields hide their section in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured on save and reapplied after the description is
     * laid out; new info resets it to 0.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Item whose details are being fetched; non-null means dialog 3 is in progress, and after
     * recreation it makes onCreate request the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Background task fetching details for pendingItem; kept so the progress dialog's cancel and
     * onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URL reported through TrackInfoDownloadListener.onError with code -3 or -1;
     * isNewBadHtml compares against it. Being volatile, a write from any thread is seen by the
     * next read.
     */
    volatile String lastBadHtml;
    /**
     * Whether the refresh item stays in the options menu; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Set when showRefreshItem ran before the menu existed, so onCreateOptionsMenu starts the
     * refresh progress once the item is available; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Requests playing row 0 once the playlist and service are both ready; set only on a fresh
     * launch that did not come from the notification.
     */
    private boolean playFirstTrack;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private TrackInfoLoader cacheHelper;
    /**
     * True from the bindService call in onStart or playTrack until onStop, so a second onStart
     * before the connection arrives does not bind twice.
     */
    private boolean serviceBinding = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * String resource id of the app name used in share text; -1 until onCreate resolves it.
     */
    int appId = -1;
    private boolean serviceBound = false;
    private boolean cacheServiceBound = false;
    /**
     * These flags gate the ringtone, notification and alarm context-menu entries and their
     * handlers; with false they are neither shown nor acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates the per-row share entry in the context menu.
     */
    private boolean shareEnabled = true;
    /**
     * Decides whether the toolbar share item is shown as an action or removed from the menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blink timer applies on its next tick; flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation recorded in onCreate; -1 until read.
     */
    private int rotation = -1;
    /**
     * Row index from the launch intent to play once the playlist and service are ready; -1 means
     * none.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;
    /**
     * Starting tint for the controls and title until applyToolbarColor replaces it.
     */
    private int textColor = -536870913;
    private int highlightColor = -536870913;
    /**
     * One toast reused by showToast so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Latest cache reconciliation task; each player state change starts a new one, and onStop
     * cancels the latest.
     */
    private AudioCacheSyncTask cacheSyncTask;

    /**
     * Builds the control bar and list, restores the saved state, decides the one-time auto-play,
     * and either starts the playlist manager or builds the playlist locally.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio114388_activity_title);
        // The stub is replaced by the radio_controls layout; with an inflated id of -1
        // (View.NO_ID) the inflated view keeps the id set in that layout.
        ViewStub v = (ViewStub) this.findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.radio_controls);
            v.setInflatedId(-1);
            View inflatedView = v.inflate();
            if (inflatedView == null) {
                v.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already cached and gets this activity as click
        // listener; a layout without a button is skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Rows have a fixed size, so content changes do not re-measure the RecyclerView itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once per instance; the value persists until the activity is destroyed.
        if (this.appId == -1) {
            this.appId = AppUtils.getAppNameResId(this);
        }
        boolean needLoadTrackInfo = false;

        // Keys here mirror onSaveInstanceState; missing keys give false, null or the 0 default.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a details fetch was cut off; later the playlist load is
            // requested with no caching age so the list is current.
            if (this.pendingItem != null) {
                needLoadTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the previous title back into the control bar right away instead of waiting for
            // the service.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent startIntent = this.getIntent();
        // Launch extras are read only on a fresh start, so recreation after rotation never replays
        // an auto-play request.
        if (startIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // A launch from the notification returns to what is already playing, so only other fresh
        // launches ask to play the first track.
        if (savedInstanceState == null && !fromNotification) {
            this.playFirstTrack = true;
        }

        // If the playlist manager is not busy loading, this screen starts the work itself;
        // otherwise it waits for the manager's broadcast.
        if (!Radio114388_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio114388_track_types, R.array.Radio114388_track_files);
            // Expandable playlists are loaded by the manager service from the JSON file, and
            // refresh becomes available for them.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // A cached playlist up to 86,400,000 ms old (86,400 s, that is 24 hours) is
                // accepted; while the info dialog is shown or a details fetch was pending, 0 is
                // passed instead.
                if (!this.showingTrackInfo && !needLoadTrackInfo) {
                    maxAge = 86400000;
                } else {
                    maxAge = 0;
                }
                Intent msStartIntent = new Intent("com.mivorio.dev516441.app488490.Radio114388.PlaylistManager.action.LOAD", (Uri) null, this, Radio114388_PlaylistManager.class);
                msStartIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114388_playlist.json");
                msStartIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(msStartIntent);
            } else {
                // Fixed playlists are built at once from the four resource arrays with automatic
                // source, the stored shuffle order, repeat off and this class as owner, then shown
                // straight away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio114388/radio_playlist_34";
                Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Radio114388_track_files, R.array.Radio114388_track_titles, R.array.Radio114388_track_descriptions, R.array.Radio114388_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading: expandability is worked out again only on a fresh
            // start, since after recreation it came from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio114388_track_types, R.array.Radio114388_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A refresh still running in the manager keeps its progress indicator visible.
            if (Radio114388_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        // Volume keys on this screen change the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            this.rotation = d.getRotation();
        }

        // -1 asks applyToolbarColor to take the text colour from the toolbar theme.
        this.applyToolbarColor(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the possible parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * A background colour of -1 keeps the current control bar colour; the text colour is handed
     * on, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout v = (LinearLayout) this.findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(textColor);
    }

    /**
     * Works out the text colour and accent, then tints the play, pause and stop icons and the
     * title and time texts. With -1 and a toolbar theme that resolves, the theme's text colour is
     * used; if the theme attribute resolves to 0, the previous textColor is kept.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        // The highlight starts as the text colour and becomes the theme accent when a toolbar
        // theme exists, with the text colour as fallback for the accent lookup.
        this.highlightColor = this.textColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
        }

        // SRC_IN keeps each icon's shape and replaces its colour with textColor.
        ImageView iv = (ImageView) this.findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) this.findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) this.findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }

        tv = (TextView) this.findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }

        iv = (ImageView) this.findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Rereads the player type preference, binds both services and registers the local receivers;
     * onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The PLAYER_TYPE extra 3 matches the playerType value this class sets on the service
            // everywhere else.
            Intent startIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", (Uri) null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The flag takes bindService's return value, so it means the bind request was accepted,
        // before onServiceConnected runs.
        if (!this.cacheServiceBound) {
            this.cacheServiceBound = this.bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", (Uri) null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when missing; onStop unregisters and nulls them, so each
        // start registers each one once.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114388.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114388.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114388.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // Before the service connects this returns at once; the connection callback calls it
        // again.
        this.updatePlaybackUi();
    }

    /**
     * Coming back after a stop refreshes the ad only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the list position, playback state and current row in the activity's private
     * preferences before the screen can be killed.
     */
    @Override
    public void onPause() {
        super.onPause();

        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Hands an expandable playlist to the manager for saving unless a save is already running,
     * then cancels the cache task, unbinds, unregisters and stops the progress updates.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Radio114388_PlaylistManager.isSaving(this)) {
            this.savePlaylistToService();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // serviceBinding is reset with serviceBound so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The progress runnable may have been posted on either the time view or the seek bar, so
        // callbacks are removed from both.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressRunnable);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressRunnable);
        }

        // Cached views are dropped so the next updates look them up again in the current layout.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the details state and the control bar text; keys are read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the last
        // stored trackInfoScrollY is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being recreated with retained state; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running details fetch and stops the blink timer before the activity goes, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Dialog 2 shows the track details and dialog 3 is an indeterminate progress dialog; other ids
     * go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both the OK button and cancelling clear showingTrackInfo, so a later recreation
                // does not reopen the dialog.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Radio114388.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio114388.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, clears pendingItem and removes
                // the dialog, so the next request creates a fresh one and runs onPrepareDialog
                // again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Radio114388.this.trackInfoTask != null) {
                            Radio114388.this.trackInfoTask.cancel(true);
                            Radio114388.this.trackInfoTask = null;
                            Radio114388.this.pendingItem = null;
                            Radio114388.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2 this fills each section from the trackInfo fields; for dialog 3 it starts the
     * background fetch whose result later opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view was inflated
            // by onCreateDialog.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // An empty or missing title shows the track_has_no_title string instead.
                tv.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            // Each section (artist, album, year, stream status, description) shows heading,
            // divider and text only when its field is non-empty, and hides all three otherwise.
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(this.trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(this.trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(this.trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(this.trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(this.trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // The saved scroll offset is reapplied in a posted runnable, after the text
                    // has been laid out, because scrolling before layout has no content height to
                    // scroll within.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Radio114388.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            // Dialog 3 reads the item stored before showDialog(3); with no item the dialog is
            // removed and an error event is logged.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams are queried through StreamInfoTask unless their URL is the last one
                // that failed; for example, after onError with code -1 for a URL, the next request
                // for that URL shows the dialog at once with StreamInfo.empty().
                if (item.type.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoDownloadListener listener = new TrackInfoDownloadListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {item.uri});
                        return;
                    }
                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                // Files are read for media metadata; TrackMetadataCallback fills the fields and
                // opens dialog 2.
                this.pendingItem = item;
                TrackMetadataCallback listener = new TrackMetadataCallback(this, item);

                // Asset tracks are read from the app's assets by file descriptor. Any other
                // non-live item is fetched by UrlInfoTask from its uri.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetInfoTask;

                    // The playlist folder, when set and non-empty, prefixes the asset name: folder
                    // "radio" and uri "a.mp3" open "radio/a.mp3".
                    try {
                        String filename = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + '/' + filename;
                        }
                        AssetFileDescriptor afd = this.getAssets().openFd(filename);
                        assetInfoTask.execute(new AssetFileDescriptor[] {afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio114388.this.showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                UrlInfoTask htmlInfoTask = new UrlInfoTask(listener);
                this.trackInfoTask = htmlInfoTask;
                htmlInfoTask.execute(new String[] {item.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio114388.this.removeDialog(3);
                    }
                });
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Share becomes an always-visible action or is removed; the refresh item is kept only when
     * needRefreshAction is set, and its reference is stored for showRefreshItem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            // A refresh that started before the menu existed begins its progress indicator now
            // that the item is available.
            if (this.progressWhenReady) {
                this.showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu items change repeat or shuffle order, share, refresh or stop; handled stays false for
     * unknown ids and the shuffle cases, so those also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        String trackDescription;
        Intent msStartIntent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The three repeat choices act only when a playlist exists, and pass a null toast
            // text, so no toast is shown.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text, with the stream URL
                // appended for remote items; without a current track it describes the playlist's
                // current row; if still empty it names the app.
                trackDescription = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        trackDescription = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackDescription.length() > 0) {
                            trackDescription = trackDescription + " ";
                        }
                        trackDescription = trackDescription + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackDescription = this.nowPlayingText(this.playlist.getCurrentItem());
                }

                if (trackDescription.length() == 0) {
                    trackDescription = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appId));
                }

                msStartIntent = new Intent("android.intent.action.SEND");
                msStartIntent.setType("text/plain");
                msStartIntent.putExtra("android.intent.extra.TEXT", trackDescription);
                this.startActivity(msStartIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            // Saves the scroll position first, then starts an expand in the manager, which shows
            // the progress indicator until PLAYLIST_EXPANDED or an expand error arrives.
            case R.id.refresh:
                this.savePlaylistState();
                this.startPlaylistExpand();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio114388");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    // Stop is sent as a startService intent carrying the service's own stop action
                    // rather than a direct call.
                    msStartIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(msStartIntent);
                }
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Request 50 comes back from the system write-settings screen; if writing is now allowed the
     * stored request goes on to the storage permission step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                        this.setRingtoneWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingRingtoneType = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, result);
    }

    /**
     * The request code is the menu group id of the sound type (1, 2 or 3); it is mapped to
     * RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4). Pending
     * values are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Clears the fetch state at once, then on the main thread removes the progress dialog, builds
     * the title and stream-status text from the result and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio114388.this.removeDialog(3);
                    String shoutcastInfo;

                    // Only a real result builds the status text; the shared empty object is
                    // compared by identity. With item title "Station" and song "Song", the title
                    // becomes "Station", two line breaks, then "Song".
                    if (info != null && info != StreamInfo.empty()) {
                        String line = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Radio114388.this.trackInfoTitle = item.title + line + line + info.getSongTitle();
                        } else {
                            Radio114388.this.trackInfoTitle = item.title;
                        }
                        // Status lines are online or offline by info.status being non-zero, then
                        // current and unique listeners, peak, maximum and bitrate, joined by the
                        // system line separator.
                        shoutcastInfo = Radio114388.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line + Radio114388.this.getString(R.string.metadata_current_listeners, new Object[] {info.currentListeners, info.uniqueListeners}) + line + Radio114388.this.getString(R.string.metadata_peak_listeners, new Object[] {info.peakListeners}) + line + Radio114388.this.getString(R.string.metadata_max_listeners, new Object[] {info.maxListeners}) + line + Radio114388.this.getString(R.string.metadata_bitrate, new Object[] {info.bitrate});
                    } else {
                        Radio114388.this.trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    Radio114388.this.trackInfoShoutcast = shoutcastInfo;
                    // Stream results carry no artist, album or year, so those sections are hidden
                    // in the dialog.
                    Radio114388.this.trackInfoArtist = "";
                    Radio114388.this.trackInfoAlbum = "";
                    Radio114388.this.trackInfoYear = "";
                    Radio114388.this.trackInfoDescription = item.description;
                    Radio114388.this.trackInfoScrollY = 0;
                    Radio114388.this.showingTrackInfo = true;
                    Radio114388.this.showDialog(2);
                    Analytics.trackEvent("Radio", "Show Track Info", Radio114388.this.isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent
     * starts the service, so the service finds it when handling the intent.
     */
    private void savePlaylistToService() {
        Intent msStartIntent = new Intent("com.mivorio.dev516441.app488490.Radio114388.PlaylistManager.action.SAVE", (Uri) null, this, Radio114388_PlaylistManager.class);
        msStartIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114388_playlist.json");
        Radio114388_PlaylistManager.setPlaylist(this.playlist);
        this.startService(msStartIntent);
    }

    /**
     * Seeds the manager with an empty playlist carrying the path, source, orders and owner, then
     * passes the four resource array ids and asks it to save once expanded; the application
     * context keeps the service request independent of this activity.
     */
    private void startPlaylistExpand() {
        Intent msStartIntent = new Intent("com.mivorio.dev516441.app488490.Radio114388.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Radio114388_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio114388/radio_playlist_34";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio114388_PlaylistManager.setPlaylist(builder.build());
        msStartIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114388_track_files);
        msStartIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114388_track_titles);
        msStartIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114388_track_descriptions);
        msStartIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114388_track_types);
        msStartIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114388_playlist.json");
        msStartIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(msStartIntent);
        this.showRefreshItem();
    }

    /**
     * Expanding the refresh item's action view serves as the progress indicator; if the menu is
     * not built yet, the flag defers it to onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        boolean deferred;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            deferred = false;
        } else {
            // the menu is not created yet; progress starts once it is
            deferred = true;
        }
        this.progressWhenReady = deferred;
    }

    /**
     * Collapses the progress view and drops any deferred request.
     */
    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Writes the first fully visible row, and for an existing playlist its playback state name and
     * current index; when no row is fully visible (for example an empty list) position 0 is
     * stored.
     */
    private void savePlaylistState() {
        if (this.layoutManager == null) {
            return;
        }

        int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (i == -1) {
            i = 0;
        }

        // getPreferences(0) is this activity's private file, separate from the shared file used
        // for repeat and shuffle.
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", i);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.playbackState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Creates the adapter on first use or swaps in the new playlist, restores the stored scroll
     * position, then performs the one-time auto-play if the service is already connected.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio114388));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreScrollPosition();

        if (this.playlist != null && this.audioService != null) {
            // Same rule as the connection callback: a launch-requested row wins, the first row is
            // the fallback, and each starts only if the service is stopped or paused on another
            // list.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.playFirstTrack) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            } else {
                // Neither auto-play request is pending, so playFirstTrack is left as it is.
                return;
            }

            this.playFirstTrack = false;
        }
    }

    /**
     * Scrolls to the row saved by savePlaylistState; 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Refreshes title, time and buttons only when the service plays this playlist; the title is
     * reread only when no title view is cached, as after playTrack or onStop.
     */
    private void updatePlaybackUi() {
        if (this.audioService == null ||
            !this.isPlayingThisPlaylist()) {
            return;
        }

        if (this.audioService.hasCurrentTrack()) {
            if (this.trackTitleView == null) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            int seekPos = this.audioService.getPosition();
            String time = "0:00";
            // getPosition returns -1 when no position is known, shown as "0:00".
            if (seekPos != -1) {
                time = TimeFormatter.format(seekPos);
            }
            this.setTimeText(time);
            if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                // Any earlier progress post is removed first, so repeated calls keep a single
                // one-second update loop.
                this.timeCurrentView.removeCallbacks(this.progressRunnable);
                this.timeCurrentView.postDelayed(this.progressRunnable, 1000);
            }
        } else {
            this.setTimeText("0:00");
        }

        this.updateControls(this.audioService.isPlaying());
    }

    /**
     * True only when the service is connected, a playlist exists and the service holds the same
     * list.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null &&
                this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * plays this list. For example, a Playing broadcast while the service holds another list still
     * shows play.
     */
    private void updateControls(boolean playing) {
        boolean showingPause = playing && this.isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (!showingPause) {
                this.playButton.setVisibility(View.VISIBLE);
            } else {
                this.playButton.setVisibility(View.GONE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (!showingPause) {
                this.pauseButton.setVisibility(View.GONE);
            } else {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The text is stored in statusText before the view is set, so it survives even while the view
     * is missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * The timer may have left the time text invisible, so it is made visible again when blinking
     * stops.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the order to the local playlist and to the service's playlist, then stores its name
     * under PLAYLIST_MODE, which getShuffleMode reads first; a toast appears only for non-empty
     * text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist audioServicePlaylist = null;
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Applies the mode to the service and the local playlist and stores its name under
     * REPEAT_MODE, which the repeat indicator and the playlist receiver read back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Receives RingtoneManager type values (1, 2 or 4). Live streams are refused, ringtones are
     * refused on devices without phone service, and otherwise SetRingtoneService is started with
     * the item, the playlist folder and the type.
     */
    private void setTypeCommon(AudioItem item, int ringtoneType) {
        Intent startIntent;
        if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (!this.isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            startIntent = new Intent(this, SetRingtoneService.class);
            startIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
            startIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            startIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            this.startService(startIntent);
        }
    }

    /**
     * Requires mounted external storage, a playlist and a valid row before handing over; each
     * failure shows its own toast.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    this.setTypeCommon(item, ringtoneType);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request, asks for confirmation, and on OK opens the system screen for changing
     * system settings for this package with request code 50; Cancel or dismissing drops the
     * request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent msStartIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        msStartIntent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                        Radio114388.this.startActivityForResult(msStartIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio114388.this.pendingRingtoneType = -1;
                        Radio114388.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio114388.this.pendingRingtoneType = -1;
                Radio114388.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Stores the request, then asks for external storage permission if it is missing; when it is
     * already granted the type is mapped (3 becomes 4) and the sound is set at once.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        int permissionRequestCode = -1;
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a confirm dialog comes first and its OK button
            // sends the request; permissionRequestCode stays -1 so no second request goes out
            // here.
            final boolean showDialog = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (showDialog) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio114388.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio114388.this.pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio114388.this.pendingRingtoneType = -1;
                                Radio114388.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio114388.this.pendingRingtoneType = -1;
                        Radio114388.this.pendingTrackIndex = -1;
                    }
                });
                permissionRequestCode = -1;
            } else {
                // Using the type as request code lets onRequestPermissionsResult tell which sound
                // the grant was for.
                permissionRequestCode = ringtoneType;
            }

            if (permissionRequestCode != -1) {
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    this.setRingtoneFromTrack(this.pendingTrackIndex, 1);
                    break;
                case 2:
                    this.setRingtoneFromTrack(this.pendingTrackIndex, 2);
                    break;
                case 3:
                    this.setRingtoneFromTrack(this.pendingTrackIndex, 4);
                    break;
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Maps RingtoneManager type values to display names: 1 ringtone, 2 notification sound, 4 alarm
     * sound; 3 and any other value throw IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                return this.getString(R.string.alarm_sound);
        }
    }

    /**
     * Shared preference file holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The order chosen from the menu (setShuffleMode) comes first.
        String storedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        // Enum.valueOf needs a stored name that matches a ShuffleMode constant; without a stored
        // value the local playlist, then the service, then SEQUENTIAL decide.
        Playlist.ShuffleMode shuffleMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Builds the share text for a row: a title with whichever of artist, album and year exist in
     * brackets, plus the URL for remote items, or the bare URI when the title is empty. For
     * example, title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)".
     */
    private String nowPlayingText(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(trackTitle);
                    sb.append(" (");
                    if (haveArtist) {
                        sb.append(artist);
                        if (haveAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (haveYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (haveAlbum) {
                        sb.append(album);
                        if (haveYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (haveYear) {
                        sb.append(year);
                    }
                    sb.append(')');
                    trackTitle = sb.toString();
                }

                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + item.uri;
                }
                trackDescription = trackTitle;
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        // Every result is wrapped in the listening_to string, so even a null item yields that
        // string with an empty argument.
        return this.getString(R.string.listening_to, trackDescription);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio114388_activity_title);
    }

    /**
     * Before Android M, apps need no special grant to change system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; without a telephony manager the device
     * counts as having a phone.
     */
    private boolean isPhoneAvailable() {
        boolean phoneAvailable = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            phoneAvailable = telephonyManager.getPhoneType() != 0;
        }
        return phoneAvailable;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * False for null and for the URL that last failed; true for any other URL.
     */
    private boolean isNewBadHtml(String filename) {
        return filename != null && !filename.equals(this.lastBadHtml);
    }

    /**
     * Resolves the name through the cache service and checks the file on disk; false without a
     * bound service or for an empty name.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getItemPath(path)).exists();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The same listener serves OK and Cancel; it tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the track it is
     * playing selected. If the service holds a different list that is not the same playlist,
     * nothing changes.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureLoaded();
                if (!oldPlaylist.matches(this.playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old current index is kept if it still points at the service's current
                    // item; otherwise the item is searched in the new list by identity, then by
                    // URI, and -1 when there is no current item.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state, so the rows show playing or
                // paused correctly.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Reconciles the cache service's per-item records with the files on disk and the player's
     * state in the background; radio must be set before execute, and the result tells
     * onPostExecute whether rows need redrawing.
     */
    final class AudioCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio114388 radio;

        @Override
        protected final Boolean doInBackground(Void... unused) {
            boolean changed = false;
            if (this.radio.playlist != null && this.radio.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (this.radio.audioService != null) {
                    boolean playingThisPlaylist = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                    // When the service plays another list, a placeholder item stands in for the
                    // current one.
                    AudioItem currentItem = playingThisPlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.radio.playlist.size();

                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.radio.audioCacheService.isItemKnown(fromUri)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getItem(fromUri);
                                // A cached flag is cleared when caching is disabled or the file is
                                // gone; a downloaded item that is not flagged becomes flagged if
                                // its file exists with caching enabled, else its state is reset to
                                // NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && this.radio.cachedFileExists(cacheItem.fileName))) {
                                        this.radio.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.radio.cachedFileExists(cacheItem.fileName)) {
                                        this.radio.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        this.radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued items that are downloadable and
                                // not live streams are downloaded now.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.radio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentItem)) {
                                    this.radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row's state follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED when paused; other player states leave it
                            // unchanged.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        this.radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.radio.audioService.isPaused()) {
                                    this.radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the cached flags are reconciled; a row
                    // whose record already agrees is skipped and does not count as a change.
                    int trackCount = this.radio.playlist.size();
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (this.radio.audioCacheService.isItemKnown(fromUri)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && this.radio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.radio.audioCacheService.setItemFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.radio.cachedFileExists(cacheItem.fileName)) {
                                        this.radio.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        this.radio.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws all rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!this.isCancelled() && changed && this.radio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Negative positions are ignored; any other tap plays that row and logs a play event.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio114388");
    }

    /**
     * Each entry uses its group id as the action and its item id as the row position, which
     * onContextItemSelected decodes: 6 details, 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (this.ringtoneEnabled && this.isPhoneAvailable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Play, pause and stop are sent to the service as startService intents; prev and next go to
     * the service when it plays this list and otherwise only move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent startIntent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                // Play starts at the playlist's current index, or 0 when no playlist exists.
                startIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                this.startService(startIntent);
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio114388");
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, based on the stored
            // order.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting
            // from the stored value rather than the playlist's.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(this.getPrefs().getString("REPEAT_MODE", "OFF"));
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id carries the row position; -1 is left to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound entries do nothing when their feature flag is off; otherwise they go through
            // the write-settings check first.
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, position);
                    } else {
                        this.requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, position);
                    } else {
                        this.requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, position);
                    } else {
                        this.requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Stores the row for dialog 3, whose preparation starts the details fetch.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    String shareText;
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            shareText = nowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appId));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(position);
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio114388");
                break;
            // Queues a download that starts playback when finished: the PLAY intent carries row,
            // playlist id, manager prefix, title and a PendingIntent that reloads the playlist
            // file, so playback can start even if this screen is gone.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code; with flags 0 an existing
                        // PendingIntent with an equal intent and the same code would be returned
                        // unchanged, with its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist playlistSnapshot = this.playlist;
                        String title = audioItem.title;
                        Intent startIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", (Uri) null, this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", position);
                        startIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                        if (playlistSnapshot != null) {
                            startIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", playlistSnapshot.id);
                        }
                        startIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114388_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
                        }
                        Intent playlistIntent = Radio114388_PlaylistManager.createLoadIntent(this, "Radio114388_playlist.json");
                        startIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                        if (pendingIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise the DOWNLOAD intent carries the same data as extras.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(serviceIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio114388");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without playing, for downloadable items that are not live streams.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                            this.startService(serviceIntent);
                        } else {
                            this.audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Pause and stop act only on the row the service is currently playing in this list.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            // Resets the stored progress to 0; if the row is the one playing it is stopped first,
            // and rows are redrawn when a reset happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean removed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        }
                        removed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
                        removed = true;
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            this.startService(serviceIntent);
                        } else {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Selects the row, hands the playlist to the service and starts playback at that index; a
     * missing adapter or item stops before anything is sent.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item == null) {
            return;
        }

        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);

            Intent startIntent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            startIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", position);
            this.startService(startIntent);
            // Dropping the cached title view makes updatePlaybackUi read the new track's title.
            this.trackTitleView = null;

            // Binding with the same intent also connects the service if this screen was not bound;
            // otherwise the controls are refreshed at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * Updates the control bar from the player's broadcasts; all of them are ignored unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean forThisPlaylist = Radio114388.this.isPlayingThisPlaylist();
            if (!forThisPlaylist) {
                return;
            }

            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the progress to zero.
                    case Preparing:
                        if (Radio114388.this.audioService != null) {
                            Radio114388.this.setTrackTitle(Radio114388.this.audioService.getNowPlayingText());
                        }
                        Radio114388.this.updateControls(true);
                        Radio114388.this.stopBlinking();
                        if (Radio114388.this.seekBar != null) {
                            Radio114388.this.seekBar.setProgress(0);
                        }
                        Radio114388.this.setTimeText("0:00");
                        break;
                    case Paused:
                        Radio114388.this.updateControls(false);
                        Radio114388.this.startBlinking();
                        break;
                    case Playing:
                        Radio114388.this.updatePlaybackUi();
                        Radio114388.this.updateControls(true);
                        Radio114388.this.stopBlinking();
                        break;
                    // Stopped resets progress and buttons and blanks the title unless it already
                    // shows the no_track text.
                    case Stopped:
                        if (Radio114388.this.seekBar == null) {
                            Radio114388.this.seekBar = (SeekBar) Radio114388.this.findViewById(R.id.seekbar);
                        }
                        if (Radio114388.this.seekBar != null) {
                            Radio114388.this.seekBar.setProgress(0);
                        }
                        Radio114388.this.setTimeText("0:00");
                        Radio114388.this.updateControls(false);
                        Radio114388.this.stopBlinking();

                        if (Radio114388.this.statusText != null && !Radio114388.this.statusText.equals(Radio114388.this.getString(R.string.no_track))) {
                            Radio114388.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The rows' cache states follow the player.
                Radio114388.this.cacheSyncTask = new AudioCacheSyncTask();
                Radio114388.this.cacheSyncTask.radio = Radio114388.this;
                Radio114388.this.cacheSyncTask.execute();
                RecyclerView.Adapter adapter = Radio114388.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPos;
                if (Radio114388.this.seekBar == null) {
                    Radio114388.this.seekBar = (SeekBar) Radio114388.this.findViewById(R.id.seekbar);
                }
                if (Radio114388.this.seekBar != null) {
                    seekPos = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    Radio114388.this.seekBar.setProgress(seekPos);
                    Radio114388.this.setTimeText(TimeFormatter.format(seekPos));
                } else {
                    seekPos = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    Radio114388.this.setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Radio114388.this.getString(R.string.no_track);
                } else {
                    if (Radio114388.this.audioService != null && Radio114388.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio114388.this.statusText != null && !Radio114388.this.statusText.equals(Radio114388.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                Radio114388.this.setTrackTitle(text);
            } else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                if (message != null) {
                    Radio114388.this.setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Polls the service once a second while it plays, updating the seek bar and time text; it
     * reposts itself on the seek bar when present, else on the time view, and stops when playback
     * stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (Radio114388.this.audioService != null) {
                if (Radio114388.this.seekBar != null) {
                    int seekPos = Radio114388.this.audioService.getPosition();
                    if (seekPos != -1) {
                        Radio114388.this.seekBar.setProgress(seekPos);
                        Radio114388.this.setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        Radio114388.this.seekBar.setProgress(seekPos);
                        Radio114388.this.setTimeText("0:00");
                    }
                    if (Radio114388.this.audioService.isPlaying()) {
                        Radio114388.this.seekBar.postDelayed(Radio114388.this.progressRunnable, 1000);
                    }
                } else {
                    int seekPos = Radio114388.this.audioService.getPosition();
                    if (seekPos != -1) {
                        Radio114388.this.setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        Radio114388.this.setTimeText("0:00");
                    }
                    if (Radio114388.this.audioService.isPlaying()) {
                        Radio114388.this.timeCurrentView.postDelayed(Radio114388.this.progressRunnable, 1000);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlists delivered by the manager service and ends the refresh progress indicator
     * on expand results or expand errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.Radio114388.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList is computed before the playlist is replaced: false with no service, or
                // when the service holds a different list; true when the service holds none.
                boolean sameList = true;
                if (Radio114388.this.audioService == null || Radio114388.this.audioService.getPlaylist() != null && !Radio114388.this.audioService.getPlaylist().isSamePlaylist(Radio114388.this.playlist)) {
                    sameList = false;
                }

                // The stored repeat mode and shuffle order are applied to the loaded list before
                // it reaches the service or the rows.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio114388.this.getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = Radio114388.this.getShuffleMode();
                Playlist loadedPlaylist = Radio114388_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Radio114388.this.playlist = loadedPlaylist;
                    Radio114388.this.playlist.repeatMode = repeatMode;
                    Radio114388.this.playlist.shuffleMode = shuffleMode;
                    Radio114388.this.syncServicePlaylist(Radio114388.this.playlist);

                    Radio114388.this.refreshPlaylistAdapter();

                    // The loaded list is saved straight back through the manager.
                    Radio114388.this.savePlaylistToService();

                    if (sameList) {
                        Radio114388.this.audioService.setPlaylist(Radio114388.this.playlist);
                        Radio114388.this.audioService.playerType = 3;
                    }

                    Radio114388.this.updatePlaybackUi();

                    if (Radio114388.this.audioService != null && Radio114388.this.isPlayingThisPlaylist() && Radio114388.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio114388.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.Radio114388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, an expand from the resource arrays is started
                // instead.
                Radio114388.this.startPlaylistExpand();
            } else if ("com.mivorio.dev516441.app488490.Radio114388.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList = true;
                if (Radio114388.this.audioService == null || Radio114388.this.audioService.getPlaylist() != null && !Radio114388.this.audioService.getPlaylist().isSamePlaylist(Radio114388.this.playlist)) {
                    sameList = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio114388.this.getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = Radio114388.this.getShuffleMode();
                Playlist expandedPlaylist = Radio114388_PlaylistManager.getPlaylist();
                if (null != expandedPlaylist) {
                    Radio114388.this.playlist = expandedPlaylist;
                    Radio114388.this.playlist.repeatMode = repeatMode;
                    Radio114388.this.playlist.shuffleMode = shuffleMode;
                    Radio114388.this.syncServicePlaylist(Radio114388.this.playlist);

                    Radio114388.this.refreshPlaylistAdapter();

                    // No save is requested here, since the expand intent asked the manager to save
                    // after expanding.
                    if (sameList) {
                        Radio114388.this.audioService.setPlaylist(Radio114388.this.playlist);
                        Radio114388.this.audioService.playerType = 3;
                    }
                }
                Radio114388.this.hideRefreshItem();
            } else if ("com.mivorio.dev516441.app488490.Radio114388.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev516441.app488490.Radio114388.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by ending the progress indicator;
                // PlaylistStatus.valueOf requires a matching constant name.
                String status = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio114388.this.hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the time text between visible and invisible; startBlinking and stopBlinking
     * control the timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Radio114388.this.timeCurrentView != null) {
                Radio114388.this.timeCurrentView.setVisibility(Radio114388.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio114388.this.blinkVisible = !Radio114388.this.blinkVisible;
            }
        }
    });

    /**
     * Receives the StreamInfoTask result; a result goes to showTrackInfo, which posts its work to
     * the main thread.
     */
    static final class TrackInfoDownloadListener implements StreamInfoTask.Callback {
        final Radio114388 radio;
        final AudioItem item;

        TrackInfoDownloadListener(Radio114388 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onStreamInfo(StreamInfo streamInfo) {
            radio.showTrackInfo(item, streamInfo);
        }

        /**
         * Nothing is shown or dismissed on error here; the recorded URL makes the next request for
         * it skip the network.
         */
        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 record the url. Any other code is ignored.
            if(code == -3 || code == -1) {
                radio.lastBadHtml = url;
            }
        }
    }

    /**
     * Fills the details from media metadata, with empty artist, album and year when there is none,
     * clears the fetch state and shows dialog 2; the dialog calls are made directly, not posted.
     */
    static final class TrackMetadataCallback implements MetadataCallback {
            final Radio114388 radio;
            final AudioItem item;

            TrackMetadataCallback(Radio114388 radio, AudioItem item) {
                this.radio = radio;
                this.item = item;
            }

            @Override
            public final void onMetadata(MediaMetadata mediaMetadata) {
                radio.removeDialog(3);
                radio.trackInfoTask = null;
                radio.trackInfoTitle = item.title;
                if (mediaMetadata != null) {
                    radio.trackInfoArtist = mediaMetadata.artist;
                    radio.trackInfoAlbum = mediaMetadata.album;
                    radio.trackInfoYear = mediaMetadata.year;
                } else {
                    radio.trackInfoArtist = "";
                    radio.trackInfoAlbum = "";
                    radio.trackInfoYear = "";
                }
                radio.trackInfoShoutcast = "";
                radio.trackInfoDescription = item.description;
                radio.trackInfoScrollY = 0;
                radio.showingTrackInfo = true;
                radio.pendingItem = null;
                radio.showDialog(2);
                Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
            }
        }

    /**
     * Shows dialog 2 with only the item's title and description after a details fetch failed, and
     * logs the failure.
     */
    static final class ShowTrackInfoErrorTask implements Runnable {
        final Radio114388 radio;
        final AudioItem item;

        ShowTrackInfoErrorTask(Radio114388 radio, AudioItem audioItem) {
            this.radio = radio;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            radio.trackInfoTask = null;
            radio.pendingItem = null;
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Removes the progress dialog and shows a toast that the track details could not be fetched.
     */
    static final class UnableToGetTrackInfoTask implements Runnable {
        final Radio114388 radio;

        UnableToGetTrackInfoTask(Radio114388 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
