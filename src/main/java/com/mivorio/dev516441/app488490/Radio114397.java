/*
 * Runs a radio and audio playlist screen: it builds a Playlist from resource arrays or has
 * Radio114397_PlaylistManager load or expand one in a service, lists it in a RecyclerView through
 * PlaylistAdapter, and sends playback commands to a bound AudioService while a bound
 * AudioCacheService keeps per-track cache records. onStart binds both services and registers three
 * local broadcast receivers; onStop saves an expandable playlist, cancels the cache sync task,
 * unbinds and unregisters them again. Player broadcasts drive the footer (title, elapsed time,
 * seek bar, play/pause buttons, a blinking time while paused) and start a CacheSyncTask that
 * reconciles every row's cache record. Playlist results come back as manager broadcasts and are
 * handed to the service through syncPlaylist. Context-menu actions open a track-info dialog, share
 * a track, manage cached copies, or set a track as ringtone, notification or alarm sound once the
 * write-settings and storage permissions are granted.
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

public class Radio114397 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the SharedPreferences file returned by getAudioPreferences; it holds the chosen
     * shuffle and repeat modes and is separate from the activity's own getPreferences store, which
     * keeps the list scroll position.
     */
    private static final String AUDIO_PREFERENCES_NAME = "com.mivorio.dev516441.app488490.AudioActivity";
    /**
     * Key in the getPreferences store for the index of the first fully visible row, written by
     * saveListPosition and read by restoreListPosition.
     */
    private static final String LAST_POSITION_KEY = "listIndex";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so the track-info
     * dialog state, the footer status text and the refresh flags survive recreation.
     */
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String TRACK_INFO_DESCRIPTIION_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Written by saveListPosition beside the list index, holding the playlist's playback state
     * name and its current track index.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String REFRESHING_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    /**
     * Intent extras read only on a fresh start; a recreated activity ignores them because onCreate
     * reads them only when savedInstanceState is null.
     */
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";
    /**
     * Keys in the audio preferences file holding an enum constant name; getShuffleMode and the
     * repeat readers pass the stored text to valueOf.
     */
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * File name given to the playlist manager on every LOAD, SAVE and EXPAND request, so all three
     * work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio114397_playlist.json";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;

    /**
     * Kinds of sound a track can be set as. Each value serves as the pending request code, as the
     * permission request code checked in onRequestPermissionsResult, and as the case selector in
     * setRingtoneAfterPermission; the values match context-menu groups 1 to 3.
     */
    private static final int WRITE_RINGTONE_REQUEST = 1;
    private static final int WRITE_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int WRITE_ALARM_SOUND_REQUEST = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult recognises the return by
     * it and then resumes the pending ringtone flow.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getAppNameResId and the share
     * actions use it to get the app name for fallback text.
     */
    int defaultArtRes = -1;

    /**
     * Remember a ringtone request across the permission dialogs and the settings screen. Both are
     * set together, and -1 in both means no request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

  /**
   * Reloaded from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text passed to setTitleText, kept even when the title view cannot be found, so it can
     * be saved in the Bundle and compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Content view of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description, captured in onSaveInstanceState while the dialog is
     * showing and applied again by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Fields shown by the track-info dialog. showTrackInfo and the metadata callbacks set them all
     * before showing it; a null or empty field hides its heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown and cleared
     * when the fetch ends or the dialog is cancelled; if it is present in saved state, onCreate
     * treats track info as being restored.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so cancelling the progress dialog can stop it.
     */
    TrackInfoTask pendingTask;
    /**
     * Response text recorded by Radio114397_TrackInfoListener.onError for error codes -3 and -1.
     * isNewTrackInfoHtml returns false for a uri equal to it, which makes a live stream skip the
     * fetch. Volatile, so a write from the callback is seen by the thread that reads it next.
     */
    volatile String lastBadHtml;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * One reused toast, so a new message replaces the one on screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Latest cache reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the playlist comes from the manager service rather than straight from resource
     * arrays; it decides whether onStop saves the playlist and whether onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested stops onStart from calling
     * bindService again while a bind is outstanding; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
  private AudioCacheService cacheService;
  /**
   * Holds the result of bindService, so a bind that fails leaves it false and the next onStart
   * tries again.
   */
  private boolean cacheBound;
  private TrackInfoLoader cacheSession;
    /**
     * Switches for context-menu entries. Ringtone, notification and alarm start false, so those
     * entries are not offered unless they are switched on; sharing starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * True on a fresh launch that did not come from a notification; the first point where both
     * playlist and service are ready then plays track 0, unless autoPlayTrack names a track.
     */
    private boolean autoPlayPending;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Menu item for refresh, or null before the menu exists or when refresh was removed from it.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner is wanted while no menu item exists yet, so
     * onCreateOptionsMenu can expand it later.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist can be
     * expanded.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private int toolbarColor;
    /**
     * Default tint with alpha in the top byte; applyToolbarColor replaces both values.
     */
    private int toolbarPrimaryColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;


  /**
   * Flipped on every blinker tick to alternate the time text between visible and invisible.
   */
  private boolean blinkVisible = false;
  private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton, stopButton;
  /**
   * Created on the thread that builds the activity, so runnables posted from info-task callbacks
   * run their dialog and toast work on that thread.
   */
  private final Handler handler = new Handler();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114397_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view, so views such as the music_controls stub can be
        // found after this call.
        super.onCreate(savedInstanceState);

        // Local broadcasts only; every receiver registered in onStart goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio114397_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
          // Inflates the radio control layout into the footer stub. With NO_ID the inflated root
          // keeps the id from its layout file instead of taking an id from the stub.
          stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only after the stub is inflated, so views it adds can be
        // found; the null checks cover layouts that lack a button.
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
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // remeasuring on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first call resolves the name resource; -1 is the unset marker.
        if (defaultArtRes == -1) {
            defaultArtRes = AppUtils.getAppNameResId(this);
        }

        // True when saved state shows the info dialog open or a fetch pending; it sets the max age
        // sent with the playlist load below to 0.
        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            // Restore the dialog fields and flags saved by onSaveInstanceState; missing keys give
            // false, null or 0.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_DESCRIPTIION_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Puts the last footer text back at once, before the service reconnects and can supply
            // it.
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(REFRESHING_KEY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        // Auto-play extras count only on a fresh start. After recreation autoPlayTrack keeps its
        // default of -1, because it is not stored in the Bundle.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }

        // Worked cases: launched from the launcher gives true; launched from a notification gives
        // false; recreated after a rotation gives false, so a restart does not replay.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // While the manager is idle, an expandable playlist is requested with a LOAD, and any
        // other playlist is built here from the resource arrays.
        if (!Radio114397_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio114397_track_types, R.array.Radio114397_track_files);
            if (playlistExpandable) {
                // Keeps the refresh action in the menu.
                refreshNeeded = true;
                // Max age is 24 x 60 x 60 x 1000 = 86,400,000 ms, one day, on a normal start, and
                // 0 when the info dialog is showing or being restored; the manager receives it as
                // MAX_AGE_MILLISECS.
                long maxAge = 0;
                if (!showingTrackInfo) {
                    if (!restoringTrackInfo) {
                        maxAge = 24 * (60 * (60 * 1000));
                    }
                }
                Intent loadIntent = new Intent("com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.action.LOAD", null, this, Radio114397_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                // The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
                // handled by PlaylistManagerReceiver.
                startService(loadIntent);
            } else {
                // fromResources returns the expander that is configured and built; repeat starts
                // OFF and shuffle comes from getShuffleMode.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio114397/radio_playlist_40";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Radio114397_track_files, R.array.Radio114397_track_titles, R.array.Radio114397_track_descriptions, R.array.Radio114397_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                // Installs or updates the adapter, scrolls to the saved row and, if the service is
                // already connected, may start auto-play.
                refreshAdapter();
            }
        } else {
            // The manager is busy. A recreated activity keeps the flags from its Bundle, and a
            // fresh start works them out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio114397_track_types, R.array.Radio114397_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Called before the menu exists, this only sets refreshSpinning, so
            // onCreateOptionsMenu starts the spinner later.
            if (Radio114397_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Display rotation recorded at creation.
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take its colour from the toolbar theme instead of a
        // supplied accent.
        applyToolbarColor(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Ads are refreshed on restart only for expandable playlists.
    if (playlistExpandable) {
      AdManager.refresh();
    }
  }

    @Override
    public void onStart() {
        super.onStart();

        // Reloaded on each start, so a setting changed elsewhere applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when not bound and no bind is waiting, so start, stop and start again binds
        // exactly once per cycle.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
            // Player type 3 is the same value this class writes to audioService.playerType
            // wherever it hands over a playlist.
            intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start; onStop unregisters it and sets
        // the field to null, which lets the next onStart register a new one.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SetRingtoneReceiver.RINGTONE_SET_ACTION);
            filter.addAction(SetRingtoneReceiver.ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The service is usually not connected yet, so this often does nothing; onServiceConnected
        // calls it again.
        updateNowPlayingUi();
    }

    private void updateNowPlayingUi() {
        // Touches the footer only when the service holds this activity's playlist, so playback
        // started from another screen leaves it alone.
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasCurrentTrack()) {
                    // The title comes from the service only when titleView is null, that is after
                    // onStop or playTrack cleared it; otherwise the broadcast text already shown
                    // stays.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none and is shown as 0:00.
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Removing before posting keeps a single progressUpdater chain running,
                        // even when this is called again while playing.
                        if (timeView != null) {
                            timeView.removeCallbacks(progressUpdater);
                            timeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                // Shows pause while playing and play otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, the result code is not used; canWriteSettings
        // checks the permission again. If it is granted, the stored request moves on to the
        // storage-permission step, and otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneAfterPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only while a fetch is running; its presence tells onCreate
        // that track info is being restored.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_DESCRIPTIION_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(REFRESHING_KEY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Reconciles the cache service's record for each playlist item with the files on disk and with
     * the player, off the main thread, and returns whether any record changed. The activity field
     * must be set before execute. A cached item loses its flag when caching is off or its file is
     * gone; a DOWNLOADED item is flagged cached if its file exists and reset to NONE if not; with
     * auto-download, a QUEUED downloadable non-live item starts downloading; a PLAYING or
     * STREAMING record on an item not now playing becomes STOPPED.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio114397 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // With caching off, cacheExists is false for every item, so each cached flag is
                // cleared; for example, a cached item with caching disabled gets
                // setItemFlag(false) and marks the pass as changed.
                boolean freezeCache = CacheSettings.isCacheEnabled();
                boolean preloadCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When another playlist is playing, nowPlaying is AudioItem.empty(), and that
                    // is what isSameAs compares each item against.
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    // The loop checks isCancelled on each step, so cancel(true) from onStop ends
                    // the pass between items.
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isNowPlaying = item.isSameAs(nowPlaying);
                            if (activity.cacheService.isItemKnown(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.cached) {
                                    boolean cacheExists = freezeCache && doesCacheExist(cacheItem.fileName);
                                    if (!cacheExists) {
                                        activity.cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = freezeCache && doesCacheExist(cacheItem.fileName);
                                    if (cacheExists) {
                                        activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The status here comes from the cacheItem read at the start of
                                // this iteration.
                                CacheItem.CacheState itemStatus = cacheItem.state;
                                if (preloadCache && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else {
                                    if (itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING) {
                                        if (!isPlaylistPlaying || !isNowPlaying) {
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The now-playing item gets its status from the player even when the
                            // cache service did not know it yet: STREAMING or PLAYING while
                            // playing, PAUSED while paused.
                            if (isPlaylistPlaying && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    } else {
                                        // Neither playing nor paused: no status is written, and
                                        // continue skips marking the pass as changed.
                                        continue;
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the file checks run; no playing, streaming or
                    // paused states are set.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.isItemKnown(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.cached) {
                                    boolean cacheExists = freezeCache && doesCacheExist(cacheItem.fileName);
                                    if (!cacheExists) {
                                        activity.cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = freezeCache && doesCacheExist(cacheItem.fileName);
                                    if (cacheExists) {
                                        activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean returned by doInBackground; a true value redraws every row so the new
            // cache states show.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * True only with a bound cache service, a non-empty file name, and an existing file at the
         * path getItemPath gives for it.
         */
        private boolean doesCacheExist(String key) {
            boolean result;
            if (activity.cacheService != null && key != null && key.length() > 0 && new File(activity.cacheService.getItemPath(key)).exists()) {
                result = true;
            } else {
                result = false;
            }
            return result;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            boolean userSaved = Radio114397_PlaylistManager.isSavingOrExpanding(this);
            if (!userSaved) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background pass; onPostExecute does not run for a
            // cancelled task.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // onServiceConnected starts the timer again after the next onStart if still paused.
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
        // Both flags reset, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Removing the progress callbacks from both views stops the one-second update chain while
        // the screen is not visible.
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Clearing the views makes the next update look them up again; a null titleView also lets
        // updateNowPlayingUi reload the title from the service.
        titleView = null;
        seekBar = null;
        // Collapses any refresh spinner and clears refreshSpinning.
        hideRefreshAction();
    }

  /**
   * Each tick flips the time text between visible and invisible. It starts when playback is
   * Paused, and every other state stops it and leaves the text visible.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    public final void run() {
      if (timeView != null) {
        timeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });



  /**
   * Runs once a second while the service plays. It updates the seek bar when one has been found
   * and the time text in any case, then posts itself again on the same view; the chain stops once
   * the service is not playing.
   */
  private Runnable progressUpdater = new Runnable() {
    public final void run() {
      if (audioService != null) {
        int position;
        if (seekBar != null) {
          position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_SET_ACTION.equals(action)) {
            } else if (ERROR_ACTION.equals(action)) {
            }
        }

        private static final String RINGTONE_SET_ACTION = "com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET";
        private static final String ERROR_ACTION = "com.mivorio.dev516441.app488490.SetRingtoneService.ERROR";
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every player broadcast passes through here and is dropped unless the service holds
            // this activity's playlist.
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be an exact PlaybackState constant name; Enum.valueOf
                // throws for any other text, and for null.
                String stateString = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                  // Stopped: progress back to zero, play button shown, blinking stopped with the
                  // time visible, and the title cleared unless it already reads no_track.
                  case Stopped:
                    if (seekBar == null) {
                      seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                      seekBar.setProgress(0);
                    }

                    setTimeText("0:00");

                    updatePlayPauseButtons(false);

                    if (blinker != null) {
                      if (timeView != null) {
                        blinker.stop();
                        timeView.setVisibility(View.VISIBLE);
                      }
                    }

                    if (statusText != null) {
                      if (!getString(R.string.no_track).equals(statusText)) {
                        setTitleText("");
                      }
                    }
                    break;
                  // Preparing: the now-playing text and the pause button appear before sound
                  // starts, and progress resets to 0:00.
                  case Preparing:
                    if (audioService != null) {
                      setTitleText(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    if (blinker != null) {
                      if (timeView != null) {
                        blinker.stop();
                        timeView.setVisibility(View.VISIBLE);
                      }
                    }
                    if (seekBar != null) {
                      seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    break;
                  // Playing: updateNowPlayingUi restarts the one-second progress chain, and any
                  // blinking left from a pause stops.
                  case Playing:
                    updateNowPlayingUi();
                    updatePlayPauseButtons(true);

                    if (blinker != null) {
                      if (timeView != null) {
                        blinker.stop();
                        timeView.setVisibility(View.VISIBLE);
                      }
                    }
                    break;
                  // Paused: play shows again and the time text starts blinking.
                  case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                      blinker.start();
                    }
                    break;
                }

                // The rows' cache states follow the player.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Radio114397.this;
                cacheSyncTask.execute();

                // Redraws at once for the new player state; the task redraws a second time only if
                // it changed cache records.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up lazily; when it is missing, only the time text follows
                // the position, and a missing extra counts as 0.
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
                // Empty text becomes no_track. Non-empty text that arrives while stopped is
                // blanked unless the footer shows no_track; for example, stopped with status "T"
                // and new text "X", the title becomes empty.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!getString(R.string.no_track).equals(statusText)) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                // A player error message replaces the footer title; a broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decides whether the service should take the loaded playlist. Traced: no service
                // gives false; a service with no playlist gives true; a service holding a playlist
                // that isSamePlaylist reports as different gives false.
                boolean restartPlay = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // The stored repeat mode, or OFF when none is saved yet.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString(REPEAT_MODE_KEY, "OFF"));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through a static slot, not through the
                // broadcast extras.
                Playlist playlist = Radio114397_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    // Repeat is the one chosen from the menu (OFF until one is) and shuffle comes
                    // from getShuffleMode, whatever the loaded file held.
                    Radio114397.this.playlist = playlist;
                    Radio114397.this.playlist.repeatMode = repeatMode;
                    Radio114397.this.playlist.shuffleMode = shuffleMode;
                    // Passes the new playlist to the service while keeping the track it plays;
                    // then the list is redrawn and the playlist saved, so the applied modes are
                    // written back.
                    syncPlaylist(Radio114397.this.playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (restartPlay) {
                        audioService.setPlaylist(Radio114397.this.playlist);
                        audioService.playerType = 3;
                    }
                    // Brings the footer up to date, and restarts the blinking if the service is
                    // paused on this playlist.
                    updateNowPlayingUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so one is built again by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a loaded playlist but without a save here, because the expand
                // request already asked for saving; the refresh spinner is hidden even when no
                // playlist arrived.
                boolean restartPlay = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString(REPEAT_MODE_KEY, "OFF"));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio114397_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Radio114397.this.playlist = playlist;
                    Radio114397.this.playlist.repeatMode = repeatMode;
                    Radio114397.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Radio114397.this.playlist);
                    refreshAdapter();
                    if (restartPlay) {
                        audioService.setPlaylist(Radio114397.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING is
                // acted on, by hiding the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the position of the track it is playing.
    private void syncPlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service's playlist matches the
        // activity's, only the playback state is copied before handing over; if it is a different
        // playlist altogether, the method returns and the service keeps its own.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureLoaded();
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Uses the service playlist's index while it still points at the service's
                    // current item; otherwise it searches the new playlist for that item, first by
                    // identity, then by uri. For example, index -1 with the item's uri at row 3 of
                    // the new list gives position 3.
                    int position = current.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(current.getItem(position), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = newPlaylist.indexOf(item);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // A position that is not a valid index, such as -1 when nothing was found,
                    // leaves the new playlist's own index unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new playlist takes over the service's playback state, so saved state and row
                // icons match what is sounding.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, so it is given the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

  private ServiceConnection audioConnection = new ServiceConnection() {

    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder carries a reference to the service instance; serviceBound turns true only here.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      updateNowPlayingUi();

      // A service already paused on this playlist makes the time text blink as soon as the screen
      // connects.
      boolean mayBePlaylist = audioService != null && isPlaylistPlaying();
      if (mayBePlaylist) {
        AudioService.PlaybackState state = audioService.getPlaybackState();
        if (state == AudioService.PlaybackState.Paused) {
          if (blinker != null) {
            blinker.start();
          }
        }
      }

      // If the service already holds a non-empty playlist that isSamePlaylist matches, the
      // activity takes the service's instance and gives it to the adapter, so both share one
      // object with a live index; if the service's playlist is null or empty, it receives the
      // activity's; a different non-empty playlist is left alone.
      if (playlist != null) {
        if (audioService != null) {
          Playlist current = audioService.getPlaylist();
          if (current != null && current.size() != 0) {
              if (playlist.isSamePlaylist(current)) {
                playlist = current;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  ((PlaylistAdapter)adapter).setPlaylist(current);
                }
              }
          } else {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
          }

          // An explicit auto-play track wins over the fresh-start default of track 0. Either plays
          // only if the service is stopped, or paused on another playlist; both flags are cleared
          // even when nothing plays.
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (autoPlayTrack >= 0) {
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
              playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
          } else {
            if (autoPlayPending) {
              if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
              }
              autoPlayPending = false;
            }
          }
        }
      }
    }

    // Only the flag is reset; the audioService field keeps its last reference.
    public final void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }

  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // On each connection the cache service is pointed at its working file and preloads this
      // screen's cache file.
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;

      cacheService.switchCurrentFile("audio_cache.dat");
      cacheService.preloadCache("Radio114397_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName arg0) {
      // cacheBound false lets the next onStart bind again.
      cacheBound = false;
      cacheSession = null;
    }
  };

  @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the "material" key whether the parent screen can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the action bar with its own icon when shareAsAction is on, and
        // removed from the menu otherwise.
        if (shareAsAction) {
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

        // The refresh item exists only while refreshNeeded; a spinner requested before the menu
        // existed is started here.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater together with the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        switch (id) {
            // This screen has no jump-to-track action; a toast says so and the selection counts as
            // handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Shuffle choices leave handled false, so the call also reaches the base class.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The list position is saved first, so refreshAdapter can scroll back after the
            // expanded playlist arrives; two analytics events follow, one labelled and one not.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio114397");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            // Share text comes from the service's now-playing title plus the item's uri when the
            // item is remote; failing that, from the playlist's current item through
            // describeTrack; failing that, from the app name. For example, title "T" on a remote
            // item with uri "U" gives the listening_to text for "T", then a space, then "U".
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeTrack(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultArtRes));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                handled = true;
                break;
            // Repeat choices count as handled only when a playlist exists; otherwise the base
            // class sees them.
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
            // Stop is sent as an intent to the service class, not as a direct method call.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Closing the dialog with OK or by cancelling clears showingTrackInfo, so
                        // it is not reopened on recreation.
                        public final void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case PROGRESS_DIALOG_ID:
                // Indeterminate spinner for the info fetch; the fetch itself starts in
                // onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and forgets the item, and removeDialog makes
                        // the next showDialog build a fresh dialog, which starts a new fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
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
        // Runs before each showing of a managed dialog: the info dialog is filled from the
        // trackInfo fields, and the progress dialog starts the fetch for pendingItem.
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Filled only while showingTrackInfo is set; the callbacks set it just before
                // calling showDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title text.
                        titleText.setText(!(trackInfoTitle == null || trackInfoTitle.length() <= 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Each section (artist, album, year, stream status, description) shows its
                    // heading, divider and text together when its field is non-empty, and hides
                    // all three with GONE otherwise.
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would hit a view not yet measured to full height.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case PROGRESS_DIALOG_ID:
                // A null pendingItem means there is nothing to fetch; that path dismisses the
                // dialog with an internal-error toast.
                if (pendingItem != null) {
                    AudioItem item = pendingItem;
                    // For a live stream, a uri equal to lastBadHtml goes straight to showTrackInfo
                    // with empty stream info; any other uri starts a StreamInfoTask whose listener
                    // fills the dialog.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfoHtml(item.uri)) {
                            pendingItem = item;

                            Radio114397_TrackInfoListener listener = new Radio114397_TrackInfoListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Other items read metadata through the same callback, from an asset file
                        // descriptor for assets and from the uri otherwise.
                        Radio114397_MetadataCallback listener = new Radio114397_MetadataCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            pendingTask = assetInfoTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path is the playlist folder plus the uri, e.g. folder
                                // "a" and uri "b.mp3" give "a/b.mp3"; a null or empty folder gives
                                // "b.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(PROGRESS_DIALOG_ID);
                                            Toast.makeText(Radio114397.this, getString(R.string.error_getting_track_info, item.uri), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
                            pendingTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Posted for the same reason as above; the analytics event records that no
                    // item was set.
                    if (handler != null) {
                      handler.post(new Runnable() {
                        public final void run() {
                          removeDialog(PROGRESS_DIALOG_ID);
                          Toast.makeText(Radio114397.this, getString(R.string.internal_error_getting_track_info), Toast.LENGTH_LONG).show();
                        }
                      });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // A delayed ad load puts the banner into the same container that onCreate uses.
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and the playlist's state and index are written on every pause.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // A primary colour of -1 means none was found, and the footer keeps its background; the
        // accent is passed on in every case, and -1 makes applyToolbarColor fall back to the
        // theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout footer = (LinearLayout) findViewById(R.id.music_controls);
            if (footer != null) {
                footer.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play gives the service this playlist and plays its current index, or index 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio114397");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous goes to the service; otherwise
                // only the playlist's own cursor moves back and the rows are redrawn.
                if (isPlaylistPlaying()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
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
                // Same rule as previous; a manual advance moves the local cursor when the service
                // plays something else.
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
                // Toggles between SEQUENTIAL and SHUFFLE starting from getShuffleMode, so any mode
                // other than SEQUENTIAL turns shuffle off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the stored
                // mode, or OFF when none is stored.
                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString(REPEAT_MODE_KEY, "OFF"));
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
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for a row without a position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio114397");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id selects the action, which
        // onContextItemSelected relies on. Rows outside the playlist get no entries.
        if (playlist != null) {
            if (!playlist.isValidIndex(position)) {
                return;
            }
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Info is offered only for a row that has an item; the ringtone entry also needs a
                // phone radio.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Item id -1 is passed to the base class; any other id is a row position used as the track
        // index below.
        if (id != -1) {
            int groupId = item.getGroupId();
            AudioItem audioItem;
            switch (groupId) {
                // The sound actions first need the write-settings permission; with it granted they
                // go on to the storage-permission step, and without it they ask for it first.
                case 1:  // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(WRITE_RINGTONE_REQUEST, id);
                        } else {
                            requestWriteSettingsPermission(WRITE_RINGTONE_REQUEST, id);
                        }
                    }
                    break;
                case 2:  // Notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(WRITE_NOTIFICATION_SOUND_REQUEST, id);
                        } else {
                            requestWriteSettingsPermission(WRITE_NOTIFICATION_SOUND_REQUEST, id);
                        }
                    }
                    break;
                case 3:  // Alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(WRITE_ALARM_SOUND_REQUEST, id);
                        } else {
                            requestWriteSettingsPermission(WRITE_ALARM_SOUND_REQUEST, id);
                        }
                    }
                    break;
                // Shares describeTrack text for the selected row, or the app-name text; toasts
                // report a missing item or playlist.
                case 4:  // Share
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String shareText = describeTrack(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultArtRes));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                // The progress dialog's prepare step reads pendingItem and starts the fetch.
                case 6:  // Info
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                // Downloads a non-live track and plays it once the download is done. The play
                // intent names the track, player type, playlist id, manager prefix and title, and
                // carries a PendingIntent that reloads the stored playlist. Two separate codes
                // from RequestCodes.next() keep the two PendingIntents distinct.
                case 11:  // Play, from cache if possible
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist current = playlist;
                            String title = audioItem.title;

                            Intent autoPlay = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);
                            autoPlay.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", id);
                            autoPlay.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                            if (current != null) {
                                autoPlay.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", current.id);
                            }
                            autoPlay.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114397_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlay.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
                            }

                            Intent load = Radio114397_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), load, 0);

                            autoPlay.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, autoPlay, 0);

                            if (playIntent != null) {
                                // A bound cache service receives the request directly; otherwise a
                                // DOWNLOAD intent starts the cache service with the same uri and
                                // autoplay intent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio114397");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a plain download without playback, through the bound service or a
                // DOWNLOAD intent.
                case 12:  // Add to cache
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; otherwise nothing happens.
                case 13:  // Cancel download
                    if (playlist != null) {
                        if (cacheService != null) {
                            audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 14:  // Play
                case 15:
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio114397");
                    break;
                // Pause and stop act only on the row that is the current track of the playlist the
                // service holds.
                case 16:  // Pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist != null && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:  // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist != null && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the current row of the service's playlist, playback stops and the saved
                // progress resets to 0; for any other row only the progress resets. The rows are
                // redrawn only if something changed.
                case 18:  // Reset progress
                    if (audioService != null && playlist != null) {
                        boolean updateUi = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist != null && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(id), 0);
                            }
                            updateUi = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(id), 0);
                                updateUi = true;
                            }
                        }
                        if (updateUi) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes through the bound service, or else through a DELETE intent.
                case 19:  // Delete from cache
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group reports the selection handled, even when a guard skipped its
            // action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's, then stores it;
     * commit writes synchronously, and the stored value takes priority in getShuffleMode
     * afterwards. A null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null) {
                playlist.shuffleMode = mode;
            }
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Repeat goes to the service through setRepeatMode, then to the local playlist and the
     * preferences; the toast rule matches setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Builds "title (album, year, artist)" from whichever parts are non-empty, e.g. all three give
     * "T (A, Y, S)" and only a year gives "T (Y)". A remote item adds a space and its uri. With no
     * title the uri alone is used, and the result always passes through the listening_to format
     * string.
     */
    private String describeTrack(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String year = audioItem.year;
                String shoutcastMessage = audioItem.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasShoutcastMessage = shoutcastMessage != null && shoutcastMessage.length() > 0;
                if (hasAlbum || hasYear || hasShoutcastMessage) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                        if (hasShoutcastMessage) {
                            title += ", " + shoutcastMessage;
                        }
                    } else {
                        if (hasYear) {
                            title += year;
                            if (hasShoutcastMessage) {
                                title += ", " + shoutcastMessage;
                            }
                        } else {
                            if (hasShoutcastMessage) {
                                title += shoutcastMessage;
                            }
                        }
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                result = title;
            } else {
                String desc = audioItem.uri;
                if (desc != null && desc.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    private void setRingtoneAfterPermission(int requestCode, int trackIndex) {
      // pendingTrackIndex holds the track index here, not a RingtoneManager type. Both pending
      // fields return to -1 whenever the flow ends.
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      // Needs the storage write permission. When a rationale is due, a dialog explains first and
      // OK asks with the pending request code, so onRequestPermissionsResult knows which sound
      // kind to set; otherwise the request is made at once.
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
          showPermissionDialog(
              getString(R.string.file_save_permission_request),
              new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                      ActivityCompat.requestPermissions(Radio114397.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                      break;
                    case DialogInterface.BUTTON_NEGATIVE:
                      pendingRequestCode = -1;
                      pendingTrackIndex = -1;
                      break;
                    default:
                      pendingRequestCode = -1;
                      pendingTrackIndex = -1;
                      break;
                  }
                }
              },
              new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                }
              });
        } else {
          ActivityCompat.requestPermissions(Radio114397.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
      } else {
        // Permission already held: the request kind maps to a RingtoneManager type and the track
        // is set. The pending fields are then cleared, also for an unknown kind.
        int ringtoneType = 0;
        switch (requestCode) {
          case WRITE_RINGTONE_REQUEST:
            ringtoneType = RingtoneManager.TYPE_RINGTONE;
            setRingtone(trackIndex, ringtoneType);
            break;
          case WRITE_NOTIFICATION_SOUND_REQUEST:
            ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
            setRingtone(trackIndex, ringtoneType);
            break;
          case WRITE_ALARM_SOUND_REQUEST:
            ringtoneType = RingtoneManager.TYPE_ALARM;
            setRingtone(trackIndex, ringtoneType);
            break;
          default:
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

  private boolean canWriteSettings() {
    boolean result;
    // Before API 23 the write-settings permission is granted at install, so only newer releases
    // ask Settings.System.canWrite.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    } else {
      result = true;
    }
    return result;
  }

  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    // Remembers the request, then explains; OK opens the system write-settings screen for this
    // package and onActivityResult continues the request. Any other button, or cancelling, drops
    // it.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent manageWriteIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                manageWriteIntent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                startActivityForResult(manageWriteIntent, REQUEST_WRITE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant is read from the first result only, and the track comes from pendingTrackIndex
        // stored before the request. The pending fields are cleared afterwards in every case,
        // including codes passed to the base class.
        switch (requestCode) {
            case WRITE_RINGTONE_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_NOTIFICATION_SOUND_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_ALARM_SOUND_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument;
        // dismissing by back or outside touch reaches the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and a phone radio when the type is ringtone. Each failure ends with a toast, and only an
        // item passing them all goes to SetRingtoneService with its folder and sound type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony; PHONE_TYPE_NONE, as on devices without a
    // phone radio, counts as none.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

    private static boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

  private void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
    // The fetch state is cleared at once, while the dialog work is posted to the handler's thread.
    pendingTask = null;
    pendingItem = null;

    if (handler != null) {
      final StreamInfo info = streamInfo;
      handler.post(new Runnable() {
        public final void run() {
          removeDialog(PROGRESS_DIALOG_ID);
          String shoutcastStatus = "";
          // Stream info is compared by reference with StreamInfo.empty(). With a song title "S"
          // and an item title "I", the dialog title is "I", two line separators, then "S"; the
          // status block lists online or offline (status non-zero means online), current and
          // unique listeners, peak, maximum and bitrate.
          if ((info != null) && (info != StreamInfo.empty())) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newLine + newLine + info.getSongTitle() : item.title;
            shoutcastStatus = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcastStatus;
          // Streams carry no artist, album or year, so those sections are hidden; the description
          // comes from the item, and its scroll offset starts at the top.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG_ID);
          // The analytics label reflects whether the uri differs from lastBadHtml at the moment
          // this runs.
          String result = isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
          Analytics.trackEvent("Radio", "Show Track Info", result);
        }
      });
    }
  }

    private boolean isNewTrackInfoHtml(String uri) {
        boolean result;
        // False for a null uri or one equal to the recorded bad response; while lastBadHtml is
        // null, any non-null uri gives true.
        if (uri != null && !uri.equals(lastBadHtml)) {
          result = true;
        } else {
          result = false;
        }
        return result;
    }

    private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.action.SAVE", null, this, Radio114397_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      // The playlist is placed in the manager's shared slot before the SAVE request is sent, since
      // the request carries only the file name.
      Radio114397_PlaylistManager.setLoadedPlaylist(playlist);
      startService(intent);
    }

  /**
   * Display rotation captured in onCreate; -1 until then.
   */
  private int lastRotation = -1;
  private void applyToolbarColor(int accentColor) {
        // -1 takes the primary tint from the toolbar theme's text colour; any other value is used
        // directly.
        if (accentColor == -1) {
            int attributeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attributeId != 0) {
                toolbarPrimaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attributeId));
            }
        } else {
            toolbarPrimaryColor = accentColor;
        }
        // The accent starts as the primary tint and is replaced by the theme's accent when the
        // toolbar theme attribute resolves; the primary tint is the fallback passed to
        // getAccentColor.
        toolbarAccentColor = toolbarPrimaryColor;
        int attributeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attributeId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attributeId), toolbarPrimaryColor);
        }
        // Play, pause and stop icons are tinted with SRC_IN, which keeps their shape and replaces
        // their colour; the title and time texts take the same colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarPrimaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarPrimaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

  /**
   * Seeds the manager's shared slot with an empty expander configured like the one in onCreate,
   * then asks it to expand from the four resource arrays and save the result to the playlist file.
   * The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the spinner shows until
   * then.
   */
  private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev516441.app488490.Radio114397.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio114397_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio114397/radio_playlist_40";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio114397_PlaylistManager.setLoadedPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114397_track_files);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114397_track_titles);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114397_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114397_track_types);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING",  true);

        startService(expandIntent);

        showRefreshAction();
    }

  private void refreshAdapter() {
        // Before onCreate has set up the list there is nothing to update.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
          // The first call creates the adapter with this activity as click and context-menu
          // listener; later calls only swap its playlist.
          recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114397));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by saveListPosition, or to the top when none is saved.
        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                // Same auto-play rule as onServiceConnected, for when the playlist arrives after
                // the service: an explicit track first, else track 0 for a pending fresh start,
                // and only while the service is stopped or paused on another playlist. With no
                // auto-play work the method returns early.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    if (autoPlayPending) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                            playTrack(0);
                        }
                    } else {
                        return;
                    }
                }
                // Cleared only once a service was present, so a playlist arriving before the
                // service leaves the auto-play for onServiceConnected.
                autoPlayPending = false;
            }
        }
    }

    private String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences(AUDIO_PREFERENCES_NAME, MODE_PRIVATE);
  }

    private Playlist.ShuffleMode getShuffleMode() {
        // The order chosen from the menu (setPlaylistMode) comes first.
        String storedMode = getAudioPreferences().getString(SHUFFLE_MODE_KEY, null);
        // A stored value must be an exact ShuffleMode constant name, since valueOf throws
        // otherwise. Without one, the fallback order is the local playlist's mode, then the
        // service's, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = (storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null);
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Missing key gives 0, the top of the list.
            int listIndex = prefs.getInt(LAST_POSITION_KEY, 0);
            if (layoutManager != null) {
              layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // No fully visible row gives -1, for example with an empty list or a row taller than
            // the screen, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LAST_POSITION_KEY, listIndex);
                    if (playlist != null) {
                        // The playback state name and the current index are stored only while a
                        // playlist exists.
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The index moves first, so the playlist handed to the service below already points at
            // the chosen track.
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The adapter supplies the item; without an item or a connected service, nothing is
            // played.
            item = ((PlaylistAdapter) adapter).getItem(position);
        }
        if (item != null) {
            if ((audioService != null)) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Clearing titleView lets updateNowPlayingUi reload the title from the service.
                titleView = null;
                // If the service is not bound, the play intent is also used to bind, and
                // onServiceConnected brings the footer up to date; otherwise the footer updates at
                // once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                } else {
                  updateNowPlayingUi();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        boolean result;
        // True when the service holds a playlist that isSamePlaylist matches with this one,
        // whether or not sound is playing.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing is true and the service holds this playlist; otherwise
        // play shows. Exactly one of the two buttons is visible once both are found.
        boolean showPlay = true;
        if (playing) {
            if (isPlaylistPlaying()) {
                showPlay = false;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setTitleText(String title) {
        // The text is stored even when the view cannot be found, so it can still be saved and
        // compared later.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTimeText(String elapsedTime) {
        // The view is looked up lazily and cached until onStop clears it.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(elapsedTime);
        }
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                // One toast is created lazily and then reused, so each new message replaces the
                // shown text.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

  private void showRefreshAction() {
    // With the menu item present, the spinner expands now and nothing is left pending; without it,
    // refreshSpinning stays true so onCreateOptionsMenu expands it later.
    boolean indeterminate = true;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      indeterminate = false;
    }
    refreshSpinning = indeterminate;
  }

    private void hideRefreshAction() {
        // Collapses the spinner when the item exists and always clears the pending flag.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

  private String getRingtoneTypeName(int ringtoneType) {
    int stringId = 0;
    // Only the three RingtoneManager types used here have names; any other type throws
    // IllegalArgumentException.
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }

    return getString(stringId);
  }

  /**
   * -1 means no track was requested. A fresh start sets it from the intent, and onServiceConnected
   * or refreshAdapter, whichever finds both playlist and service first, plays the track and resets
   * it to -1.
   */
  private int autoPlayTrack = -1;

    /**
     * Connects a StreamInfoTask to this activity for one item: stream info goes to showTrackInfo,
     * and an error with code -3 or -1 records its response as lastBadHtml.
     */
    static final class Radio114397_TrackInfoListener implements StreamInfoTask.Callback {
        final Radio114397 owner;
        final AudioItem item;

        Radio114397_TrackInfoListener(Radio114397 radio, AudioItem item) {
            this.owner = radio;
            this.item = item;
        }

        @Override
        public final void onStreamInfo(StreamInfo info) {
            this.owner.showTrackInfo(this.item, info);
        }

        @Override
        public final void onError(String response, int code) {
            if(code == -3 || code == -1) {
                this.owner.lastBadHtml = response;
            }

        }
    }

    /**
     * Fills every trackInfo field from the item and the fetched metadata, with empty artist, album
     * and year when the metadata is null, then clears the fetch state and shows the info dialog.
     */
    static final class Radio114397_MetadataCallback implements MetadataCallback {
        final Radio114397 owner;
        final AudioItem item;

        Radio114397_MetadataCallback(Radio114397 radio, AudioItem item) {
            this.owner = radio;
            this.item = item;
        }

        @Override
        public final void onMetadata(MediaMetadata metadata) {
            this.owner.removeDialog(PROGRESS_DIALOG_ID);

            this.owner.pendingTask = null;

            this.owner.trackInfoTitle = this.item.title;
            if(metadata != null) {
                this.owner.trackInfoArtist = metadata.artist;
                this.owner.trackInfoAlbum = metadata.album;
                this.owner.trackInfoYear = metadata.year;
            } else {
                this.owner.trackInfoArtist = "";
                this.owner.trackInfoAlbum = "";
                this.owner.trackInfoYear = "";
            }

            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            this.owner.trackInfoScrollY = 0;
            this.owner.showingTrackInfo = true;
            this.owner.pendingItem = null;

            // Shown only after every trackInfo field is set.
            this.owner.showDialog(TRACK_INFO_DIALOG_ID);

            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Shows the info dialog with the item's own title and description and empty metadata, after
     * dismissing the progress dialog and clearing the fetch state; as a Runnable it can be posted
     * to the handler.
     */
    static final class Radio114397_ErrorTrackInfoTask implements Runnable {
        final Radio114397 owner;
        final AudioItem item;

        Radio114397_ErrorTrackInfoTask(Radio114397 radio, AudioItem item) {
            this.owner = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(PROGRESS_DIALOG_ID);

            this.owner.pendingTask = null;

            this.owner.pendingItem = null;

            this.owner.trackInfoTitle = this.item.title;
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            this.owner.trackInfoScrollY = 0;
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(TRACK_INFO_DIALOG_ID);

            Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Dismisses the progress dialog and shows a toast saying the track info could not be fetched;
     * the pending fields are left as they are.
     */
    static final class Radio114397_UnableToGetInfoTask implements Runnable {
        final Radio114397 owner;

        Radio114397_UnableToGetInfoTask(Radio114397 radio) {
            this.owner = radio;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(PROGRESS_DIALOG_ID);

            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
