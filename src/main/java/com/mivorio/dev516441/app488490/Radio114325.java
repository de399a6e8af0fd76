/*
 * Drives the radio station list: it gets a playlist either built straight from resource arrays or
 * through Radio114325_PlaylistManager, shows it in a RecyclerView, and controls a bound
 * AudioService by sending it start-service intents. onStart binds the audio and cache services and
 * registers three local broadcast receivers, and onStop releases them, so the service fields are
 * only live in between. Manager broadcasts swap in a new playlist and reconcile it with the one
 * the service plays. Player broadcasts update the title, elapsed time, play/pause buttons and,
 * through CacheSyncTask, each row's cache state, while row context menus reach ringtone setting,
 * sharing, a track-info dialog and cache downloads.
 */
package com.mivorio.dev516441.app488490;

import android.Manifest;
import android.app.Activity;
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

/**
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener; refreshList passes this activity to PlaylistAdapter in all three roles,
 * so the adapter reports taps and long presses straight back here.
 */
public class Radio114325 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter
    .ContextMenuListener {

    /**
     * Launch-intent extra holding a row index to play once playlist and service are both
     * available; onCreate reads it only when there is no saved state, so recreating the screen
     * after rotation does not start playback again.
     */
    private static final String AUTOPLAY_TRACK_NUMBER_EXTRA = "AutoPlayTrack";
    /**
     * Broadcast actions sent by Radio114325_PlaylistManager; onStart registers all five on the
     * local broadcast manager, and PlaylistManagerReceiver dispatches on them to replace the
     * playlist, expand it again or end the refresh spinner.
     */
    private static final String PLAYLIST_LOADED_ACTION =
            "com.mivorio.dev516441.app488490.Radio114325.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION =
            "com.mivorio.dev516441.app488490.Radio114325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION =
            "com.mivorio.dev516441.app488490.Radio114325.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION =
            "com.mivorio.dev516441.app488490.Radio114325.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_ACTION =
            "com.mivorio.dev516441.app488490.Radio114325.PlaylistManager.broadcast.ERROR";
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request once that permission has been granted.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate;
     * the track-info keys let the info dialog's text and scroll offset be rebuilt after
     * recreation, and the flag keys restore the menu's refresh state.
     */
    private static final String LAST_BAD_7_HTML_BUNDLE_EXTRA = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_BUNDLE_EXTRA = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_BUNDLE_EXTRA = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_BUNDLE_EXTRA = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_BUNDLE_EXTRA = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_BUNDLE_EXTRA = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_BUNDLE_EXTRA = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_BUNDLE_EXTRA = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_BUNDLE_EXTRA = "TrackInfoScrollY";
    private static final String STATUS_TEXT_BUNDLE_EXTRA = "StatusText";
    private static final String SHOWING_TRACK_INFO_BUNDLE_EXTRA = "ShowingTrackInfo";
    private static final String PROGRESS_ACTIVE_BUNDLE_EXTRA = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_BUNDLE_EXTRA = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_BUNDLE_EXTRA = "PlaylistIsExpandable";
    /**
     * Ids of the managed dialogs built in onCreateDialog and filled or started in onPrepareDialog;
     * they are passed to showDialog and removeDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    private static final String RADIO_ACTIVITY_TYPE_FOR_ANALYTICS = "Radio";
    /**
     * Kinds of sound a row can be set as; each value also serves as the runtime-permission request
     * code, so onRequestPermissionsResult can tell which RingtoneManager type to apply when the
     * answer arrives.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_REQUEST = 2;
    private static final int ALARM_SOUND_REQUEST = 3;
    /**
     * Period, in milliseconds, at which progressRunnable and syncPlaybackUi schedule the next
     * elapsed-time refresh while audio plays.
     */
    private static final int UI_UPDATE_INTERVAL_MS = 1000;
    private static boolean enabled = true;
    /**
     * Static, so it is shared by every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Resource id used for the app name in share text; onCreate fills it from
     * AppUtils.getAppNameResId while it is still -1.
     */
    int stationId = -1;
    /**
     * Local receivers, each created and registered in onStart and unregistered and set back to
     * null in onStop; the null checks in onStart keep registration to once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set from bindService's return value in onStart and again when the connection arrives; onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;

    /**
     * Bound cache service; context-menu download, delete and progress actions call it directly
     * when it is set and otherwise fall back to start-service intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * Content of the track-info dialog: showTrackInfo fills these, onPrepareDialog puts them into
     * the dialog's views, and the bundle keeps them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose info is being fetched: set from the context menu, turned into a background task in
     * onPrepareDialog, and cleared when the result is shown, the spinner is cancelled or the
     * activity is destroyed. It is saved to the bundle as a Parcelable.
     */
    AudioItem pendingTrackItem;
    /**
     * Background fetch in flight, kept so a cancel of the progress dialog or onDestroy can stop
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream address compared in isNewTrackInfoHtml; when a live row's uri equals it, no stream
     * query is made and empty info is shown instead. Declared volatile so a write from another
     * thread is seen by the main thread.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * True while the track-info dialog is open; both dialog buttons set it false, and a restored
     * true value makes onCreate pass a zero max age to the playlist load.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown on screen; replaced by manager broadcasts and, when the service already
     * holds the same playlist, by the service's own instance so both share one current index.
     */
    private Playlist playlist;
    /**
     * Cached view lookups; null means look up again on next use, and onStop clears trackTitleView
     * and seekBar so the next sync rewrites them.
     */
    private TextView timeCurrentView;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing so it can be saved,
     * restored and compared with the no-track string.
     */
    private String statusText;
    /**
     * Pending ringtone request carried across the permission dialogs: the code holds a kind such
     * as RINGTONE_REQUEST and the type holds the row index; -1 in both means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so successive messages update the same toast instead of
     * creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Bound player service; set on connection and cleared only in onDestroy, so every use checks
     * it for null first.
     */
    private AudioService audioService;

    /**
     * serviceBinding marks a bind already requested so onStart and playTrack don't bind twice;
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private SeekBar seekBar;
    private View trackInfoView;
    private LocalBroadcastManager localBroadcastManager;
    private TextView trackTitleView;

    /**
     * Latest cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Whether the resource arrays describe a playlist that must be expanded; it chooses manager
     * loading over a direct build, makes onStop save the playlist and makes onRestart refresh ads.
     */
    private boolean playlistExpandable;
    /**
     * Play the first row once playlist and service both exist; true only on a fresh launch not
     * coming from a notification, and cleared after its first attempt.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * progressActive remembers a refresh spinner requested before the menu existed;
     * needRefreshAction decides whether the refresh item stays in the menu. Both survive
     * recreation through the bundle.
     */
    private boolean progressActive;
    private boolean needRefreshAction;

    private MenuItem refreshMenuItem;

    /**
     * Row to play when the service connects or the list refreshes; -1 means none, and it is reset
     * after one attempt whether or not playback started.
     */
    private int autoPlayTrack = -1;

    /**
     * Created with the activity so its runnables run on the main thread; background fetch
     * callbacks post through it to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service every UI_UPDATE_INTERVAL_MS and shows its position on the seek bar, when
     * there is one, and in the time text. It reposts itself only while the service reports
     * playing, so a pause or stop ends the loop until syncPlaybackUi posts it again. A position of
     * -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, UI_UPDATE_INTERVAL_MS);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, UI_UPDATE_INTERVAL_MS);
                    }
                }
            }
        }
    };

    /**
     * Tint for the control icons and texts; applyThemeColors overwrites normalColor from the
     * toolbar theme when that resolves, and activeColor then becomes the theme accent.
     */
    private int normalColor = -536870913;
    private int activeColor = -536870913;
    private int toolbarColor;

    /**
     * Gate both the context-menu entries added in onCreateItemContextMenu and their handling in
     * onContextItemSelected; a disabled kind does nothing even if its group id arrives.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    /**
     * shareEnabled gates the row share entry; showShareAction decides in onCreateOptionsMenu
     * whether share becomes an always-shown action or is removed from the menu.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Blink phase for the paused time view: the next tick shows the view when true and hides it
     * when false.
     */
    private boolean titleVisible = false;

    private int displayRotation = -1;

    /**
     * Handles the player binding: takes the service, syncs the controls, resumes blinking if this
     * playlist is paused, merges this playlist with the service's, then performs any pending
     * autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The service object is read out of the binder's serviceRef holder; the cast assumes
            // the binder was returned by AudioService.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();

            serviceBound = true;

            syncPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            // If the service has nothing loaded it receives this playlist; if it already holds the
            // same playlist, the activity and adapter adopt the service's instance so the current
            // index and state are shared rather than copied. A different playlist in the service
            // is left untouched here.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Example: service stopped gives true; service paused on another playlist gives
                // true; paused on this playlist or playing anything gives false, so an ongoing or
                // paused session is not restarted from the top.
                boolean shouldPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit row from the launch intent wins over row 0; both autoplay fields are
                // cleared even when nothing played, so autoplay is tried only once per launch.
                if (autoPlayTrack >= 0) {
                    if (shouldPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (shouldPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }

            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache binding: once connected, the service is pointed at its fixed cache file names for this
     * screen.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio114325_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    private TrackInfoLoader trackInfoLoader;

    // Toggles the elapsed time view on and off while playback is paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Visibility follows the current phase and the flag then flips, so successive
                // ticks alternate shown and hidden; callers that stop blinking set the view
                // visible again because a stop can land on the hidden phase.
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * True only when the bound service holds the same playlist as this screen; broadcast handling
     * and the play/pause controls depend on it so another screen's playback is not mirrored here.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause ends up visible: pause only when showProgress is true and the
     * service plays this playlist. Buttons are looked up lazily because the controls come from a
     * ViewStub inflated in onCreate.
     */
    private void updatePlayPauseButtons(boolean showProgress) {
        boolean showPauseButton =
                showProgress && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pulls the current title, position and playing state from the service into the controls; does
     * nothing unless the service plays this playlist, so a foreign session never overwrites this
     * screen.
     */
    private void syncPlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {
            // The title is only set when the cached view is null, which is the case after onStop
            // or playTrack cleared it.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int pos = audioService.getPosition();
            setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

            if (audioService.isPlaying() && timeCurrentView != null) {
                // Removing before posting keeps at most one queued copy of progressRunnable on
                // this view, however often this method runs.
                timeCurrentView.removeCallbacks(progressRunnable);
                timeCurrentView.postDelayed(progressRunnable, UI_UPDATE_INTERVAL_MS);
            }
        }
        else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void setTrackTitle(String text) {
        // statusText is updated before the view lookup so it is saved in the bundle even when the
        // layout has no title view.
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
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Ignores null or empty text; otherwise creates the shared toast once and shows the new text
     * on it.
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
     * Moves this playlist to row i, then gives the playlist to the service and sends a play intent
     * carrying the row index. It returns before contacting the service when the adapter has no
     * item at i, although the index has already moved. trackTitleView is cleared so the next
     * syncPlaybackUi rewrites the title; when not bound yet it binds and onServiceConnected does
     * that sync.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(i) : null;

        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", i);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; the rest play at once.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio114325");
    }

    /**
     * After the write-settings screen returns, a granted permission resumes the stored request at
     * the storage-permission step; a refusal drops the pending request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestType != -1) {
                        requestRingtonePermission(permissionRequestCode, permissionRequestType);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114325_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return RADIO_ACTIVITY_TYPE_FOR_ANALYTICS;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the fixed key material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control button dispatch. Play resumes at the playlist's current row, or row 0 without a
     * playlist; pause and stop only send intents. Previous and next go through the service when it
     * plays this playlist; otherwise only the local index moves and the list is redrawn so the
     * highlighted row follows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio114325");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapterForPlaylist = recyclerView.getAdapter();
                        if (adapterForPlaylist != null) {
                            adapterForPlaylist.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapterForPlaylist = recyclerView.getAdapter();
                        if (adapterForPlaylist != null) {
                            adapterForPlaylist.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
            // Toggles between SEQUENTIAL and SHUFFLE from the effective mode, and the toast names
            // the new state.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles the stored repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // with OFF assumed when nothing is stored yet.
                switch (Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"))) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string
                                .repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string
                                .repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Sets up controls and the list, restores saved state, reads the launch intent, then picks how
     * to obtain the playlist: wait for a load already running, ask the manager to load the saved
     * file, or build it directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio114325_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflates the radio controls into the stub; NO_ID (-1) as inflated id keeps the id
            // given to the layout's root view.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // The list must exist in this layout, since later methods such as playTrack call into
        // recyclerView without null checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppUtils.getAppNameResId(this);
        }

        boolean savedLoaded = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean(SHOWING_TRACK_INFO_BUNDLE_EXTRA);
            lastBadTrackInfoHtml =
                    savedInstanceState.getString(LAST_BAD_7_HTML_BUNDLE_EXTRA);
            pendingTrackItem =
                    (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_BUNDLE_EXTRA);
            // True when the restored screen had the track-info dialog open or a fetch pending; it
            // makes the load below pass a zero max age.
            savedLoaded = showingTrackInfo || pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_BUNDLE_EXTRA);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_BUNDLE_EXTRA);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_BUNDLE_EXTRA);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_BUNDLE_EXTRA);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_BUNDLE_EXTRA);
            trackInfoDescription =
                    savedInstanceState.getString(TRACK_INFO_DESCRIPTION_BUNDLE_EXTRA);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_BUNDLE_EXTRA, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_BUNDLE_EXTRA);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean(PROGRESS_ACTIVE_BUNDLE_EXTRA);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_BUNDLE_EXTRA);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_EXTRA);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        // Launch extras only count on first creation; after recreation the autoplay row stays -1
        // and autoPlayOnStart becomes false.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_NUMBER_EXTRA, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch from the launcher gives true; opening from the notification, or
        // any recreation, gives false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // A load already running is not restarted, since its broadcast will deliver the playlist.
        // playlistExpandable is recomputed only on first creation, because after recreation it
        // came from the bundle.
        if (Radio114325_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio114325_track_types,
                        R.array.Radio114325_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio114325_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio114325_track_types,
                    R.array.Radio114325_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; the manager receives this value as the allowed age of
                // the saved playlist file.
                long maxAge = !showingTrackInfo && !savedLoaded ? 86400000L : 0L;
                Intent loadIntent =
                        new Intent("com.mivorio.dev516441.app488490.Radio114325.PlaylistManager.action.LOAD", null, this,
                                Radio114325_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME",
                        "Radio114325_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            }
            else {
                // Non-expandable playlists are built directly from the resource arrays and shown
                // at once; refreshList then skips autoplay when the service is not yet bound,
                // leaving it to onServiceConnected.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio114325/radio_playlist_9";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Radio114325_track_files, R.array.Radio114325_track_titles,
                        R.array.Radio114325_track_descriptions,
                        R.array.Radio114325_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }

        // Volume keys to control music stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to resolve the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Resolves the control tint, from the theme when -1 and otherwise the given value, and the
     * accent, then tints the play, pause and stop icons and colours the title and time text. If
     * the theme attribute does not resolve, the previous normalColor stays.
     */
    private void applyThemeColors(int normalColor) {
        if (normalColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.normalColor =
                        ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            this.normalColor = normalColor;
        }

        activeColor = this.normalColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            activeColor =
                    ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId),
                            this.normalColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView mTextView = (TextView)findViewById(R.id.track_title);
        if (mTextView != null) {
            mTextView.setTextColor(this.normalColor);
        }
        mTextView = (TextView)findViewById(R.id.time_current);
        if (mTextView != null) {
            mTextView.setTextColor(this.normalColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before Android M there is no write-settings permission, so it counts as granted there.
     */
    private boolean canWriteSettings() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Saves the pending kind and row, then asks the user to open the system write-settings page
     * for this package; the result comes back in onActivityResult under WRITE_SETTINGS_REQUEST.
     * Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType,
            final int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionRequestType = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                    }
                }
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                });
    }

    /**
     * Second step for setting a sound: without storage permission it asks for it, showing a
     * rationale dialog first when the platform says one is due, with the sound kind as request
     * code; with permission already held it sets the sound at once and clears the pending request.
     */
    private void requestRingtonePermission(final int ringtoneType, final int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionRequestType = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest
                .permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Radio114325.this,
                                                new String[]{Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                    }
                                }
                            }
                        };

                showPermissionDialog(getString(R.string
                                .file_save_permission_request),
                        listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission
                                .WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else {
            switch (ringtoneType) {
                case RINGTONE_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * requestCode is the sound kind, and the row comes from permissionRequestType stored before
     * asking. An empty grantResults array, as when a request is interrupted, counts as denied. The
     * pending fields are reset whatever the outcome, including for request codes handled by the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        boolean granted;
        switch (requestCode) {
            case RINGTONE_REQUEST:
                granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_REQUEST:
                granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_REQUEST:
                granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing with
     * back or by touching outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Builds the two managed dialogs once per activity; their contents and the fetch are set each
     * time in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        LayoutInflater inflater;

        switch (id) {
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and removes the dialog, so onCreateDialog
                // builds a fresh one the next time it is needed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return dialog;
            case TRACK_INFO_DIALOG:
                inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * The menu item's id carries the row position and its group the action, as set in
     * onCreateItemContextMenu; an id of -1 goes to the superclass untouched.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        PendingIntent successIntent;
        String trackTitle;
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a sound; without write-settings permission the request goes
            // through the settings screen first, otherwise straight to the storage-permission
            // step.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(RINGTONE_REQUEST, position);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST, position);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(NOTIFICATION_SOUND_REQUEST, position);
                    }
                    else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST, position);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ALARM_SOUND_REQUEST, position);
                    }
                    else {
                        requestWriteSettingsPermission(ALARM_SOUND_REQUEST, position);
                    }
                }
                break;
            // Shares a description of the row as plain text, falling back to the app name when
            // that description is empty; missing playlist or item show an error toast instead.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = getListeningText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getAppName(
                                                this, stationId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast
                                            .LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Stores the row and opens the spinner; onPrepareDialog starts the fetch, so the work
            // begins only once the dialog is about to show.
            case 6:
                AudioItem pendingItem;
                if (playlist != null) {
                    pendingItem = playlist.getItem(position);
                    if (pendingItem != null) {
                        pendingTrackItem = pendingItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            // Download then play: builds a play intent for this row, wraps it in a PendingIntent
            // and hands it to the cache service, which receives it as the intent to fire after
            // downloading. Live streams and non-downloadable items are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from RequestCodes.next keep this PendingIntent and
                        // the playlist-load one apart from earlier ones, because PendingIntents
                        // with equal intents and equal codes are reused rather than created anew.
                        int successRequestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        trackTitle = audioItem.title;
                        Intent intent =
                                new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this,
                                        AudioService.class);
                        intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The playlist id, the manager's action prefix and a PendingIntent for
                        // loading the saved playlist travel with the play intent, so the service
                        // side can reload this playlist.
                        intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio114325_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent =
                                Radio114325_PlaylistManager.createLoadIntent(this, "Radio114325_playlist.json");
                        intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));

                        successIntent = PendingIntent.getService(this,
                                successRequestCode, intent, 0);

                        if (successIntent == null) {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }

                        // Bound: call the cache directly; unbound: start it with a download intent
                        // carrying the uri, autoplay on and the play intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true,
                                    successIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT",
                                    successIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio114325");
                    }
                }
                break;
            // Download only, with autoplay off; the same live-stream and downloadable checks
            // apply.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups simply play the row, like a tap on it.
            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio114325");
                break;
            // Pause and stop only act on the row that is current in the playlist the service is
            // playing; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets the row's stored playback progress to 0, stopping playback first when the row
            // is the one playing. changed records whether anything was done, so the list is
            // redrawn only then.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        changed = true;

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file directly when bound, otherwise through a delete intent
            // to the cache service.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and stops blinking before the window goes away; the service reference
     * is dropped so later callbacks see null.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        if (blinkHandler != null) {
            blinkHandler.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    /**
     * Menu actions; handled true returns here, while the shuffle items and a repeat item chosen
     * without a playlist also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // The scroll row is saved before reloading so refreshList can scroll back to it
                // after the expanded playlist arrives.
                saveScrollPosition();
                loadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio114325");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            // Share text: the playing track's now-playing text, unless it is the no-track string,
            // plus its address for remote items; otherwise the playlist's current row; otherwise
            // the app name.
            case R.id.share:
                handled = true;
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0
                            && !currentTrack.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTrack);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = getListeningText(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
        }
        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state and current row, in this activity's private preferences;
     * restoreScrollPosition reads listIndex back. commit writes synchronously.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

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

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause keeps the list position whenever the screen leaves the foreground.
        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * For the info dialog it fills each section from the trackInfo fields; for the spinner it
     * starts the fetch that matches the pending row.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each optional section, artist, album, year, stream status and description, has a
        // heading, a rule and a text; all three are shown only when its text is non-empty and
        // hidden otherwise. The title always shows, with a placeholder when empty.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView mTextView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (mTextView != null) {
                    mTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View prependSeparator =
                        trackInfoView.findViewById(R.id.artist_heading);
                View separatorLine =
                        trackInfoView.findViewById(R.id.artist_line);
                mTextView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (prependSeparator != null) {
                        prependSeparator.setVisibility(View.VISIBLE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.VISIBLE);
                    }
                    if (mTextView != null) {
                        mTextView.setText(trackInfoArtist);
                        mTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (prependSeparator != null) {
                        prependSeparator.setVisibility(View.GONE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.GONE);
                    }
                    if (mTextView != null) {
                        mTextView.setVisibility(View.GONE);
                    }
                }

                prependSeparator =
                        trackInfoView.findViewById(R.id.album_heading);
                separatorLine = trackInfoView.findViewById(R.id.album_line);
                mTextView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (prependSeparator != null) {
                        prependSeparator.setVisibility(View.VISIBLE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.VISIBLE);
                    }
                    if (mTextView != null) {
                        mTextView.setText(trackInfoAlbum);
                        mTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (prependSeparator != null) {
                        prependSeparator.setVisibility(View.GONE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.GONE);
                    }
                    if (mTextView != null) {
                        mTextView.setVisibility(View.GONE);
                    }
                }

                prependSeparator =
                        trackInfoView.findViewById(R.id.year_heading);
                separatorLine = trackInfoView.findViewById(R.id.year_line);
                mTextView =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (prependSeparator != null) {
                        prependSeparator.setVisibility(View.VISIBLE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.VISIBLE);
                    }
                    if (mTextView != null) {
                        mTextView.setText(trackInfoYear);
                        mTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (prependSeparator != null) {
                        prependSeparator.setVisibility(View.GONE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.GONE);
                    }
                    if (mTextView != null) {
                        mTextView.setVisibility(View.GONE);
                    }
                }

                prependSeparator =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorLine = trackInfoView.findViewById(R.id.shoutcast_line);
                mTextView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (prependSeparator != null) {
                        prependSeparator.setVisibility(View.VISIBLE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.VISIBLE);
                    }
                    if (mTextView != null) {
                        mTextView.setText(trackInfoShoutcast);
                        mTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (prependSeparator != null) {
                        prependSeparator.setVisibility(View.GONE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.GONE);
                    }
                    if (mTextView != null) {
                        mTextView.setVisibility(View.GONE);
                    }
                }

                prependSeparator =
                        trackInfoView.findViewById(R.id.description_heading);
                separatorLine = trackInfoView.findViewById(R.id.description_line);
                mTextView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (prependSeparator != null) {
                        prependSeparator.setVisibility(View.VISIBLE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.VISIBLE);
                    }
                    if (mTextView != null) {
                        mTextView.setText(trackInfoDescription);
                        mTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog's layout, restoring
                            // the offset saved before recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (prependSeparator != null) {
                        prependSeparator.setVisibility(View.GONE);
                    }
                    if (separatorLine != null) {
                        separatorLine.setVisibility(View.GONE);
                    }
                    if (mTextView != null) {
                        mTextView.setVisibility(View.GONE);
                    }
                }
            }

            return;
        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // Live streams are queried with StreamInfoTask unless the address is the one
            // remembered as bad; other rows get a metadata task, AssetInfoTask for bundled assets
            // and UrlInfoTask otherwise. Each callback gets this activity and the row, and the
            // task is stored so it can be cancelled.
            if (pendingTrackItem != null) {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackInfoHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        StreamInfoTask.Callback callback = new Radio114325_TrackInfoLoadListener(this, audioItem);

                        StreamInfoTask shoutcastInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                }
                else {
                    pendingTrackItem = audioItem;
                    MetadataCallback callback = new Radio114325_MediaMetadataCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filename = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when one is set: folder radio
                            // and uri a.mp3 open radio/a.mp3.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filename = assetFolder + "/" + filename;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (final IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // spinner removal and error toast are posted to the main thread.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Activity activity = Radio114325.this;
                                        activity.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        String message = activity.getString(
                                                R.string.cannot_find_track_info, audioItem.uri);
                                        Toast.makeText(activity, message, Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        UrlInfoTask htmlInfoTask = new UrlInfoTask(callback);
                        trackInfoTask = htmlInfoTask;
                        htmlInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                // Without a pending row the spinner is removed and a generic error shown, and the
                // failure is logged to analytics.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = Radio114325.this;
                            activity.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            Toast.makeText(activity, R.string.cannot_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }

                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * False for null and for the address last recorded as bad; true otherwise.
     */
    private boolean isNewTrackInfoHtml(String trackInfoHtml) {
        return trackInfoHtml != null && !trackInfoHtml.equals(lastBadTrackInfoHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * maps it to exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Called when a fetch finishes: clears the fetch state at once, then on the main thread
     * removes the spinner, builds the dialog text and opens the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = Radio114325.this;
                    activity.removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    String title;
                    String shoutcast;
                    // Null results and the StreamInfo.empty() value show only the item title and
                    // leave the stream details empty.
                    if (trackInfo != null && trackInfo != StreamInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // Example: item title Jazz FM and song Blue give Jazz FM, a blank line,
                        // then Blue; an empty song title leaves just Jazz FM.
                        title = trackInfo.getSongTitle();
                        title = title.length() > 0 ?
                                audioItem.title + lineSep + lineSep + title :
                                audioItem.title;

                        // A non-zero status is reported as online, and 0 as offline.
                        shoutcast = getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners,
                                trackInfo.uniqueListeners);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    }
                    else {
                        title = audioItem.title;
                        shoutcast = "";
                    }

                    // Artist, album and year stay empty here, so onPrepareDialog hides those
                    // sections; the scroll offset starts at the top.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfoHtml(audioItem.uri)
                            ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Ads are refreshed on restart only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog and fetch state, the menu progress flags and the title. The scroll
     * offset is read from the live dialog only while it is shown; otherwise the key is absent and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_BUNDLE_EXTRA, pendingTrackItem);
        }

        outState.putString(LAST_BAD_7_HTML_BUNDLE_EXTRA, lastBadTrackInfoHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_BUNDLE_EXTRA, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_BUNDLE_EXTRA, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_BUNDLE_EXTRA, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_BUNDLE_EXTRA, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_BUNDLE_EXTRA, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_BUNDLE_EXTRA, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_BUNDLE_EXTRA, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_BUNDLE_EXTRA, trackInfoDescription);
        outState.putBoolean(PROGRESS_ACTIVE_BUNDLE_EXTRA, progressActive);
        outState.putBoolean(NEED_REFRESH_ACTION_BUNDLE_EXTRA, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_EXTRA, playlistExpandable);
        outState.putString(STATUS_TEXT_BUNDLE_EXTRA, statusText);
    }

    /**
     * Binds the player unless a bind is done or under way, binds the cache, registers the three
     * local receivers once, then syncs the controls with whatever service reference exists.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamingMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent =
                    new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection,
                    BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a bind that failed is tried again on the
            // next start.
            cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
            filter.addAction(PLAYLIST_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the expandable playlist unless the manager is already saving one.
        if (playlistExpandable && !Radio114325_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(audioCacheServiceConnection);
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

        // progressRunnable may sit on either view's queue, so both are cleared.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // Dropping cached views makes the next syncPlaybackUi and setTrackTitle look them up again
        // and rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed and its pending flag cleared when the screen stops.
        hideRefreshProgress();
    }

    /**
     * True when no TelephonyManager is available or it reports a phone type; false only for
     * PHONE_TYPE_NONE. The ringtone entry is hidden and setRingtone refuses ringtones when it is
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the row menu with the position as item id and the action as group id, which
     * onContextItemSelected decodes. Invalid rows get no menu at all; a missing item gets the
     * generic title and no track-info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is shown as an always-visible action with its icon, or removed from the menu
        // entirely.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set, and a spinner requested
        // before the menu existed is shown now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Expands the refresh item's action view when the item exists; the flag is cleared because the
     * request has been carried out.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
        else {
            // Remembered until the refresh menu item exists
            progressActive = true;
        }
    }

    /**
     * Collapses the action view if present and clears the pending flag in every case, so a later
     * menu build shows no spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressActive = false;
    }

    /**
     * Called with swatch colours; a toolbarColor of -1 leaves the controls' background alone, and
     * the normal colour is forwarded so -1 again means resolve it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int normalColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout mView = (LinearLayout)findViewById(R.id.music_controls);
            if (mView != null) {
                mView.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(normalColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on first call and swaps the playlist into it afterwards, restores the
     * saved scroll row, then performs pending autoplay when both playlist and service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_radio114325));
        }
        else {
            PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        boolean shouldPlay = false;
        if (autoPlayTrack >= 0) {
            shouldPlay =
                    playlist.isSamePlaylist(audioService.getPlaylist());
            // && binds before ||, so this means stopped, or paused on another playlist; example:
            // paused on this playlist gives false and nothing restarts.
            shouldPlay = audioService.isStopped() || audioService.isPaused() && !shouldPlay;

            if (shouldPlay) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
            autoPlayOnStart = false;
        }
        else if (autoPlayOnStart) {
            shouldPlay =
                    playlist.isSamePlaylist(audioService.getPlaylist());
            shouldPlay = audioService.isStopped() || audioService.isPaused() && !shouldPlay;

            if (shouldPlay) {
                playTrack(0);
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The mode chosen from the menu (setShuffleMode) comes first.
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // Without a stored mode, this playlist's mode is used, then the service's, then
        // SEQUENTIAL.
        Playlist.ShuffleMode result = (storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null);

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Applies the mode to this playlist and to the service's, stores it for getShuffleMode, and
     * shows the message only when one is given; menu items pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets repeat on the service and this playlist and stores it as REPEAT_MODE, which the repeat
     * button and the manager receiver read back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Preferences file for shuffle and repeat, separate from the activity's getPreferences file
     * that holds scroll state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
     * The template built here is handed over through the manager's static current playlist before
     * the intent starts, and the spinner runs until an expanded or expanding-error broadcast.
     */
    private void loadPlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev516441.app488490.Radio114325.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(),
                        Radio114325_PlaylistManager.class);

        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
        b.path = "Radio114325/radio_playlist_9";
        b.source = Playlist.PlaylistSource.AUTOMATIC;
        b.shuffleMode = getShuffleMode();
        b.repeatMode = Playlist.RepeatMode.OFF;
        b.ownerClassName = getClass().getName();

        Radio114325_PlaylistManager.setCurrentPlaylist(b.build());

        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array
                .Radio114325_track_files);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array
                .Radio114325_track_titles);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio114325_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array
                .Radio114325_track_types);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114325_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Hands this playlist to the manager through its static slot and asks it to save under the
     * fixed file name; the slot has to be filled before startService so the manager finds it.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev516441.app488490.Radio114325.PlaylistManager.action.SAVE", null, this,
                        Radio114325_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114325_playlist.json");

        Radio114325_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Reconciles a new playlist with the service's before handing it over. If the service's
     * playlist does not match this screen's playlist field but is the same playlist as the new
     * one, the new one takes the service's current row; a service holding a different playlist is
     * left untouched. Otherwise the playback state is copied and the service gets the new
     * playlist.
     */
    private void setPlaylistFromService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!currentServicePlaylist.matches(this.playlist)) {
                    if (currentServicePlaylist.isSamePlaylist(playlist)) {
                        // The service's index is kept unless it is -1 or points at another item
                        // than the service's current one; then that item is searched by item, then
                        // by uri. Example: current item at row 5 of the new playlist makes row 5
                        // current; not found leaves i at -1 and the index unchanged.
                        int i = currentServicePlaylist.getCurrentIndex();
                        if (i == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(i),
                                audioService.getCurrentItem())) {
                            AudioItem current = audioService.getCurrentItem();
                            if (current != null) {
                                i = playlist.indexOf(current);
                                if (i == -1) {
                                    i = playlist.indexOfUri(current.uri);
                                }
                            }
                            else {
                                i = -1;
                            }
                        }
                        if (playlist.isValidIndex(i)) {
                            playlist.setCurrentIndex(i);
                        }
                    }
                    else {
                        return;
                    }
                }
                playlist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid row, not a live stream and, for
     * ringtones, telephony, each failure with its own toast; then starts SetRingtoneService with
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int trackNumber, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem =
                    playlist.isValidIndex(trackNumber) ? playlist.getItem(trackNumber) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)), Toast
                                    .LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent =
                        new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                        .LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types; anything else throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Yields radio_event.
     */
    private static String getEventName() {
        return RADIO_ACTIVITY_TYPE_FOR_ANALYTICS.toLowerCase() + "_event";
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text. A titled row gets album, year and artist appended in that order in
     * parentheses, for example Song (A, 1999, B) or Song (B); a remote row then gets a space and
     * its uri. Without a title the uri alone is used, and with neither the listening_to text gets
     * an empty track.
     */
    private String getListeningText(AudioItem audioItem) {
        String track = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String year = audioItem.year;
                String artist = audioItem.artist;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;

                if (hasAlbum || hasYear || hasArtist) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                    }
                    else {
                        title = title + artist;
                    }
                    title = title + ")";
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title = title + audioItem.uri;
                }
                track = title;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                track = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, track);
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces this one, gets the
     * stored repeat and shuffle modes and is reconciled with the service; a missing saved playlist
     * triggers expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old playlist; it is true as well when the service holds none.
                boolean playlistWasRunning =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Radio114325_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    refreshList();
                    // A loaded playlist is saved again at once; the expanded case skips this
                    // because loadPlaylist already asked the manager to save after expanding.
                    savePlaylist();

                    // The service is given the new instance when it was playing the old one, so
                    // both keep sharing a single playlist object.
                    if (playlistWasRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            }
            else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // No saved playlist exists: rebuild it from resources, which also shows the
                // refresh spinner.
                loadPlaylist();
            }
            else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                boolean playlistWasRunning =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Radio114325_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    refreshList();

                    if (playlistWasRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner ends whether or not a playlist came back.
                hideRefreshProgress();
            }
            else if (PLAYLIST_SAVED_ACTION.equals(action)) {
            }
            else if (PLAYLIST_ERROR_ACTION.equals(action)) {
                // Only an expanding error changes the UI, by ending the spinner; other statuses
                // are ignored.
                String statusCode =
                        intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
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

    /**
     * Receives SetRingtoneService's success and error broadcasts between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background reconciliation of each row's cache record with files on disk and with the player.
     * radio must be set before execute; the result is a Boolean telling onPostExecute whether to
     * redraw the list. Loops stop early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio114325 radio;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Nothing is checked without a playlist or a bound cache service, and changed stays
            // false.
            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    boolean playlistInSync =
                            radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service plays another playlist an empty item is the comparison
                    // target, and the playing-item updates below are skipped anyway because
                    // playlistInSync is false.
                    AudioItem playingAudioItem =
                            playlistInSync ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = radio.playlist.size();
                    for (int position = 0; position < count && !isCancelled(); ++position) {
                        AudioItem audioItem = radio.playlist.getItem(position);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean playingCacheItem = audioItem.isSameAs(playingAudioItem);

                        if (radio.audioCacheService.isItemKnown(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                            // A flagged record keeps its flag only if caching is on and the file
                            // exists; an unflagged DOWNLOADED record is flagged when its file
                            // exists and reset to NONE when not.
                            if (cacheItem.cached) {
                                boolean fileExists =
                                        cacheEnabled && radio.isCachedFilePresent(cacheItem.fileName);
                                if (!fileExists) {
                                    radio.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists =
                                        cacheEnabled && radio.isCachedFilePresent(cacheItem.fileName);
                                if (fileExists) {
                                    radio.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading when auto-download is on; a PLAYING
                            // or STREAMING mark on anything but the playing item becomes STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    radio.audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState ==
                                    CacheItem.CacheState.STREAMING) {
                                if (!playlistInSync || !playingCacheItem) {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The playing item's record mirrors the player: STREAMING or PLAYING while
                        // it plays, PAUSED while paused.
                        if (playlistInSync && playingCacheItem) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the player only the file checks run; rows whose records already
                    // match the disk are skipped without setting changed.
                    int count = radio.playlist.size();
                    for (int position = 0; position < count && !isCancelled(); ++position) {
                        AudioItem audioItem = radio.playlist.getItem(position);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        if (radio.audioCacheService.isItemKnown(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (cacheEnabled && radio.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                radio.audioCacheService.setItemFlag(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && radio.isCachedFilePresent(cacheItem.fileName)) {
                                    radio.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;

            // A cancelled task does not redraw; otherwise the list is redrawn only when some
            // record was changed.
            if (!isCancelled() && changed) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapterForPlaylist =
                            radio.recyclerView.getAdapter();
                    if (adapterForPlaylist != null) {
                        adapterForPlaylist.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Mirrors player broadcasts in the controls, ignoring all of them unless the service plays
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(status)) {
                    // Preparing: new title, pause button shown, blinking stopped with the time
                    // made visible again, position reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && timeCurrentView != null) {
                            blinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing: syncPlaybackUi restarts the once-a-second position polling and
                    // refreshes the buttons.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && timeCurrentView != null) {
                            blinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: play button back and the time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    // Stopped: position reset and blinking ended; the title is blanked unless it
                    // already shows the no-track string.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkHandler != null && timeCurrentView != null) {
                            blinkHandler.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track
                        ))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // The rows' cache states follow the player.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.radio = Radio114325.this;
                cacheSyncTask.execute();

                // The adapter is redrawn now as well, and again by the task if it changes any
                // record.
                RecyclerView.Adapter adapterForPlaylist = recyclerView.getAdapter();
                if (adapterForPlaylist != null) {
                    adapterForPlaylist.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; the seek bar is updated when the layout has
                // one, the time text always.
                if (seekBar == null) {
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no-track string; text arriving while stopped blanks the
                // title unless it already shows that string.
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R
                        .string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
