/*
 * Drives a stream-only radio screen: it lists a playlist in a RecyclerView, sends play, pause,
 * stop and skip commands to a bound AudioService as intents, and mirrors the service's state back
 * into the controls through local broadcasts. onCreate either builds the playlist from resource
 * arrays or asks Radio114389_PlaylistManager to load a saved JSON file. The manager's answer
 * arrives in PlaylistManagerReceiver, which adopts the playlist, syncs it into the service, or
 * starts an expansion. onStart binds the audio and cache services and registers three receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so the service fields are only
 * dependable between those two calls. Track info uses dialog 3 as a progress step that launches a
 * background lookup, and dialog 2 to show the fields the callbacks fill in. Setting a ringtone
 * passes through a write-settings screen and a storage permission request before
 * SetRingtoneService is started.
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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener for the PlaylistAdapter rows; these route into playTrack, the service intents or
 * onContextItemSelected.
 */
public class Radio114389 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Holds the playlist rows. Its adapter is created once in refreshPlaylistAdapter and
     * afterwards only given new playlists, and several handlers cast it to PlaylistAdapter or call
     * notifyDataSetChanged after changing playback or cache state.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TrackInfoLoader cacheSession;
    /**
     * Resource id of the app name, used when share text would otherwise be empty; -1 means not
     * looked up yet, and onCreate resolves it through AppUtils.
     */
    int sharedLabelId = -1;
    /**
     * Last text passed to setTrackTitle, saved under StatusText so the title line survives
     * recreation; the service receiver also compares it with the no_track string to decide whether
     * a stop or new text clears the title.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each tick shows or hides the current-time label and then flips labelVisible, so starting
     * from false the first tick makes the label invisible, the second visible, and so on. It is
     * started while the service is paused on this playlist and stopped by the Stopped, Preparing
     * and Playing broadcasts and in onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });
    /**
     * Ringtone type of the pending sound request, 1 ringtone, 2 notification, 3 alarm, which is
     * also used as the permission request code; -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row index of the pending sound request, read back in onRequestPermissionsResult and
     * onActivityResult; -1 means nothing is pending. It is reset to -1 together with
     * permissionRequestCode whenever a request finishes, is refused or is cancelled.
     */
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Reused by showToast so a new message replaces the text of the toast already built instead of
     * creating another one.
     */
    private Toast toast = null;
    /**
     * applyToolbarColors overwrites this with the given icon color or, for -1, with the toolbar
     * theme's text color when the toolbar theme attribute resolves; otherwise the initial value is
     * kept.
     */
    private int primaryColor = -536870913;
    /**
     * Follows primaryColor unless the toolbar theme resolves, in which case it becomes that
     * theme's accent color with primaryColor passed as the fallback.
     */
    private int secondaryColor = -536870913;
    /**
     * Receives the playlist manager's load, expand, save and error broadcasts; it is non-null
     * exactly while registered between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the resource track types allow expansion. It selects loading the saved JSON
     * playlist over building from resources, enables saving in onStop and the ad refresh in
     * onRestart, and is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Refresh item from the options menu, or null before the menu exists or when the refresh
     * action was removed; showRefreshAction and hideRefreshAction expand or collapse its action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshAction runs before refreshMenuItem exists, so onCreateOptionsMenu can
     * show the progress once the item is created; cleared once progress is shown or hidden.
     */
    private boolean progressOnReady;
    /**
     * Context-menu switches: the three sound-setting items start disabled and share starts
     * enabled, and onContextItemSelected checks the same flag again before acting on a choice.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Whether share is pinned as an always-visible action in onCreateOptionsMenu; when false the
     * share item is removed from the menu.
     */
    private boolean showShareAction = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Most recent cache reconciliation task, replaced on each STATE_CHANGED broadcast and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 should be filled; set by the lookup callbacks and cleared by its OK
     * button or cancel. When restored as true, onCreate asks for the saved playlist with a zero
     * maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info text, saved with the instance and reapplied by a posted
     * scrollTo once the description is shown; each completed lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Strings shown by dialog 2, written by showTrackInfo, MetadataLoadCallback or
     * TrackInfoErrorRunnable and saved across recreation; a null or empty value hides the matching
     * heading, rule and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null from the context-menu choice until the lookup
     * finishes, fails or is cancelled. It is saved as a Parcelable under GettingTrackInfo.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose lookup reported error code -3 or -1; isNewBadHtml skips a new
     * server lookup for that URI. Volatile so a write from a callback on any thread is seen by
     * later reads.
     */
    volatile String lastBadHtml;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects; serviceBinding marks a bind request in flight so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Requests playing track 0 once both the playlist and the service are ready; true only on a
     * fresh start that did not come from the notification, and cleared after the first attempt.
     */
    private boolean autoPlayPending;
    /**
     * Row index from the AutoPlayTrack extra on a fresh start; when 0 or more it takes priority
     * over autoPlayPending, and it is reset to -1 after the first attempt whether or not playback
     * started.
     */
    private int autoPlayTrack = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it about the material parent.
     */
    private static ParentChecker themeChecker = new ParentChecker();
    /**
     * Last swatch color applied to the control bar background.
     */
    private int toolbarColor;

    /**
     * Visibility the blinker applies on its next tick.
     */
    private boolean labelVisible = false;
    private Playlist playlist;
    private AudioService audioService;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Binds AudioService. On connect it gives the service this playlist or adopts the service's
     * copy, refreshes the UI, and then runs any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service hands back a ServiceBinder holding a reference to itself; get() may
            // return null, which is why the steps below test audioService.
            ServiceBinder typedBinder = (ServiceBinder) binder;
            audioService = (AudioService) typedBinder.serviceRef.get();
            serviceBound = true;

            // Refreshes title, time and controls first; updatePlaybackUi does nothing unless the
            // service already holds this playlist.
            updatePlaybackUi();

            // A service paused on this playlist makes the time label blink, matching what a Paused
            // broadcast would do.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: an empty service takes this playlist; a service holding the same
                // playlist is adopted, since its copy has the live index and state; a service on
                // another playlist is left alone. In the first two, service auto-play is turned
                // off because this activity decides below.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service playlist is empty - give it our playlist:
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3; // The Radio activity is stream only!
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Capture the latest playlist state from the service:
                    playlist = servicePlaylist;
                    audioService.playerType = 3; // The Radio activity is stream only!!
                    // Don't allow the service to autoplay - we'll sort that out:
                    audioService.setAutoPlay(false);

                    // The adapter must show the adopted instance so row highlights follow the
                    // service's current index.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Playback may start only when the service is stopped, or paused on a different
                // playlist. Example: the service is paused on this same playlist, so canStart is
                // false and the paused position is kept.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit AutoPlayTrack wins over autoPlayPending, and both requests are
                // consumed here so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false; // assume we don't want to auto-play 0
                    return;
                }

                // Fresh launch with no explicit track: start the first row if allowed, then drop
                // the request.
                if (autoPlayPending) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Cache service reference used by the context-menu download, cancel, reset and delete actions
     * and by CacheSyncTask. When it is null, downloads and deletes start AudioCacheService with
     * intents instead, while cancel and the progress reset skip the cache step.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return in onStart and by onServiceConnected, and cleared by onStop
     * and on disconnect.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder typedBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) typedBinder.serviceRef.get();
            cacheBound = true;

            // Each time the connection is made, audio_cache.dat is selected as the current file
            // and Radio114389_cache.dat is preloaded.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio114389_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };
    /**
     * Found lazily by setCurrentTimeText and setTrackTitle; trackTitleView is nulled in onStop and
     * playTrack so the next updatePlaybackUi rewrites the title.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Created when the activity object is constructed, so it posts to the main thread; it defers
     * dialog removal and toasts out of onPrepareDialog and showTrackInfo.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate; -1 until then or when no display is
     * returned.
     */
    private int lastRotation = -1;

    /**
     * Lowercases Radio and appends _event, giving radio_event.
     */
    private static String getAnalyticsPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one item: the title, then artist, album and year in parentheses joined
     * by commas, then the URI for remote items, all wrapped in the listening_to string. Example:
     * title Song, artist Band, no album, year 1999 gives Song (Band, 1999). With no title only the
     * URI is used, and a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String rawTitle = item.title;
            if (rawTitle != null && rawTitle.length() > 0) {
                nowPlaying = rawTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum)
                            nowPlaying += ", " + album;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // Only titled items reach this step; an untitled item already uses its URI alone
                // in the branch below.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    nowPlaying = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the control bar color unchanged. The text color is passed on, and
        // -1 there means the toolbar theme's text color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null)
                controlBar.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(textColor);
    }

    /**
     * Chooses primaryColor from the argument or the theme, derives secondaryColor, then tints the
     * play, pause and stop icons and colors the title and time text. Views missing from the layout
     * are skipped rather than dereferenced.
     */
    private void applyToolbarColors(int iconColor) {
        if (iconColor == -1) {
            // Use the theme color, if specified:
            int toolbarRef = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarRef != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarRef));
            }
        } else {
            primaryColor = iconColor;
        }

        secondaryColor = primaryColor;
        // The toolbar theme attribute is resolved again here so the accent lookup also runs when
        // an explicit icon color was given.
        int toolbarRef = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarRef != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarRef), primaryColor);
        }

        // Set the foreground color of certain widgets:
        ImageView view = (ImageView) findViewById(R.id.play);
        // SRC_IN replaces each icon's pixels with the color while keeping their alpha, so the
        // shapes stay and only the tint changes.
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        view = (ImageView) findViewById(R.id.stop);
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // This gets the human-readable title that is displayed in the app.
        // This is shown in analytics, instead of the regular Android activity
        // type.
        return getString(R.string.Radio114389_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared ParentChecker for the material style.
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Order matters: bindControls inflates the control stub before buttons are looked up; saved
     * state is restored before the playlist path is chosen, because showingTrackInfo and
     * pendingTrackInfoItem change the allowed playlist age; applyToolbarColors runs last, when all
     * tinted views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio114389_activity_title);

        bindControls();

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance.
        if (sharedLabelId == -1)
            sharedLabelId = AppUtils.getAppNameResId(this);

        // Keys match those written in onSaveInstanceState. A missing string reads as null, a
        // missing boolean as false, and TrackInfoScrollY falls back to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title line; setTrackTitle also sets statusText again.
            if (statusText != null)
                setTrackTitle(statusText);

            progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play decision. On a fresh launch autoPlayTrack comes from the AutoPlayTrack extra
        // or stays -1, and autoPlayPending is true unless the fromNotification extra is set. After
        // recreation both stay off, so recreation does not restart playback by itself.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // While the manager is busy, no new request is sent; its result arrives through
        // PlaylistManagerReceiver once onStart registers it.
        if (Radio114389_PlaylistManager.isLoading(this)) {
            // The playlist manager is in the process of loading or expanding
            // the playlist.
            if (savedInstanceState == null) {
                // Fresh start, so basic playlists are loaded:
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio114389_track_types,
                        R.array.Radio114389_track_files);
                // Restored state already holds these flags, so they are recomputed only on a fresh
                // start.
                needRefreshAction = playlistExpandable;
            }

            // Shows the refresh progress now, or defers it through progressOnReady until the menu
            // exists.
            if (Radio114389_PlaylistManager.isExpanding(this))
                showRefreshAction();
        } else {
            // If connections expose additional tracks, the playlist may be
            // "expandable":
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio114389_track_types,
                    R.array.Radio114389_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist; any age is too old when the track
                // info UI is being resumed from a previous instance:
                long spanMillisecs = 24 * 60 * 60 * 1000;
                // milliseconds in 24
                // hours
                if (showingTrackInfo || pendingTrackInfoItem != null)
                    spanMillisecs = 0;

                // The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms. The answer comes
                // back as PLAYLIST_LOADED, handled by adopting the file's playlist, or
                // PLAYLIST_NOT_LOADED, handled by startPlaylistExpand.
                Intent i = new Intent("com.mivorio.dev516441.app488490.Radio114389.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio114389_PlaylistManager.class);
                i.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME",
                        "Radio114389_playlist.json");
                i.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        spanMillisecs);
                startService(i);
            } else {
                // Build a playlist from the resources present in the app:
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A playlist that cannot be expanded is built at once from four parallel resource
                // arrays, so the adapter can be filled immediately.
                expander.path = "Radio114389/radio_playlist_35";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio114389_track_files,
                        R.array.Radio114389_track_titles,
                        R.array.Radio114389_track_descriptions,
                        R.array.Radio114389_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle follows the stored menu choice; repeat starts as OFF here.
                resourceExpander.shuffleMode = getPlaylistShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                // The service is not bound yet at this point, so refreshPlaylistAdapter skips
                // auto-play and onServiceConnected handles it.
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // getDefaultDisplay can return null, in which case lastRotation stays -1.
        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null)
            lastRotation = disp.getRotation();

        // -1 asks for the theme's toolbar text color; onToolbarSwatchReady may recolor later.
        applyToolbarColors(-1);
    }

    /**
     * Reloads the banner into the same container when the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Empty body without a super call, so leaving through Home runs nothing here.
     */
    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the menu: share is pinned or removed, refresh is kept only when needRefreshAction is
     * set, and any deferred refresh progress is replayed. The final call hands the inflater to the
     * superclass with true as its last argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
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
            // Caching the item lets showRefreshAction and hideRefreshAction reach it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressOnReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Unmatched ids and both shuffle items fall through to the superclass; repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Stop goes through startService with the service's stop action, so the service
            // handles it as a command.
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Saves the scroll position first because refreshPlaylistAdapter restores it once the
            // expanded playlist arrives.
            case R.id.refresh: {
                handled = true;

                // Don't forget the current scroll position before refreshing
                // the playlist:
                saveScrollPosition();

                startPlaylistExpand();

                getAnalyticsPrefix();
                getActivityTitleForAnalytics();
                // Two Refresh events are sent, one labelled with the class name and one
                // unlabelled.
                Analytics.trackEvent("Radio", "Refresh", "Radio114389");
                Analytics.trackEvent("Radio", "Refresh", null);

                break;
            }

            // Without a playlist the repeat items are not handled here and go to the superclass.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;

                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Not marked as handled, so the superclass method also runs
                // and updates the menu's check state.
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Not marked as handled, so the superclass method also runs
                // and updates the menu's check state.
                break;
            }

            // Share text sources in order: the service's now-playing text when it has a current
            // track, else the local playlist's current item, else the app name.
            case R.id.share: {
                handled = true;

                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String rawTitle = audioService.getNowPlayingText();
                    // The no_track placeholder counts as no text, so it is not shared as a title.
                    if (rawTitle != null && rawTitle.length() > 0
                            && !rawTitle.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, rawTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                } else {
                    // Used when the service has no current track, such as before the first play.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to,
                            AppUtils.getAppName(this, sharedLabelId));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each button acts through service intents when the service is bound; prev and next fall back
     * to moving the local playlist when the service plays something else.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        Intent intent;
        int id = v.getId();
        if (id == R.id.play) {
            // Play does nothing until the service is bound.
            if (audioService != null) {
                // Make sure the service has our playlist:
                audioService.setPlaylist(playlist);
                audioService.playerType = 3; // The Radio activity is stream only!

                intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // Plays the playlist's current index, or 0 when there is no playlist; the service
                // reports the real item back through broadcasts.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3); // The Radio activity is stream only!
                startService(intent);

                // Important: We won't necessarily know the item that gets
                // played, so wait
                // for the service to report it back to us...

                getAnalyticsPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio114389");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Only when the service holds this playlist do skips go to the service; otherwise the
            // local current index moves and the rows redraw without starting playback.
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles based on getPlaylistShuffleMode, so the stored menu choice wins over the
            // playlist's own mode. Example: a stored SHUFFLE switches to SEQUENTIAL and shows
            // audio_shuffle_is_off.
            if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF from the stored REPEAT_MODE,
            // which defaults to OFF and is written only with RepeatMode.name() in setRepeatMode.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int itemPosition) {
        // Negative positions are ignored.
        if (itemPosition < 0)
            return;

        // Analytics is sent for every non-negative click, whether or not playTrack found an item.
        playTrack(itemPosition);

        getAnalyticsPrefix();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio114389");
    }

    /**
     * The group id encodes the action and the item id the row index, which onContextItemSelected
     * decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. Nothing is
     * added for an invalid row.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, int itemPosition) {
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            final AudioItem audioItem = playlist.getItem(itemPosition);
            if (audioItem != null)
                menu.setHeaderTitle(audioItem.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Add menu items
            if (audioItem != null)
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            // The ringtone item also needs a phone radio, checked by hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateItemContextMenu; -1 goes to the superclass.
        int itemIndex = item.getItemId();
        if (itemIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId) {
            // Sound-setting groups first check that the app can write system settings; if not, the
            // system screen is opened and onActivityResult resumes the same request.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(1, itemIndex);
                    else
                        requestWriteSettingsPermission(1, itemIndex);
                }
                break;
            }

            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(2, itemIndex);
                    else
                        requestWriteSettingsPermission(2, itemIndex);
                }
                break;
            }

            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(3, itemIndex);
                    else
                        requestWriteSettingsPermission(3, itemIndex);
                }
                break;
            }

            // Shares one row with the buildNowPlayingText format, falling back to the app name.
            case 4: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, sharedLabelId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }

            // Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts the
            // lookup.
            case 6: {
                AudioItem audioItem = null;
                if (playlist != null)
                    audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
                break;
            }

            // Builds a play intent for this row, wraps it in a PendingIntent and hands it to the
            // cache service with the download request, so the play command can be sent once the
            // file is cached.
            case 11: {
                // Download the track and have it played once it's cached:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent built here takes its own request code from
                        // RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio114389_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
                        // The play intent also carries a PendingIntent that starts the playlist
                        // manager's load of Radio114389_playlist.json, along with the playlist id
                        // and the manager's action prefix.
                        Intent loadIntent = Radio114389_PlaylistManager.createLoadIntent(this,
                                "Radio114389_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise an intent starts AudioCacheService with the same URI,
                            // autoplay flag and PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsPrefix();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio114389");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Same bound-or-intent choice as group 11, without autoplay.
            case 12: {
                // Download the track without playing it:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }

            // Groups 14 and 15 both play the row.
            case 14:
            case 15: {
                playTrack(itemIndex);

                getAnalyticsPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio114389");
                break;
            }

            // Pause and stop act only on the row that is the service's current track on this
            // playlist; service auto-play is turned off first.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3; // The Radio activity is stream only!
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3; // The Radio activity is stream only!
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            }

            // Resets the row's stored progress to 0. The service's current row is stopped first;
            // another row is reset only when the cache service is bound. Rows redraw only if
            // something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        // Stop the current track before resetting its cache entry:
                        audioService.playerType = 3; // The Radio activity is stream only!
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Deletes through the bound cache service, or through a DELETE intent when it is not
            // bound.
            case 19: {
                // Delete the cached copy of the track:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every matched group reports handled, even when its guard skipped the action.
        return true;
    }

    /**
     * Cancels the lookup and stops the blinker before the superclass tears down; audioService is
     * nulled so later callbacks see no service.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list position so restoreScrollPosition can reapply it when the adapter is next
        // filled.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that a configuration change is keeping a non-configuration instance; onPause resets
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad refresh on returning to the screen is limited to expandable playlists.
        if (playlistExpandable)
            AdManager.refresh();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Mirrors the keys read in onCreate; the pending item is written only when present.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read from the dialog's ScrollView only while it is showing;
        // otherwise no scroll key is written and onCreate restores 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the receivers each time the screen becomes visible; onStop
     * undoes each step and resets the fields these guards check.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerMode = PodcastPreferences.getPlayerType(this);

        // The activity has become visible (it is now started).
        if (!serviceBound && !serviceBinding) {
            // serviceBinding stays true until onStop, which blocks a second bind while the first
            // is pending.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev516441.app488490.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3); // The Radio activity is stream only!

            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // cacheBound records whether bindService accepted the request, before onServiceConnected
        // confirms the connection.
        if (!cacheBound)
            cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Local broadcasts from AudioService for state, now-playing text, position, track and
        // errors; AudioServiceReceiver ignores them unless the service holds this playlist.
        if (audioServiceReceiver == null) {
            // Register to receive audio events:
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        if (setRingtoneReceiver == null) {
            // Register to receive ringtone events:
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            // Filter for the playlist manager events:
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114389.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114389.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114389.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114389.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Show current state:
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, then cancels the cache
     * task, unbinds both services, unregisters the receivers and stops the progress loop.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Activity is no longer visible:
        if (playlistExpandable && !Radio114389_PlaylistManager.isSaving(this))
            savePlaylist();

        // Cancellation makes the task's row loop stop early.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also resets serviceBinding so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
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

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // progressUpdater may be queued on either view, so it is removed from both.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        // Nulling these makes setTrackTitle and the Stopped handler look the views up again, and
        // makes the next updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress; it shows again only through a new showRefreshAction
        // call.
        hideRefreshAction();
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while it is fetched; other ids
     * go to the superclass. Both are managed dialogs, so onPrepareDialog runs before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                // Track Info:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog d = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Closing by OK or cancel clears showingTrackInfo, so
                                // onPrepareDialog stops filling the view and onCreate no longer
                                // forces a fresh playlist load.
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
                dialog = d;
                break;
            }

            case 3: {
                // Getting the track info:
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;

                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup, forgets the item and removes
                // the dialog so the next request builds a fresh one.
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For dialog 2, fills each field and hides absent ones; for dialog 3, starts the lookup for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Each section follows one rule: non-empty text shows its heading, rule line and
                // text; null or empty text hides all three with GONE so no gap remains.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id
                                    .scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out;
                                // scrolling earlier would be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3: {
                // Lookup entry point: a null item ends with an error toast, a live stream goes to
                // StreamInfoTask, an asset to AssetInfoTask, and any other item to UrlInfoTask.
                final AudioItem item = pendingTrackInfoItem;
                if (item == null) {
                    if (handler != null) {
                        // Removal is posted because the dialog is still being prepared for showing
                        // when this runs.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio114389.this,
                                        R.string.error_getting_track_info,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                    return;
                }

                // Live streams ask the server for listener statistics instead of reading tags. A
                // stream whose last lookup failed is not asked again, and its info shows with
                // StreamInfo.empty().
                if (item.type.isLiveStream()) {
                    // lastBadHtml holds the URI of the last stream whose server gave no status
                    // page. It is kept across recreation under the "LastBad7Html" key, so a
                    // rotation does not retry the same failing stream.
                    if (isNewBadHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        // The callback keeps the item so the answer is attached to the right
                        // title, and it records failing URLs for isNewBadHtml.
                        TrackInfoDownloadCallback trackInfoCallback = new TrackInfoDownloadCallback(this, item);

                        StreamInfoTask shoutcastTask = new StreamInfoTask(trackInfoCallback);
                        // Stored before execute so the progress dialog's cancel can reach it.
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                    return;
                }

                this.pendingTrackInfoItem = item;
                MetadataLoadCallback trackInfoCallback = new MetadataLoadCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // Assets are opened relative to the playlist folder when one is set.
                        // Example: folder radio and uri a.mp3 open radio/a.mp3.
                        String audioFolder = playlist != null ? playlist.folder : null;
                        if (audioFolder != null && !"".equals(audioFolder))
                            uri = audioFolder + "/" + uri;
                        AssetFileDescriptor fileDescriptor = getAssets().openFd(uri);
                        assetTask.execute(new AssetFileDescriptor[] { fileDescriptor });
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Radio114389.this,
                                            getString(R.string.error_reading_track_info_asset, item.uri),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } else {
                    // Items that are neither streams nor assets are read by URL.
                    UrlInfoTask htmlTask = new UrlInfoTask(trackInfoCallback);
                    trackInfoTask = htmlTask;
                    htmlTask.execute(new String[] { item.uri });
                }
            }
        }
    }

    /**
     * A null URI returns false, so such a stream skips the server lookup and shows empty
     * statistics.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the main thread so it runs
     * after the current callback returns.
     */
    private void showTrackInfo(AudioItem item, StreamInfo trackInfo) {
        // We're done with the track info task:
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A result that is the StreamInfo.empty() instance is treated like null. The
                    // title and item description are still shown, but with no server statistics.
                    boolean hasInfo = trackInfo != null && trackInfo != StreamInfo.empty();

                    // With statistics, the title becomes the item title, a blank line and the
                    // server's song title when that is non-empty; the status block lists online or
                    // offline, current and unique listeners, peak, maximum and bitrate, one per
                    // line.
                    if (hasInfo) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0
                                ? item.title + lineSeparator
                                + lineSeparator
                                + trackInfo.getSongTitle()
                                : item.title;

                        trackInfoShoutcast = getString(trackInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared for streams, which hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The label is chosen when the runnable runs, so a URI stored by onError
                    // before then counts as invalid.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Updates the service, the local playlist and the stored REPEAT_MODE in that order, then shows
     * the message; commit writes synchronously so the next read sees the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            // Repeat mode only affects the session playlist...
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            // ...but also modify our reference if we have one:
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String mode = repeatMode.name();
                editor.putString("REPEAT_MODE", mode);
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Sets the mode on both the local and the service's playlist objects, and stores it under
     * PLAYLIST_MODE, which getPlaylistShuffleMode reads first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playOrder, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = playOrder;
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = playOrder;
            }
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String mode = playOrder.name();
                editor.putString("PLAYLIST_MODE", mode);
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Second step of a sound request: checks the storage permission, asking with or without an
     * explanation dialog, and calls setSoundAs directly when it is already granted. The ringtone
     * type doubles as the request code so onRequestPermissionsResult knows which sound to set.
     */
    private void requestRingtonePermission(int ringtoneType, int itemIndex) {
        this.permissionRequestCode = ringtoneType;
        this.pendingRingtoneType = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted.
            boolean shouldShowExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowExplanation) {
                // Explain why the permission is needed; request it once the
                // user confirms.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio114389.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                break;
                            }

                            default: {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                // Maps menu groups 1, 2 and 3 to the matching RingtoneManager type.
                case 1:
                    setSoundAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSoundAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSoundAs(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing by
     * back or an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio114389.this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Request codes 1 to 3 come from the sound flow, with pendingRingtoneType holding the row
     * index. The pending state is cleared after any result, including ones passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    // Checks permission to write settings.
    private boolean canWriteSettings() {
        // Before API 23 there is no runtime grant for system settings, so writing is treated as
        // allowed.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this))
                canWrite = false;
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager is treated as a phone; otherwise PHONE_TYPE_NONE means no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null)
            return true;
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First step of a sound request when system settings are not writable: after confirmation, the
     * system write-settings screen for this package opens with request code 50, and
     * onActivityResult continues the request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        this.permissionRequestCode = ringtoneType;
        this.pendingRingtoneType = itemIndex;

        // Permission has not been granted. Open system settings.
        String msg = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default: {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * Returning from the settings screen: if writing is now allowed and a request is still
     * pending, the storage-permission step runs with the stored type and row; otherwise the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1)
                    requestRingtonePermission(permissionRequestCode, pendingRingtoneType);
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Private preferences file holding the REPEAT_MODE and PLAYLIST_MODE choices.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Precedence: stored PLAYLIST_MODE, then the local playlist's mode, then the service's, then
     * SEQUENTIAL. Because a stored value wins, once a mode is picked it also overrides the mode of
     * any playlist loaded later.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        // The order chosen from the menu (setPlaylistMode) comes first.
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playlistMode = (storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null);

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                // Fall back to current service shuffle state:
                playlistMode = audioService.getShuffleMode();
            } else {
                // Finally, default to sequential:
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Does nothing unless the service holds this playlist, so another playlist's playback does not
     * change these controls.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlayingPlaylist())
            return;

        if (audioService.hasCurrentTrack()) {
            // The title is refreshed only when trackTitleView is null, which happens at first use
            // and after onStop or playTrack clear it; otherwise broadcasts keep it current.
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getPosition();
            // A position of -1 is shown as 0:00.
            if (position != -1)
                setCurrentTimeText(TimeFormatter.format(position));
            else
                setCurrentTimeText("0:00");

            if (audioService.isPlaying() && currentTimeView != null) {
                // Removing first keeps a single pending updater; it then repeats every 1000 ms
                // while playing.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }

        updateControls(audioService.isPlaying());
    }

    /**
     * Reads the position once a second and reschedules itself only while the service is playing,
     * so pausing or stopping ends the loop. With a seek bar the bar and label update together;
     * without one only the label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                // Fallback (no seek bar):
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Hands the manager a base playlist built from resources through the static setLoadedPlaylist,
     * plus the resource ids to rebuild it, and asks it to save the expanded result to
     * Radio114389_playlist.json. The answer is PLAYLIST_EXPANDED or an ERROR broadcast, and the
     * refresh progress shows until then.
     */
    private void startPlaylistExpand() {
        // Start the playlist manager:
        Intent i = new Intent("com.mivorio.dev516441.app488490.Radio114389.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio114389_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio114389/radio_playlist_35";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio114389_PlaylistManager.setLoadedPlaylist(expander.build());

        // Pass parameters for re-creating the playlist:
        i.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio114389_track_files);
        i.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio114389_track_titles);
        i.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio114389_track_descriptions);
        i.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio114389_track_types);

        // The file to save the expanded playlist in:
        i.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME",
                "Radio114389_playlist.json");

        i.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll index and runs any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio114389));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        // Auto-play needs both the playlist and the bound service; without the service the
        // requests wait for onServiceConnected.
        if (playlist != null && audioService != null) {
            // An explicit track plays only if the service is stopped, or is paused on a different
            // playlist. Either way the request is used up. A service paused on this same playlist
            // keeps its own position.
            if (autoPlayTrack >= 0) {
                boolean serviceMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean serviceMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceMatches)) {
                    playTrack(0);
                }
            } else {
                // Otherwise leave it up to the service to decide what to play.
                return;
            }

            // Reached after either request branch, so the fresh-start request is used up even when
            // playback was not allowed.
            autoPlayPending = false;
        }
    }

    private void playTrack(int itemIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(itemIndex);

        // The item is read from the adapter, so the adapter must already hold this playlist; an
        // index it cannot resolve skips playback.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(itemIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // Make sure the service has our playlist:
                audioService.setPlaylist(playlist);
                audioService.playerType = 3; // The Radio activity is stream only!
                // Don't allow the service to autoplay - we're doing it:
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", itemIndex);
                startService(intent);

                // Important: We won't necessarily know the item that gets
                // played, so wait for the service to report it back to us...
                trackTitleView = null;
                // If the connection was lost, binding with the play intent reconnects and
                // onServiceConnected refreshes the UI; otherwise the UI updates now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeString) {
        // Looked up lazily because the controls come from a ViewStub and the field is not set in
        // onCreate.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text is still saved with the
        // instance.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void showToast(String msg) {
        // Null or empty messages show nothing.
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void updateControls(boolean playingToggle) {
        // A playing state only counts when the service holds this playlist; then play is hidden
        // and pause shown, and the reverse otherwise.
        boolean isPlaying = playingToggle;
        if (isPlaying && !isPlayingPlaylist())
            isPlaying = false;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void showRefreshAction() {
        // Expands the refresh item's action view as progress, or records the request in
        // progressOnReady until onCreateOptionsMenu finds the item.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressOnReady = false;
        } else {
            progressOnReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressOnReady = false;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only storage is treated as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * True only when both exist and the service's playlist is this same playlist;
     * updatePlaybackUi, updateControls, the skip buttons and AudioServiceReceiver are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return (this.playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and a phone radio for ringtones; the first failure shows a toast. Passing all starts
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setSoundAs(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony()) {
                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                setRingtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);

                // Set the ringtone, notification sound or alarm sound:
                startService(setRingtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers here pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int res = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(res);
    }

    /**
     * Per-activity preferences; listIndex defaults to 0, the top of the list.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, and with a playlist also its playback
     * state name and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Inflates radio_controls into the music_controls stub; passing -1, View.NO_ID, as the
     * inflated id keeps the layout's own root id. A null inflation result hides the stub.
     */
    private void bindControls() {
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.radio_controls);
            controlsView.setInflatedId(-1);
            View controls = controlsView.inflate();
            if (controls == null)
                controlsView.setVisibility(View.GONE);
        }

        // Wires play, pause and stop to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
    }

    /**
     * The playlist travels to the manager through the static setLoadedPlaylist rather than the
     * intent; PLAYLIST_SAVED is acknowledged without action.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev516441.app488490.Radio114389.PlaylistManager.action.SAVE",
                null,
                this,
                Radio114389_PlaylistManager.class);

        // The file to save the playlist to:
        i.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME",
                "Radio114389_playlist.json");

        Radio114389_PlaylistManager.setLoadedPlaylist(playlist);

        startService(i);
    }

    /**
     * When the service's playlist is the same playlist but differs in content, the current index
     * is carried over, the service's playback state is copied, and the service is given the new
     * playlist. A service on a different playlist returns early and keeps its own.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService == null || playlist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureLoaded();
            if (!servicePlaylist.matches(this.playlist)) {
                // We need to synchronize the two playlists:
                if (!servicePlaylist.isSamePlaylist(playlist))
                    return;

                int trackIndex = servicePlaylist.getCurrentIndex();
                // When the service index is -1 or points at a different item than the one playing,
                // the playing item is searched in the new list by item, then by URI; for example,
                // found at position 2 makes 2 the new index. The result is applied only if
                // isValidIndex accepts it.
                if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        trackIndex = playlist.indexOf(currentItem);
                        if (trackIndex == -1)
                            trackIndex = playlist.indexOfUri(currentItem.uri);
                    } else {
                        trackIndex = -1;
                    }
                }
                if (playlist.isValidIndex(trackIndex))
                    playlist.setCurrentIndex(trackIndex);
            }

            // Give the new playlist the play state of the old playlist:
            playlist.playbackState = audioService.getPlaybackState();
        }

        // Tell the service about the new playlist we downloaded:
        audioService.setPlaylist(playlist);
        audioService.playerType = 3; // The Radio activity is stream only!
    }

    /**
     * False without the cache service or a file name; otherwise checks for the file at the path
     * the service maps the name to.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Reacts to the manager: loaded and expanded playlists replace the local one and are pushed to
     * the service, not-loaded starts an expansion, saved is ignored, and an ERROR with status
     * ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.Radio114389.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist manager was asked for a playlist:
                boolean syncPlaylist = false;
                // syncPlaylist is decided against the playlist still shown, before it is replaced:
                // the service takes the new list only if it was empty or on this same playlist.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // Don't try to sync if the service was watching another
                    // playlist:
                    syncPlaylist = servicePlaylist == null
                            || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode playMode = getPlaylistShuffleMode();
                Playlist loadedPlaylist = Radio114389_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist replaces ours. Repeat mode is the one chosen from the
                    // menu (OFF until one is), and shuffle is taken from getPlaylistShuffleMode(),
                    // so modes saved in the file are not used.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    // Save the playlist for use next time the app is
                    // (re)started:
                    savePlaylist();

                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3; // The Radio activity is stream only!
                    }

                    updatePlaybackUi();

                    // Restores the paused blink for a service paused on the adopted playlist.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.Radio114389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved playlist (or it was too old) so
                // kick-start the
                // refresh:
                startPlaylistExpand();
            } else if ("com.mivorio.dev516441.app488490.Radio114389.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without savePlaylist, since expansion was
                // requested with SAVE_AFTER_EXPANDING; the refresh progress is hidden even when no
                // playlist came back.
                boolean syncPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // Don't try to sync if the service was watching another
                    // playlist:
                    syncPlaylist = servicePlaylist == null
                            || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode playMode = getPlaylistShuffleMode();

                Playlist loadedPlaylist = Radio114389_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3; // The Radio activity is stream only!
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev516441.app488490.Radio114389.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do - the playlist in memory is what's shown on
                // screen.
            } else if ("com.mivorio.dev516441.app488490.Radio114389.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The playlist manager reported an error:
                PlaylistStatus status = null;
                // The status arrives as an enum name; only ERROR_EXPANDING has an effect.
                String statusString = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (statusString != null)
                    status = PlaylistStatus.valueOf(statusString);
                if (status != null) {
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered while started; both ringtone results are received and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache events are ignored.
        }
    }

    /**
     * Drops every broadcast unless the service holds this playlist, so another playlist's playback
     * cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                // The audio state changed; update the UI to reflect the new
                // state:
                String stateString = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
                // The state extra is a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Stopped resets the bar and label to zero, shows play, ends the blink with
                    // the label visible, and clears the title unless it is null or already
                    // no_track.
                    case Stopped: {
                        // Stopping playback resets the current position:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updateControls(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clear the track title unless it shows "No track":
                        if (statusText == null
                                || statusText.equals(getString(R.string.no_track)))
                            break;
                        setTrackTitle("");
                        break;
                    }
                    // Preparing shows the new title and the pause button and resets the position
                    // display before audio starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Playing restarts the once-a-second updater through updatePlaybackUi.
                    case Playing: {
                        updatePlaybackUi();
                        updateControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // The time label blinks only while Paused.
                    case Paused: {
                        updateControls(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    }
                }

                // The rows' cache states follow the player.
                cacheTask = new CacheSyncTask();
                // Every state change starts a new reconciliation on a worker thread; only the
                // newest task is kept for cancellation in onStop.
                cacheTask.activity = Radio114389.this;
                cacheTask.execute();

                // Update the adapter rows to reflect the new playback state:
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows redraw right away for the playback state; CacheSyncTask redraws them again
                // if it changes cache records.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                // The track position changed; update the UI to reflect
                // the
                // current position in the track:
                if (seekBar == null)
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                // The seek bar is looked up again after onStop cleared it; the label updates with
                // or without it.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for track changes.
            } else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A music stream track changed; update the controls/track
                // information to come from the new track:
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, new non-empty text clears the title
                // instead, unless the title is null or already shows no_track, in which case the
                // new text is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // While stopped, clear the text instead:
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                // The audio service was unable to start playing. The custom
                // message contains details of the problem:
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Reconciles each row's cache record with the files on disk and with the service's current
     * track on a worker thread; activity must be set before execute. onPostExecute redraws the
     * rows only when doInBackground changed something and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio114389 activity;

        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter audioAdapter = activity.recyclerView.getAdapter();
                if (audioAdapter != null)
                    audioAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // keepOffline decides whether downloaded files count as cached; autoDownload lets
                // queued items start downloading.
                boolean keepOffline = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty() and playlistMatches is false, so no row gets a
                    // current-track state.
                    AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fromUri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isItemKnown(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            // File reconciliation: a row flagged cached loses the flag unless
                            // keepOffline is on and its file exists; a DOWNLOADED row without the
                            // flag gains it when both hold, or drops to NONE otherwise. Example:
                            // with keepOffline off, a DOWNLOADED row goes to NONE.
                            if (cacheItem.cached) {
                                if (!(keepOffline && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepOffline && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued rows are downloaded when auto-download is on and the item is
                            // downloadable and not live; a row still marked PLAYING or STREAMING
                            // that is not the service's current track is set to STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadFile(item.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playlistMatches || !isCurrent)) {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current row gets STREAMING or PLAYING while the service plays, or
                        // PAUSED while paused; any other service state leaves it unchanged.
                        if (playlistMatches && isCurrent) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    state = CacheItem.CacheState.STREAMING;
                                else
                                    state = CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setItemStatus(fromUri, state);
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the file reconciliation runs, with the
                    // same rules as above.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fromUri = item.uri;
                        if (activity.audioCacheService.isItemKnown(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.cached) {
                                if (keepOffline && activity.cacheFileExists(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setItemFlag(fromUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (keepOffline && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Routes StreamInfoTask results to showTrackInfo for the item that started the lookup.
     */
    static final class TrackInfoDownloadCallback implements StreamInfoTask.Callback
    {
    	final Radio114389 radio;
    	final AudioItem item;

    	TrackInfoDownloadCallback(Radio114389 radio, AudioItem item)
    	{
    		this.radio = radio;
    		this.item = item;
    	}

    	@Override
    	public final void onStreamInfo(StreamInfo streamInfo)
    	{
    		radio.showTrackInfo(item, streamInfo);
    	}

    	/**
    	 * Keeps the url for the error codes -3 and -1.
    	 */
    	@Override
    	public final void onError(String url, int code)
        {
        	// Only these two codes store url in radio.lastBadHtml. Other errors are ignored.
        	if ((code == -3) || (code == -1)) {
        		// A later lookup for this URL goes straight to showTrackInfo with
        		// StreamInfo.empty(); only one URL is remembered at a time.
        		radio.lastBadHtml = url;
        	}
    	}

    }

    /**
     * Finishes a tag lookup: removes the progress dialog and fills dialog 2 from the item's title
     * and description plus the metadata's artist, album and year, or empty strings when metadata
     * is null, then shows it.
     */
    static final class MetadataLoadCallback implements MetadataCallback
    {
    	final Radio114389 radio;
    	final AudioItem item;

    	MetadataLoadCallback(Radio114389 radio, AudioItem item)
    	{
    		this.radio = radio;
    		this.item = item;
    	}

    	@Override
    	public final void onMetadata(MediaMetadata metadata)
    	{
    		radio.removeDialog(3);
    		radio.trackInfoTask = null;
    		radio.trackInfoTitle = item.title;
    		if (metadata != null)
    		{
    			radio.trackInfoArtist = metadata.artist;
    			radio.trackInfoAlbum = metadata.album;
    			radio.trackInfoYear = metadata.year;
    		}
    		else
    		{
    			radio.trackInfoArtist = "";
    			radio.trackInfoAlbum = "";
    			radio.trackInfoYear = "";
    		}
    		radio.trackInfoShoutcast = "";
    		radio.trackInfoDescription = item.description;
    		radio.trackInfoScrollY = 0;
    		radio.showingTrackInfo = true;
    		radio.pendingTrackInfoItem = null;
    		radio.showDialog(2);
    		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    	}

    }

    /**
     * Shows dialog 2 with only the item's title and description, clearing the lookup state first.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {

    	final Radio114389 radio;
    	final AudioItem item;

    	TrackInfoErrorRunnable(Radio114389 radio, AudioItem item)
    	{
    		this.radio = radio;
    		this.item = item;
    	}

    	@Override
    	public final void run()
    	{
    		radio.removeDialog(3);
    		radio.trackInfoTask = null;
    		radio.pendingTrackInfoItem = null;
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
     * Removes the progress dialog and shows the unable_to_get_track_info toast.
     */
    static final class TrackInfoToastRunnable implements Runnable
    {

    	final Radio114389 radio;

    	TrackInfoToastRunnable(Radio114389 radio)
    	{
    		this.radio = radio;
    	}

    	@Override
    	public final void run()
    	{
    		radio.removeDialog(3);
    		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}

    }
}
