/*
 * Drives a radio screen made of a RecyclerView of playlist rows, a play/pause/stop bar and per-row
 * context actions, all steered through a bound AudioService and AudioCacheService. onCreate
 * inflates the controls and then gets the list in one of two ways: it builds it from array
 * resources at once, or it asks Radio114316_PlaylistManager to load a JSON copy, whose answer
 * comes back as a local broadcast to PlaylistManagerReceiver. onStart binds both services and
 * registers the receivers. onServiceConnected and the playlist broadcasts reconcile the activity's
 * playlist with the one the service holds and run any pending auto-play, while
 * AudioServiceReceiver turns playback broadcasts into button, title, time and cache-state updates.
 * The playlist, audioService and the serviceBound, serviceBinding, autoPlayTrack and
 * autoPlayOnStart flags are shared by all these paths, and onStop undoes the bindings and
 * registrations that onStart made.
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
import android.support.v4.view.MenuItemCompat;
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
 * Serves as its own listener for the control buttons, row taps and row context menus, so the
 * adapter built in refreshPlaylistView receives this activity three times. Most work happens in
 * lifecycle callbacks, receivers and handler posts; CacheSyncTask.doInBackground reads the
 * playlist and service fields from a worker thread.
 */
public class Radio114316 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed-dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_TRACK_INFO shows the gathered details; DIALOG_GETTING_TRACK_INFO is the progress
     * dialog whose preparation starts the fetch.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it. Its value stays apart from the codes 1 to 3 used for the
     * storage permission requests.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean defaultFlag = true;
    /**
     * Background colour received in onToolbarSwatchReady and painted onto the music controls bar;
     * it is left untouched when the swatch reports -1.
     */
    private int toolbarColor;

    /** Parent activity checker. */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Created in onCreate. playTrack, the receivers and the context actions call
     * recycler.getAdapter() directly, so they rely on onCreate having run first.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Last text given to setTrackTitle, kept even when the title view cannot be found. It is saved
     * in the bundle and compared with the no_track string to decide whether a stop should blank
     * the title.
     */
    private String statusText;
    /**
     * -1 means the app name resource has not been looked up yet. onCreate resolves it, and the
     * share paths pass it to AppUtils.getAppName for their fallback text.
     */
    int appNameResId = -1;
    /**
     * Root of the track info layout, inflated in onCreateDialog. It stays null until
     * DIALOG_TRACK_INFO is first created, which is why onPrepareDialog and onSaveInstanceState
     * check it before use.
     */
    private View trackInfoView;
    /**
     * These fields are the info dialog's content. showTrackInfo or the asset fallback fills them,
     * onPrepareDialog reads them, and they round-trip through the bundle so a recreated activity
     * shows the same details and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose details are being fetched. It is non-null from the Track info menu choice until
     * showTrackInfo, a failure or a cancel clears it, and it is saved in the bundle so the fetch
     * can start again after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Task fetching details for pendingTrackItem, kept so that cancelling the progress dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * When this equals an item's uri, hasNewTrackInfoHtml is false and the stream lookup is
     * skipped, so the dialog opens with empty stream info. It is volatile so a write made on
     * another thread is seen on the main thread, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the list comes from the playlist manager's JSON file rather than straight from
     * resources. It makes onStop save the list and onRestart refresh ads.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept or removed; it is set when
     * the list is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible; the dialog's OK and cancel handlers clear
     * it. If it is set when the activity is created, the JSON load uses a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Yields the string "radio_event".
     */
    private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

    /**
     * The activity's list. It can be swapped for the service's own instance in onServiceConnected,
     * or for one delivered by the playlist manager, so an older reference may no longer be the
     * object in this field.
     */
    private Playlist playlist;
    /**
     * Precedence runs from the stored PLAYLIST_MODE preference, to the current playlist's mode, to
     * the service's mode, and finally to SEQUENTIAL. For example, with no preference, no playlist
     * yet and a bound service in SHUFFLE, the result is SHUFFLE. A stored string that is not a
     * ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The mode chosen from the menu (setShuffleMode) comes first.
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playlistMode = (storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null);
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * True only for a fresh start that did not come from the notification. Whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and a service consumes
     * and clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    // Save/restore
    private static final String PREFS_NAME = "com.mivorio.dev516441.app488490.AudioActivity";
    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is distinct from
     * getPreferences(0), which is private to this activity class and holds the scroll position and
     * player snapshot.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_NAME, 0);
    }

    /**
     * Restores saved list state
     */
    private void restoreListScroll() {
        // Restore list position
        SharedPreferences settings = getPreferences(0);
        // Reads the index saved by saveListState, 0 when none was saved, and scrolls so that row
        // is in view. It runs each time refreshPlaylistView binds the adapter to a list.
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Compares lists only. It is true whenever the bound service holds the same playlist, whether
     * that list is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Saves list and player state
     */
    private void saveListState() {
        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully on screen, for
        // instance with an empty list. 0 is stored instead, so restoreListScroll scrolls to the
        // top.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state name and current index are saved next to the scroll
                        // position in the activity's private preferences.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause or the
                    // refresh path continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves playlist settings
     */
    private void savePlaylist() {
        // Create intent with action and content URI.
        Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114316.PlaylistManager.action.SAVE", null, this, Radio114316_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114316_playlist.json");
        // The list travels through a static setter on the manager, not through the intent. It is
        // set before startService issues the SAVE request, and the file name matches the one
        // onCreate and expandPlaylist use for LOAD and EXPAND.
        Radio114316_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Plays the tapped row and logs a Play analytics event.
     */
    @Override
    public final void onItemClick(int position) {
        // A negative position, such as -1, is ignored so no index outside the list reaches
        // playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio114316");
    }

    /**
     * Plays the track at specified index
     *
     * @param index
     */
    private void playTrack(int index) {
        // The playlist's current index moves even when the adapter then yields no item for it; in
        // that case nothing is sent to the service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem == null) {
            return;
        }
        // Without a connected service nothing plays; the binding made in onStart has to have
        // connected first.
        if (audioService != null) {
            // The service receives this list, player type 3 and auto-play off before the play
            // intent, so the TRACK_INDEX extra refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi, which writes the title only
            // when this view is null, show the service's now-playing text again.
            trackTitleView = null;
            // If the connection has dropped, binding again with the play intent lets
            // onServiceConnected refresh the UI; otherwise the UI is refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast created on first use by showToast and reused for every later message.
     */
    private Toast toast = null;
    private int pendingPermissionType = -1; // -1=none, 1=ringtone, 2=notification sound, 3=alarm sound
    /**
     * Row index waiting on a permission or settings grant, -1 when nothing is pending. It is
     * cleared together with pendingPermissionType after every outcome.
     */
    private int pendingPermissionTrack = -1;
    /**
     * These codes double as the type argument of setRingtoneWithPermission and as the request
     * codes of the storage permission prompt, so onRequestPermissionsResult can tell which sound
     * to set.
     */
    private final static int REQUEST_AUDIO_RINGTONE = 1;
    private final static int REQUEST_AUDIO_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_AUDIO_ALARM_SOUND = 3;

    /**
     * Starting values that applyToolbarColor replaces when onCreate calls it.
     */
    private int defaultTextColor = -536870913;
    private int themedTextColor = -536870913;
    /**
     * textColor -1 asks for the text colour of the theme named by the toolbar_theme attribute; if
     * that attribute resolves to 0, the previous defaultTextColor is kept. Any other value is used
     * as given. The result tints the play, pause and stop icons and colours the title and time
     * text.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            // Choose the highest contrast.
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.defaultTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.defaultTextColor = textColor;
        }

        // Create themed text color by adjusting the text color to contrast against the themed background.
        this.themedTextColor = this.defaultTextColor;
        // themedTextColor starts as the default colour and is replaced by the theme's accent
        // colour, with defaultTextColor passed as the fallback, whenever toolbar_theme resolves.
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.themedTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    this.defaultTextColor);
        }

        // Apply the color filter to the inner icons inside the image buttons.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces its colour with the text
            // colour.
            playView.setColorFilter(this.defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.defaultTextColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.defaultTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.defaultTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * serviceBound is true between onServiceConnected and either a disconnect or onStop.
     * serviceBinding is set when bindService is called and reset only in onStop, so onStart does
     * not bind twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the row menu and the options menu. With these starting values
     * onCreateItemContextMenu adds no ringtone, notification or alarm entries, and both share
     * entries stay.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareItemEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; callers test it for
     * null before use.
     */
    private AudioService audioService;
    /**
     * In-process broadcaster used to register the three receivers in onStart and unregister them
     * in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Latest cache sync started by a state broadcast; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader loader;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Takes the service from the binder's serviceRef and refreshes the controls at once, even
        // before a playlist has arrived. The steps after that reconcile the two playlists and run
        // any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Initialize the UI.
            updatePlaybackUi();

            // Reconcile pause/play button states.
            if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                // A paused session on this list makes the time display blink again after
                // reconnection.
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // With no playlist yet, reconciliation waits; PlaylistManagerReceiver does the same
            // work when the list arrives.
            if ((playlist == null) || (audioService == null)) {
                return;
            }

            // Get the service's playlist.
            Playlist servicePlaylist = audioService.getPlaylist();
            // There are three cases. If the service has no list or an empty one, it takes this
            // one. If it holds the same list, the activity adopts the service's instance and
            // repoints the adapter, so both share the current index and state. If it holds another
            // list, that list is left playing untouched.
            if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                // No playlist in progress, bind app's playlist to service.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else {
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Same playlist in progress, bind service's playlist to app.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            }
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Auto-play starts only when the service is stopped, or paused on a different list, so
            // it does not interrupt playback. For example, if the service is paused on this same
            // list and autoPlayTrack is 2, nothing plays, but both flags are still cleared.
            if (autoPlayTrack >= 0) {
                // Explicit track was specified to auto-play.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared in either case so a later reconnection does not replay the request.
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else {
                // Normal auto-play: play first track.
                if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /** Callbacks for the audio cache service binding. */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Stores the cache service, then has it switch to "audio_cache.dat" and preload
        // "Radio114316_cache.dat", in that order.
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            // Also set from bindService's return value in onStart; here it confirms the connection
            // is live.
            cacheBound = true;

            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio114316_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            loader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playback broadcasts from the service and drops every one that arrives while the
     * service holds a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Playing: refresh from the service, show the pause button, stop the blinking
                    // and leave the time visible.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinkController != null) && (currentTimeView != null)) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: show the play button and let the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Stopped: progress and time go to zero. The title is blanked unless it
                    // currently shows the no_track placeholder, which is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkController != null) && (currentTimeView != null)) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing: the title takes the service's now-playing text, the buttons show
                    // pause, and progress restarts from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkController != null) && (currentTimeView != null)) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // The rows' cache states follow the player.
                cacheSyncTask = new CacheSyncTask();
                // Each state broadcast starts a new CacheSyncTask; the field keeps the latest one
                // so onStop can cancel it.
                cacheSyncTask.activity = Radio114316.this;
                cacheSyncTask.execute();
                // Update currently playing track in the list.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                // Redraws every row so the playing marker follows the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up lazily. Without it, only the time text follows the
                // position in the SEEK_POSITION extra, which defaults to 0 when absent.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                } else {
                    int newPosition = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows no_track. While the service is stopped, real text
                // becomes blank unless the title currently shows no_track, matching the Stopped
                // case above.
                String trackText = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                if ((trackText == null) || (trackText.length() == 0)) {
                    trackText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            trackText = "";
                        }
                    }
                }
                setTrackTitle(trackText);
            } else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                // An error message takes the title slot; a missing message leaves the title alone.
                String errorString = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded list replaces the activity's
     * list, a failed load falls back to expanding from resources, and an expansion error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The new list is given to the service only when one is bound and it holds no list or
            // the same list, so a different list in the service is not replaced here.
            boolean bindToService = true;
            if ("com.mivorio.dev516441.app488490.Radio114316.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    bindToService = false;
                }
                // The stored repeat mode, OFF when absent, and the effective shuffle mode are
                // applied on top of whatever the file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio114316_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order is: merge with the service's current track, show the list, then
                    // write it back through savePlaylist.
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (bindToService) {
                        // bindToService stays true only when audioService is non-null, so this
                        // call has a service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // As on connection, the UI is refreshed and a paused session on this list
                    // resumes blinking.
                    updatePlaybackUi();
                    if ((audioService != null) && isCurrentPlaylistPlaying()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev516441.app488490.Radio114316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: expandPlaylist rebuilds from resources and asks the
                // manager to save the result.
                expandPlaylist();
                return;
            }
            // Handled like the loaded case, except nothing is saved here and the refresh spinner
            // is stopped afterwards, even when no expanded list was returned.
            if ("com.mivorio.dev516441.app488490.Radio114316.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    bindToService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio114316_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (bindToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
                return;
            }
            // Only the ERROR action reaches this block, and PLAYLIST_SAVED is ignored. A status of
            // ERROR_EXPANDING stops the spinner and any other status does nothing. A status that
            // is not a PlaylistStatus constant makes valueOf throw.
            if (!"com.mivorio.dev516441.app488490.Radio114316.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app488490.Radio114316.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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

    /**
     * Hands a newly loaded playlist to the service, keeping the current track if the service plays the same list.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Both callers assign playlist = newPlaylist first, so the matches test below compares the
        // service list with the new list. With no service list, the new list is handed over as is.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's position is searched for in the new list, first by item and
                    // then by uri, when the service's index is missing or its item differs from
                    // the service's current item. Example: service index 3 holds another item and
                    // the current item is found at 5, so the new list's index becomes 5. If it is
                    // not found, the result is -1, which fails isValidIndex and leaves the index
                    // untouched.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached whether or not the service had a list; only a service list that is a
            // different playlist returns early above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved title survives. The
     * found view stays cached until playTrack or onStop clears it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Caches the time view on first use; the progress updater and the blink timer use the same
     * field.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Reconciles each row's cache record with the files on disk and with what the service is
     * playing. It returns whether anything changed, so onPostExecute redraws the list only then.
     * The activity field is set before execute and read from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio114316 activity;

        @Override
        protected final void onPostExecute(Object o) {
            Boolean didWork = (Boolean) o;
            // doInBackground returns a Boolean on every path, so the cast and unboxing hold; a
            // cancelled task skips the redraw.
            if (!isCancelled() && didWork) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Without a list or a bound cache service there is nothing to compare, and false means
            // no redraw.
            if ((activity.playlist == null) || (activity.audioCacheService == null)) {
                return false;
            }
            // Both settings are read once per run, so a change made mid-run takes effect on the
            // next broadcast.
            boolean cachingEnabled = CacheSettings.isCacheEnabled();
            boolean queuedCacheEnabled = CacheSettings.isAutoDownloadEnabled();
            boolean didWork = false;
            if (activity.audioService != null) {
                // Synchronize cache state - cache is current when playing a remote URI.
                boolean listening = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem nowPlayingItem = listening ? activity.audioService.getCurrentItem() : AudioItem.empty();
                // Go through the items to see if cached info needs update.
                int nItems = activity.playlist.size();
                // Checked on each pass, so cancel(true) from onStop ends the loop early.
                for (int i = 0; (i < nItems) && !isCancelled(); i++) {
                    AudioItem requestItem = activity.playlist.getItem(i);
                    if (requestItem == null) {
                        continue;
                    }
                    String requestUri = requestItem.uri;
                    boolean isPlaying = requestItem.isSameAs(nowPlayingItem);
                    if (activity.audioCacheService.isItemKnown(requestUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(requestUri);
                        // A set cached flag is kept only if caching is on, the record names a
                        // non-empty file, and that file exists under getItemPath. Example: with
                        // caching disabled, the flag is cleared and didWork becomes true.
                        if (cacheItem.cached) {
                            // File is cached, but is in sync with cache flag?
                            boolean isReallyCached = true;
                            if (!cachingEnabled || (activity.audioCacheService == null) || (cacheItem.fileName == null)
                                    || (cacheItem.fileName.length() <= 0)) {
                                isReallyCached = false;
                            } else {
                                File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                if (!file.exists()) {
                                    isReallyCached = false;
                                }
                            }
                            if (!isReallyCached) {
                                // File is no longer in cache, clear the cache flag.
                                activity.audioCacheService.setItemFlag(requestUri, false);
                                didWork = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // File is downloaded, but flag is not set.
                            boolean isReallyCached = true;
                            if (!cachingEnabled || (activity.audioCacheService == null) || (cacheItem.fileName == null)
                                    || (cacheItem.fileName.length() <= 0)) {
                                isReallyCached = false;
                            } else {
                                File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                if (!file.exists()) {
                                    isReallyCached = false;
                                }
                            }
                            // A downloaded record gets its flag set when the file checks out;
                            // otherwise it goes back to NONE. Either way a redraw follows.
                            if (isReallyCached) {
                                activity.audioCacheService.setItemFlag(requestUri, true);
                            } else {
                                activity.audioCacheService.setItemStatus(requestUri, CacheItem.CacheState.NONE);
                            }
                            didWork = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // A queued record resumes downloading only with auto-download on, and only
                        // for downloadable items that are not live streams; this step does not
                        // count as work done.
                        if (queuedCacheEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                            // Resume a queued file; can't if the item is a stream, otherwise it'd appear
                            // to download.
                            if (requestItem.isDownloadable()) {
                                if (!requestItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(requestItem.uri);
                                }
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                            // Cancel a playing or streaming file if stopped playing.
                            if (!listening || !isPlaying) {
                                // This covers a row still marked PLAYING or STREAMING after the
                                // service has moved to another row or another list.
                                activity.audioCacheService.setItemStatus(requestUri, CacheItem.CacheState.STOPPED);
                                didWork = true;
                            }
                        }
                    }
                    // The current row gets STREAMING or PLAYING depending on the service's mode,
                    // or PAUSED, even when the cache did not know its uri before.
                    if (listening && isPlaying) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(requestUri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setItemStatus(requestUri, CacheItem.CacheState.PLAYING);
                            }
                            didWork = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(requestUri, CacheItem.CacheState.PAUSED);
                            didWork = true;
                        }
                    }
                }
            } else {
                // Only synchronize cache state.
                int nItems = activity.playlist.size();
                // Without a playback service only the cached flags are reconciled; no PLAYING,
                // STREAMING, PAUSED or STOPPED states are written.
                for (int i = 0; (i < nItems) && !isCancelled(); i++) {
                    AudioItem requestItem = activity.playlist.getItem(i);
                    if (requestItem == null) {
                        continue;
                    }
                    String requestUri = requestItem.uri;
                    if (activity.audioCacheService.isItemKnown(requestUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(requestUri);
                        if (cacheItem.cached) {
                            // File is cached, but is in sync with cache flag?
                            boolean isReallyCached = true;
                            if (!cachingEnabled || (activity.audioCacheService == null) || (cacheItem.fileName == null)
                                    || (cacheItem.fileName.length() <= 0)) {
                                isReallyCached = false;
                            } else {
                                File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                if (!file.exists()) {
                                    isReallyCached = false;
                                }
                            }
                            if (!isReallyCached) {
                                // File is no longer in cache, clear the cache flag.
                                activity.audioCacheService.setItemFlag(requestUri, false);
                                didWork = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // File is downloaded, but flag is not set.
                            boolean isReallyCached = true;
                            if (!cachingEnabled || (activity.audioCacheService == null) || (cacheItem.fileName == null)
                                    || (cacheItem.fileName.length() <= 0)) {
                                isReallyCached = false;
                            } else {
                                File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                if (!file.exists()) {
                                    isReallyCached = false;
                                }
                            }
                            if (isReallyCached) {
                                activity.audioCacheService.setItemFlag(requestUri, true);
                            } else {
                                activity.audioCacheService.setItemStatus(requestUri, CacheItem.CacheState.NONE);
                            }
                            didWork = true;
                        }
                    }
                }
            }
            return didWork;
        }
    }

    /**
     * Holds the visibility the next blink tick will apply; it starts false, so ticks alternate
     * invisible, visible, invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Each time BlinkTimer runs this task, the time view's visibility flips; the blinking stops
     * when the timer is stopped in the Playing, Stopped and Preparing cases or in onDestroy.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Blink currentTimeView
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the looper of the thread that builds the activity, so posted dialog work runs
     * on that thread.
     */
    private final Handler handler = new Handler();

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
     * Display rotation recorded in onCreate; it stays -1 if no display is returned.
     */
    private int screenRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio114316_activity_title);

        // The stub is filled with radio_controls. setInflatedId(-1), View.NO_ID, leaves the
        // inflated root with the id from its own layout. A failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Failed to inflate music controls.
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up once and routed to onClick.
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

        // The adapter is attached later by refreshPlaylistView; setHasFixedSize tells the
        // RecyclerView that adapter changes do not alter its own size.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Make sure we have a valid accent color.
        if (appNameResId == -1) {
            // Looks up the app name resource used by the share fallbacks.
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Restore state if recreating.
        boolean trackInfoPending = false;
        // Restores what onSaveInstanceState wrote. trackInfoPending becomes true when the dialog
        // was showing or a fetch was in flight, and below it forces a JSON load with a max age of
        // 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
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
                // The restored title is shown at once; the service may overwrite it later.
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for auto-play after restoring state.
        Intent intent = getIntent();
        boolean fromNotification = false;
        // Launch extras are read only on a first create, so a rotation does not replay auto-play.
        // A launch from the notification leaves autoPlayOnStart false, although an AutoPlayTrack
        // extra still applies.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // Populate the list.
        if (!Radio114316_PlaylistManager.isLoading(this)) {
            // When the resources mark the list as expandable, it is fetched through the manager
            // service. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
            // PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio114316_track_types,
                    R.array.Radio114316_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Set max age to 0 if the track info dialog is showing or 24 hours if it's not.
                long maxAge = 0;
                if (!showingTrackInfo && !trackInfoPending) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; while the info dialog is
                    // showing or pending, the age is 0.
                    maxAge = 24 * 60 * 60 * 1000;
                }
                // Load the list from JSON file.
                Intent loadIntent = new Intent("com.mivorio.dev516441.app488490.Radio114316.PlaylistManager.action.LOAD", null, this, Radio114316_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114316_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Load the list from array resource.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The resource list is built synchronously and shown at once. Its shuffle mode
                // follows getPlaylistMode, but repeat starts OFF rather than taking the stored
                // preference.
                expander.path = "Radio114316/radio_playlist_3";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio114316_track_files,
                        R.array.Radio114316_track_titles,
                        R.array.Radio114316_track_descriptions,
                        R.array.Radio114316_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, so no new one starts and its broadcast will reach the
            // receiver registered in onStart. The flags are recomputed only on a fresh create,
            // since a recreated activity got them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio114316_track_types, R.array.Radio114316_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner again.
            if (Radio114316_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the screen rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 selects the theme-derived text colour; onToolbarSwatchReady may apply another one
        // later.
        applyToolbarColor(-1);
    }

    /**
     * Binds the playlist to the list view and starts any pending auto-play.
     */
    private void refreshPlaylistView() {
        // Binds the current list to the row adapter, creating the adapter on the first call with
        // this activity as its click and context listeners. It then restores the scroll position.
        // When both a list and a service exist, it runs pending auto-play under the same rules as
        // onServiceConnected and clears autoPlayTrack and autoPlayOnStart.
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114316));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing is pending, so the flags are left as they are.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Reports telephony when the manager is unavailable or the phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * The checks run in order: mounted storage, a playlist, a valid row, not a live stream, and
     * telephony for ringtones. Each failure ends with a toast; only after all pass is
     * SetRingtoneService started with the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int index, int type) {
        if (!isExternalStorageReady()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Download and set the file.
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", audioItem);
        setRingtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed media fail the check.
     */
    private static boolean isExternalStorageReady() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Row index requested through the AutoPlayTrack launch extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException; the callers here pass only the three types handled.
     */
    private String getRingtoneTypeName(int ringtoneType) {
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

    /**
     * Clears the task and pending item, then posts the dialog work to the handler, which removes
     * the progress dialog before showing the details. With stream info, the title becomes the item
     * title, two line separators and the song title, so "Jazz" and "Blue" give "Jazz\n\nBlue", and
     * a block lists status, listeners and bitrate. Without stream info, only the title and
     * description remain.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(Radio114316.DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo = "";
                    // The comparison with StreamInfo.empty() is by reference, not by content.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        StringBuilder shoutcastInfoBuilder = new StringBuilder();
                        // A status other than 0 reads as online.
                        shoutcastInfoBuilder.append(getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcastInfoBuilder.append(newline);
                        shoutcastInfoBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        shoutcastInfoBuilder.append(newline);
                        shoutcastInfoBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        shoutcastInfoBuilder.append(newline);
                        shoutcastInfoBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        shoutcastInfoBuilder.append(newline);
                        shoutcastInfoBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
                        shoutcastInfo = shoutcastInfoBuilder.toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new dialog opens at the top of its description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends on whether this uri differs from lastBadHtml.
                    String label = hasNewTrackInfoHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", label);
                }
            });
        }
    }

    /**
     * False for a null uri or for the uri recorded in lastBadHtml; true otherwise.
     */
    private boolean hasNewTrackInfoHtml(String itemUrl) {
        return ((itemUrl != null) && !itemUrl.equals(lastBadHtml));
    }

    /**
     * Builds a default list from the "Radio114316/radio_playlist_3" path and places it in the
     * manager. It then sends EXPAND with the four resource array ids and the JSON name, asking for
     * a save afterwards. The spinner starts here and stops on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING error.
     */
    private void expandPlaylist() {
        // Get new playlist.
        Intent refreshIntent = new Intent("com.mivorio.dev516441.app488490.Radio114316.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio114316_PlaylistManager.class);
        Playlist.PlaylistExpander defaultExpander = new Playlist.PlaylistExpander(this);
        defaultExpander.path = "Radio114316/radio_playlist_3";
        defaultExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        defaultExpander.shuffleMode = getPlaylistMode();
        defaultExpander.repeatMode = Playlist.RepeatMode.OFF;
        defaultExpander.ownerClassName = getClass().getName();
        Radio114316_PlaylistManager.setCurrentPlaylist(defaultExpander.build());
        refreshIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114316_track_files);
        refreshIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114316_track_titles);
        refreshIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114316_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114316_track_types);
        refreshIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114316_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        showRefreshItem();
    }

    /**
     * Each entry's group id names the action and its item id carries the row index, which
     * onContextItemSelected decodes. Track info appears only for a row with an item, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareItemEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Shares the row at the given index, whatever is playing, as plain text through ACTION_SEND; a
     * missing list or item gives a toast and no share.
     */
    private void shareCurrentTrack(int itemId) {
        String shareText = "";
        Intent intent = null;
        if (playlist != null) {
            AudioItem selectedAudioItem = playlist.getItem(itemId);
            if (selectedAudioItem != null) {
                shareText = getListeningToText(selectedAudioItem);

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, appends the uri for remote
     * items, then wraps the result in the listening_to string. For example, "Song" with artist "A"
     * and year "1999" gives "Song (A, 1999)", and with no parts it stays "Song". A missing title
     * falls back to the bare uri, or to an empty string.
     */
    private String getListeningToText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String songName = audioItem.title;
            if ((songName != null) && (songName.length() > 0)) {
                String artistName = audioItem.artist;
                String albumName = audioItem.album;
                String albumYear = audioItem.year;
                boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
                boolean hasYear = (albumYear != null) && (albumYear.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder songNameBuilder = new StringBuilder();
                    songNameBuilder.append(songName);
                    songNameBuilder.append(" (");
                    if (hasArtist) {
                        songNameBuilder.append(artistName);
                        if (hasAlbum) {
                            songNameBuilder.append(", ");
                            songNameBuilder.append(albumName);
                        }
                        if (hasYear) {
                            songNameBuilder.append(", ");
                            songNameBuilder.append(albumYear);
                        }
                    } else if (hasAlbum) {
                        songNameBuilder.append(albumName);
                        if (hasYear) {
                            songNameBuilder.append(", ");
                            songNameBuilder.append(albumYear);
                        }
                    } else if (hasYear) {
                        songNameBuilder.append(albumYear);
                    }
                    songNameBuilder.append(")");
                    songName = songNameBuilder.toString();
                }
                if (audioItem.isRemote()) {
                    // Remote URI: append the link.
                    result = ((songName.length() > 0) ? songName + " " : songName) + audioItem.uri;
                } else {
                    result = songName;
                }
            } else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    result = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Writes the mode to the service, the activity's list and the REPEAT_MODE preference, which
     * onClick and the playlist receiver read back. Menu choices pass null and stay silent; the
     * repeat button passes text, which is shown in a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update the current repeat mode.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the new repeat mode.
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // No toast for a null or empty message.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The activity's list and the service's list can be separate objects, so both receive the
     * mode. The stored PLAYLIST_MODE then takes precedence in getPlaylistMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // No toast for a null or empty message.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Ignores null or empty text; otherwise the single toast is created on first use and reused.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Both buttons report to the same listener, which tells them apart by the button code;
     * cancelling the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Routes taps from the control bar and the shuffle and repeat indicators; each playback action
     * needs a bound service.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play re-sends this list with its current index, or 0 without a list; with no bound
            // service the tap does nothing.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Start the audio service before trying to play a new file.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playTrack = 0;
                    if (playlist != null) {
                        playTrack = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", playTrack);
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio114316");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go through the service only when it holds this list. Otherwise
                // the list's selection moves locally and the rows are redrawn, without any
                // playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, based on the effective mode from
                // getPlaylistMode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles the stored mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast at each step.
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                switch (currentRepeatMode) {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the options menu. Share is either pinned as an always-shown action with its icon or
     * removed. The refresh item is kept only when needRefreshAction is set, and a spinner start
     * requested before the menu existed runs now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Returns true for the choices it fully handles. The shuffle choices change the mode but
     * return false, so they also reach super.onOptionsItemSelected, as unknown ids do.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio114316");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String shareText = "";
                // The share text comes from the service's now-playing text plus the uri of a
                // remote current item. Without a current track it comes from this list's selected
                // row, and as a last resort from the app name.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = getListeningToText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows the Refresh action item, starting a progress animation.
     */
    private void showRefreshItem() {
        // When the menu item does not exist yet, only progressStartPending is set, and
        // onCreateOptionsMenu starts the spinner later; the flag is also saved across recreation.
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressStartPending = pending;
    }

    /**
     * Hides the Refresh action item.
     */
    private void hideRefreshItem() {
        // Always clears the pending start, even when there is no menu item.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * The scroll position and player snapshot are saved each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog and when managed dialogs are restored. In the info dialog each
     * section's header, line and text are shown only when its value is non-empty, and all three
     * are hidden otherwise; the title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String titleText = trackInfoTitle;
                        if ((titleText == null) || (titleText.length() <= 0)) {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(titleText);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // Set the scroll position only if the description is showing.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Use post() to make this happen after layout.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Preparing the progress dialog starts the fetch for pendingTrackItem. A live stream
            // goes to StreamInfoTask unless its uri equals lastBadHtml, an asset goes to
            // AssetInfoTask, and anything else goes to UrlInfoTask. Because pendingTrackItem is
            // saved in the bundle, restoring this dialog after recreation starts the fetch again.
            case DIALOG_GETTING_TRACK_INFO: {
                // Start the background task.
                final AudioItem pendingAudioItem = pendingTrackItem;
                if (pendingAudioItem != null) {
                    if (pendingAudioItem.type.isLiveStream()) {
                        // Check if this stream's 7.html was bad before.
                        if (hasNewTrackInfoHtml(pendingAudioItem.uri)) {
                            pendingTrackItem = pendingAudioItem;
                            // Use online 7.html display.
                            StreamInfoTask.Callback listener = new Radio114316_TrackInfoLoadListener(this, pendingAudioItem);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { pendingAudioItem.uri });
                        } else {
                            // A stream whose uri matches lastBadHtml skips the network and opens
                            // the dialog with empty stream info.
                            showTrackInfo(pendingAudioItem, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = pendingAudioItem;
                        // Not a stream.
                        MetadataCallback listener = new Radio114316_MediaMetadataCallback(this, pendingAudioItem);
                        if (pendingAudioItem.isAsset()) {
                            // Asset.
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String fileName = pendingAudioItem.uri;
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
                                // null or empty folder uses the uri alone.
                                String assetDirectory = playlist != null ? playlist.folder : null;
                                if ((assetDirectory != null) && !"".equals(assetDirectory)) {
                                    fileName = assetDirectory + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                // When the asset cannot be opened, the task is dropped and the
                                // dialog opens with the item's title and description only.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(Radio114316.DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = pendingAudioItem.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = pendingAudioItem.description;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote URI.
                            UrlInfoTask task = new UrlInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { pendingAudioItem.uri });
                        }
                    }
                } else {
                    // With no item, the progress dialog is removed through a post, after this
                    // preparation finishes, and an error toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio114316.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on return only for the JSON-backed list.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state for recreation. The live scroll offset is read from the
     * dialog view only while it is shown; otherwise no offset is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressStartPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binding is attempted only when the activity is neither bound nor already binding, and the
     * START intent carries player type 3. cacheBound takes bindService's return value, so a failed
     * bind is tried again on the next start.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        // Bind to AudioService if it's available.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered here at most once. onStop unregisters it and nulls the
        // field, so the next start registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneBroadcastFilter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            ringtoneBroadcastFilter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            ringtoneBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneBroadcastFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114316.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.dev516441.app488490.Radio114316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev516441.app488490.Radio114316.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev516441.app488490.Radio114316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev516441.app488490.Radio114316.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }
        // Has an effect only once the service is connected and holds this list.
        updatePlaybackUi();
    }

    /**
     * Updates the playback controls from the state of AudioService if available.
     */
    private void updatePlaybackUi() {
        // Works only when the bound service holds this list; without a current track the time
        // shows 0:00.
        if ((audioService != null) && isCurrentPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                // Set the track title if it's not already set.
                if (trackTitleView == null) {
                    // Reached only when no title view is cached, which is the case after playTrack
                    // or onStop clear it.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Set the time to the existing time, or 0:00 if not.
                int seekPosition = audioService.getPosition();
                // A position of -1 means none is known and shows 0:00.
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                // Restart the progress updater.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing any queued updater first keeps a single one-second loop
                        // running.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Handles refreshing progress
    private Runnable progressUpdater = new Runnable() {
        // Refreshes the time and seek bar from the service once, then reschedules itself one
        // second later while the service is playing. It is posted on the seek bar when one is
        // cached, otherwise on the time view.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    // Update the progress again (in the future).
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    // Update the progress again (in the future).
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shows pause and hides play only when playing is reported and the service holds this list; in
     * every other case play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean swapPlayAndPause = false;
        if (isPlaying) {
            // Swap only when the current list is actually playing.
            swapPlayAndPause = isCurrentPlaylistPlaying();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (swapPlayAndPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (swapPlayAndPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Releases everything onStart set up and saves the JSON-backed list.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The JSON list is saved unless a save is already running.
        if (playlistExpandable && !Radio114316_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancel tasks that aren't done.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the AudioService if it's been bound.
        if (serviceBound) {
            // Unbinding resets both flags so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // The progress loop may be queued on either view, so both are cleared.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Dropping the cached views makes the next start look them up again and lets
        // updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // A running spinner is collapsed; onCreate shows it again if the expansion is still
        // running.
        hideRefreshItem();
    }

    /**
     * Set when a spinner start was requested before the refresh item existed; saved in the bundle.
     */
    private boolean progressStartPending;
    /**
     * Refresh item found in onCreateOptionsMenu, or null when the menu has none.
     */
    private MenuItem refreshMenuItem;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114316_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A colour of -1 leaves the controls' background alone. The text colour is applied either way,
     * and a text colour of -1 again picks the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same layout when the base class signals a delayed ad
        // load.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The item id is the row index from the context menu; -1 means no row and goes to super, as do
     * unknown groups. Every handled group returns true, even when its guard lets nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 4 and 6 match the entries added in onCreateItemContextMenu.
        switch (item.getGroupId()) {
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    // Where it is required, write-settings access is obtained first through the
                    // system screen; setRingtoneWithPermission then handles the storage
                    // permission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_AUDIO_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_AUDIO_RINGTONE, index);
                    }
                }
                break;

            case 2: // Notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_AUDIO_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_AUDIO_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case 3: // Alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_AUDIO_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_AUDIO_ALARM_SOUND, index);
                    }
                }
                break;

            case 4: // Share
                if (shareItemEnabled) {
                    shareCurrentTrack(index);
                }
                break;

            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Builds a PLAY intent for the row with player type 3, the playlist id, the manager
            // prefix, an optional title, and a nested PendingIntent that reloads the JSON list.
            // The cache service fires it after the download. Separate RequestCodes.next() values
            // keep the two PendingIntents distinct, since PendingIntent matching ignores extras.
            case 11: // Download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        // Play after download by creating a pending intent to play in the background.
                        Playlist actionPlaylist = playlist;
                        String actionTitle = audioItem.title;
                        Intent actionIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);
                        actionIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);
                        actionIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                        if (actionPlaylist != null) {
                            actionIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", actionPlaylist.id);
                        }
                        actionIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio114316_PlaylistManager.getPackagePrefix());
                        if ((actionTitle != null) && !actionTitle.isEmpty()) {
                            actionIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", actionTitle);
                        }
                        Intent loadIntent = Radio114316_PlaylistManager.createLoadIntent(this, "Radio114316_playlist.json");
                        actionIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, actionIntent, 0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                // Without a bound cache service, the same request goes out as a
                                // DOWNLOAD intent with AUTOPLAY true.
                                Intent cacheIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio114316");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without auto-play; live streams and items that cannot be
            // downloaded are skipped.
            case 12: // Queue download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13: // Cancel download
                // Cancelling works only with a bound cache service; there is no intent fallback
                // here.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15: // Play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio114316");
                break;

            // Pause and stop act only on the row that is current in the service's copy of this
            // list.
            case 16: // Pause the playing track
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: // Stop the playing track
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Sets the row's cached progress to 0, first stopping playback if the row is playing
            // in this list. The rows are redrawn only when something changed.
            case 18: // Reset
                if ((audioService != null) && (playlist != null)) {
                    boolean updateAdapter = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Stop playing now.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }

                        updateAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        updateAdapter = true;
                    }

                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file, either through the bound service or with a DELETE intent.
            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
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
     * Records the request, then checks the storage permission. If it is missing, a rationale
     * dialog or a direct request follows, using type as the request code so
     * onRequestPermissionsResult can finish the job. If it is granted, the matching
     * RingtoneManager type is set at once and the pending pair is cleared.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:  // Yes button clicked.
                                        ActivityCompat.requestPermissions(Radio114316.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:  // No button clicked.
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        switch (type) {
            case REQUEST_AUDIO_RINGTONE:
                setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_AUDIO_NOTIFICATION_SOUND:
                setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_AUDIO_ALARM_SOUND:
                setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * An empty result array means the prompt was dismissed, so nothing is set. The pending pair is
     * cleared after every outcome, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_AUDIO_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_AUDIO_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_AUDIO_ALARM_SOUND: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Below Android M there is no separate grant, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Managed dialogs are created once per id until removeDialog. The info dialog's view is kept
     * in trackInfoView for onPrepareDialog and onSaveInstanceState, and both its OK and cancel
     * paths clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next request builds a fresh one; with no task running, the dialog only
                // closes.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Cancels a running fetch, stops the blink timer and drops the service reference; the bindings
     * were already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkController != null) {
            blinkController.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Registered in onStart and nulled in onStop, so null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Stores the request, then asks for confirmation. Yes opens the system write-settings screen
     * for the app's package, and onActivityResult continues from there; no or cancel clears the
     * pending pair.
     */
    private void requestWriteSettingsPermission(int streamType, int index) {
        pendingPermissionType = streamType;
        pendingPermissionTrack = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:  // Yes button clicked.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com." + "mivorio" + "." + "dev516441" + "." + "app" + "488490"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:  // No button clicked.
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * resultCode is not consulted; the grant is checked again with canWriteSettings. The ringtone
     * request resumes only when a pending type and a pending row are both set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    // Now set ringtone if permission granted.
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
