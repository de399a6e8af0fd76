/*
 * Shows a radio station list in a RecyclerView and drives playback through a bound AudioService,
 * and item caching through a bound AudioCacheService. The list comes from one of two sources. A
 * fixed list is built straight from four resource arrays in onCreate. An expandable list is
 * loaded, expanded or saved by Radio114396_PlaylistManager: the playlist is passed both ways
 * through its static setLoadedPlaylist/getLoadedPlaylist, and the outcome is reported as a local
 * broadcast to PlaylistManagerReceiver. Both service bindings and all three receivers are made in
 * onStart and undone in onStop, so state from the services only arrives while the activity is
 * started. Track info uses two managed dialogs: dialog 3 is a progress dialog whose
 * onPrepareDialog starts a background task, and dialog 2 shows the result from the trackInfo*
 * fields.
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

public class Radio114396 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Passed as the FILENAME extra on every LOAD, SAVE and EXPAND request and to createLoadIntent,
     * so all playlist manager requests read and write the same saved list.
     */
    private static final String DEFAULT_PLAYLIST_FILE = "Radio114396_playlist.json";
    /**
     * Builder path given to PlaylistExpander both in expandPlaylist and when onCreate builds the
     * fixed list from resources.
     */
    private static final String LIST_BUILDER_KEY = "Radio114396/radio_playlist_39";
    /**
     * 86400000 ms is 24 hours; onCreate sends it as MAX_AGE_MILLISECS on the LOAD request, except
     * while track info is showing or being fetched, when 0 is sent instead.
     */
    private static final long LIST_MAX_AGE_MILLISECS = 86400000;
    /**
     * Request code for the system write-settings screen; it stays apart from codes 1 to 3, which
     * requestRingtonePermission uses for the storage permission request, so onActivityResult and
     * onRequestPermissionsResult never confuse the two steps.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Preference keys written by saveScrollPosition into the activity's own private preferences;
     * only KEY_LIST_INDEX is read back, by restoreScrollPosition.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    private static boolean ready = true;
    /**
     * Shared across instances; isParentReachable asks it whether the parent is reachable for the
     * "material" theme.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;               // Receives broadcasts from the AudioService
    private SetRingtoneReceiver ringtoneReceiver;                    // Handles broadcasts from SetRingtoneService
    private PlaylistManagerReceiver playlistReceiver;                // Handles broadcasts from the PlaylistManagerService
    private LocalBroadcastManager broadcastManager;                   // Used to register local broadcast receivers
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * Most recent cache reconciliation task; AudioServiceReceiver starts a new one on each state
     * change and onStop cancels the one held here.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo* fields hold the text that onPrepareDialog puts into dialog 2. setTrackInfo,
     * MetadataResultCallback and TrackInfoFallbackRunnable fill them, and they are saved and
     * restored through the instance state so the dialog shows the same content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching; set before showDialog(3), read by onPrepareDialog(3)
     * and cleared once a result is shown or the fetch is cancelled. It is saved as
     * "GettingTrackInfo", so a recreated activity treats a fetch as still in progress.
     */
    AudioItem pendingItem;
    /**
     * Running info task; cancelling dialog 3 and onDestroy both cancel it through this reference.
     */
    TrackInfoTask currentTask;
    /**
     * Written by StreamInfoCallback.onError and read by canQueryInfoPage; volatile makes a write
     * from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be visible; its OK and cancel handlers reset it, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    private TrackInfoLoader trackInfoLoader;
    /**
     * -1 means not yet set; onCreate fills it once, and it is later passed to AppUtils.getAppName
     * for the fallback share text.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Pending ringtone request across the permission dialogs. The type uses the context menu group
     * numbers 1 to 3 (ringtone, notification, alarm), which are also the permission request codes.
     * -1 in either field means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart, so it is true as soon as the bind is
     * requested, before cacheConnection reports the connection; onStop unbinds on that basis.
     */
    private boolean cacheServiceBound;
    private TextView timeCurrentView;
    /**
     * One Toast reused by showToast, so a quick series of mode changes replaces the visible text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved as
     * "StatusText", reapplied in onCreate, and compared with the no_track string when playback
     * stops.
     */
    private String statusText;
    /**
     * Both colors are overwritten by applyControlColors, which onCreate calls; the initial value
     * survives only when -1 is passed and the toolbar_theme attribute does not resolve.
     */
    private int toolbarThemeColor = -1 ^ (1 << 29);
    private int toolbarAccentColor = -1 ^ (1 << 29);
    /**
     * True from the playback bindService call until onStop; together with serviceBound it stops
     * onStart from binding twice while a connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * True when the list is managed by Radio114396_PlaylistManager (loaded, expanded and saved
     * through it) rather than built from resources; it gates the save in onStop and the ad refresh
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification; whichever of
     * onServiceConnected and setupAdapter first sees both a playlist and a service consumes it by
     * starting track 0.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private boolean serviceBound = false;
    /**
     * Refresh menu item, or null when the menu has not been created or refresh was removed; its
     * action view is expanded while an expansion is running.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefreshItem call made before the menu existed; onCreateOptionsMenu replays
     * it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the list is
     * expandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Fixed switches for context menu entries; they are not changed anywhere in this class, so
     * with these values only track info and share are offered, and groups 1 to 3 in
     * onContextItemSelected do nothing.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareOnActionBar = true;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the service;
            // get() can give null, which is why the steps below test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();     // We've bound to AudioService
            serviceBound = true;
            // Runs once the binding is live, because the call in onStart usually comes before the
            // connection and then finds no service.
            updatePlayerUi();

            // Currently playing the list we're looking at, so reflect pause/resume states properly
            if (audioService != null && isPlayingThisPlaylist()) {
                // A paused track of this list makes the time text blink, as the Paused broadcast
                // does, so returning to a paused player looks the same as pausing it.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }

            // Reconciles the two lists. An empty service list is given ours. An equal list
            // replaces ours, so the activity and the service share one object and the adapter
            // shows the service's current index. A different, non-empty service list is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // If the service doesn't have a playlist, assign it ours
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Every hand-off in this class sets playerType to 3 and turns auto play off
                    // before playing.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Checked after the reconciliation above, so a list just handed over or adopted
                // counts as ours.
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // A track index from the launch intent wins over autoPlayPending. Playback starts
                // only when the service is stopped, or paused on another list, so music already
                // running or paused on this list is not interrupted. Example: service paused on
                // this list, autoPlayTrackIndex 2: playingPlaylist is true, nothing plays, and the
                // index is reset to -1. Both flags are cleared so the request runs only once.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference and serviceBinding
            // stays true until onStop.
            serviceBound = false;
        }
    };                                  // Service connection for playback service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // On every connection the service is told to switch to "audio_cache.dat" and then to
            // preload "Radio114396_cache.dat", in that order.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio114396_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Both the bound flag and trackInfoLoader are dropped when the cache service goes
            // away.
            trackInfoLoader = null;
        }
    };                                  // Service connection for audio cache service
    private boolean titleBlinkVisible = false;
    /**
     * Each tick flips the time view between visible and invisible, giving the blink while paused.
     * Every caller of stop() then sets the view VISIBLE, because the last tick may have left it
     * hidden.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Polls the service position and reposts itself after 1000 ms only while the service is
     * playing, so polling ends by itself on pause or stop. It is posted on the seek bar when one
     * was found, otherwise on the time view. A position of -1 means there is none, and the time
     * shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    private int displayRotation = -1;
    private int autoPlayTrackIndex = -1;                             // If >= 0 index of track to automatically play

    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Requests a fresh expansion from resources. An empty list carrying the path, the current
     * shuffle mode, repeat OFF and this class name is handed over with setLoadedPlaylist before
     * the EXPAND intent is sent. The intent carries the four resource array ids and asks the
     * manager to save after expanding. The result arrives as PLAYLIST_EXPANDED, whose handler
     * reads it back through getLoadedPlaylist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114396.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio114396_PlaylistManager.class);

        Playlist.PlaylistExpander expand = new Playlist.PlaylistExpander(this);
        expand.path = LIST_BUILDER_KEY;
        expand.source = Playlist.PlaylistSource.AUTOMATIC;
        expand.shuffleMode = getPlaylistMode();
        expand.repeatMode = Playlist.RepeatMode.OFF;
        expand.ownerClassName = getClass().getName();

        Radio114396_PlaylistManager.setLoadedPlaylist(expand.build());

        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114396_track_files);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114396_track_titles);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114396_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114396_track_types);

        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The refresh action stays expanded until the PLAYLIST_EXPANDED or ERROR_EXPANDING
        // broadcast hides it.
        showRefreshItem();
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
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Before API 23 there is no write-settings permission to check, so the answer is true; from
     * API 23 the system is asked through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE means no phone. The
     * ringtone menu entry and setRingtoneFromItem both depend on this.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Gives the RecyclerView the current playlist: the adapter is created on the first call and
     * only rebound with setPlaylist later. The scroll position is then restored, and any pending
     * auto play is run. Unlike onServiceConnected, this does not reconcile the service's playlist.
     * Both fixed-list onCreate and the playlist broadcasts call it, so it may run before or after
     * the service connects.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114396));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restored after the adapter holds the list, so the saved row index has rows to scroll to.
        restoreScrollPosition();

        // If music service is running but not started, start this list up
        if (playlist != null && audioService != null) {
            // Uses the same start rules as onServiceConnected. Whichever of the two first runs
            // with both a playlist and a service consumes the request, and the other then finds
            // nothing pending.
            if (autoPlayTrackIndex >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The order chosen from the menu (setShuffleMode) comes first.
        String storedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for text that is not a constant name; the only
        // writer here is setShuffleMode, which stores mode.name().
        Playlist.ShuffleMode result = (storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null);

        // Without a stored mode the list's own mode is used, then the service's, then SEQUENTIAL.
        // Example: nothing stored, no playlist yet and no service gives SEQUENTIAL.
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Reads the row index stored by saveScrollPosition; with nothing stored it scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int oldIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(oldIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the list's playback state and current index.
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible (for example an
     * empty list), and that is stored as 0. commit writes synchronously, which matters because
     * this runs from onPause and just before a refresh.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }

        int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (scrollIndex == -1) {
            scrollIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt(KEY_LIST_INDEX, scrollIndex);
                if (playlist != null) {
                    editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True whenever the service holds a list equal to ours, whether it is playing, paused or
     * stopped. The service receiver, prev/next routing and the play/pause buttons all depend on
     * it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices are ignored before anything is played or logged.
        if (index < 0) {
            return;
        }

        playTrack(index);                                 // Play the selected track

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio114396");
    }

    /**
     * The menu item id carries the row index and the group id picks the action, which
     * onContextItemSelected switches on. Only groups 1 to 4 and 6 are added here.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the index yields a real item; otherwise the header
            // falls back to the generic title.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && isPhoneCapable()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114396_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Shared preferences file named after AudioActivity, holding PLAYLIST_MODE and REPEAT_MODE; it
     * is separate from the activity-private preferences used for the scroll position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets the mode on both our list and the service's list, since the two may be different
     * objects, then stores it so getPlaylistMode prefers it from now on. A null or empty toast
     * text stays silent; the menu items pass null, the shuffle indicator passes text.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist alternate = (audioService != null) ? audioService.getPlaylist() : null;

        if (alternate != null) {
            alternate.shuffleMode = mode;
        }

        SharedPreferences preferences = getPlayerPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service gets the mode through setRepeatMode and our list through its field; the stored
     * value drives the cycle of the repeat indicator in onClick.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getPlayerPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Refreshes title, time and buttons only while the service holds our list. The title is
     * written only when trackTitleView is null, which happens after onStop or playTrack clear it,
     * so each of those points gets one fresh title.
     */
    private void updatePlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getPosition();

                if (progress != -1) {
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    setTimeText("0:00");
                }

                // The runnable is removed before posting, so repeated calls keep exactly one
                // progress poll queued.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Null or empty text shows nothing; the Toast is created lazily with empty text and then
     * reused.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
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

    @SuppressWarnings("ConstantConditions")
    private void updatePlayPauseButtons(boolean playing) {
        boolean isThisPlaylist = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Tints the player controls with the given color, or with the toolbar theme color when -1
    private void applyControlColors(int color) {
        // With -1 the color is the text color of the toolbar theme's context. The accent is
        // derived from the same themed context, with the theme color as fallback.
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            toolbarThemeColor = color;
        }

        toolbarAccentColor = toolbarThemeColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarThemeColor);
        }

        // Play, pause and stop are tinted with SRC_IN and the title and time text take the same
        // color, so all controls match.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarThemeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarThemeColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {                 // Play button clicked
            if (audioService == null) {
                return;
            }

            // Play always hands our list to the service first, so the button plays this list even
            // if the service held another one, starting at the list's current index, or 0 without
            // a list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            // The action comes from the service's own getter and the target is its runtime class,
            // so the intent reaches the running service as a start command.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            startService(intent);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio114396");
        } else if (id == R.id.pause) {         // Pause button clicked
            if (audioService == null) {
                return;
            }

            startService(new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass()));
        } else if (id == R.id.stop) {          // Stop button clicked
            if (audioService == null) {
                return;
            }

            startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass()));
        } else if (id == R.id.prev) {          // Previous button clicked
            // With the service on our list, previous and next are sent to it. Otherwise only our
            // list's current index moves and the rows are redrawn; nothing starts playing.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {        // Next button clicked
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {        // Shuffle mode indicator clicked
            // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
            // getPlaylistMode, so an unset preference counts as whatever the list or service uses.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {         // Repeat mode indicator clicked
            // The cycle reads the stored preference, with "OFF" as the default, so a never-set
            // repeat mode starts at OFF and the first tap selects ONE_TRACK.
            switch (Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", "OFF"))) {
                case OFF:
                    // Currently off, change to Repeat 1
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    // Currently 1, change to Repeat All
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    // Currently All, change to Off
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Builds the share text for an item. The title is followed by whichever of album, artist and
     * year exist, in parentheses and joined by commas. Remote items get their uri appended after a
     * space, and an item without a title uses its uri alone. Example: title "A", no album, artist
     * "B", year "1999" gives "A (B, 1999)". The result is always wrapped in the listening_to
     * string, even when no item data was found.
     */
    private String buildListeningText(AudioItem item) {
        String listening = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    listening = title + " (";
                    if (hasAlbum) {
                        listening += album;
                        if (hasArtist) {
                            listening += ", " + artist;
                        }
                        if (hasYear) {
                            listening += ", " + year;
                        }
                    } else if (hasArtist) {
                        listening += artist;
                        if (hasYear) {
                            listening += ", " + year;
                        }
                    } else if (hasYear) {
                        listening += year;
                    }

                    listening += ")";
                } else {
                    listening = title;
                }

                if (item.isRemote()) {
                    if (listening.length() > 0) {
                        listening += " ";
                    }
                    listening += item.uri;
                }
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    listening = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listening);
    }

    @SuppressWarnings("ConstantConditions")
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Expanding needs the menu item. Without it the request is recorded, and onCreateOptionsMenu
     * shows the item once the menu exists.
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
     * Also clears any recorded request, so a menu created later does not show progress for a
     * finished expansion.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateItemContextMenu; -1 means an item this class
        // did not add, so it goes to the superclass.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem = null;

        switch (item.getGroupId()) {
            case 1:                                                // Set as ringtone
                if (ringtoneMenuEnabled) {
                    // Groups 1 to 3 first need the write-settings permission on API 23 and later,
                    // then storage permission; the enabled flags are checked again here.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:                                                // Set as notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:                                                // Set as alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:                                                // Share track
                Intent shareIntent = null;

                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem aItem = playlist.getItem(index);

                        if (aItem != null) {
                            String shareText = buildListeningText(aItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string
                                            .error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string
                                        .error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:                                                // Track info
                if (playlist != null) {
                    AudioItem checkItem = playlist.getItem(index);

                    if (checkItem == null)
                        return true;

                    // The item is stored before showDialog(3), because onPrepareDialog for dialog
                    // 3 reads pendingItem to start the fetch.
                    pendingItem = checkItem;
                    showDialog(3);
                }
                break;

            case 11:                                               // Cache & auto-play
                if (playlist != null) {
                    audioItem = playlist.getItem(index);

                    // Caching applies only to downloadable items that are not live streams.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code from RequestCodes.next;
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // one and reuse the first extras.
                        int cachingId = RequestCodes.next();
                        Playlist listToPlay = playlist;
                        String audioItemTitle = audioItem.title;
                        Intent playItem = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this,
                                AudioService.class);
                        playItem.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);
                        playItem.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);

                        if (listToPlay != null) {
                            playItem.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", listToPlay.id);
                        }

                        playItem.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio114396_PlaylistManager.getActionPrefix());

                        if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                            playItem.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", audioItemTitle);
                        }

                        // The play intent also carries a PendingIntent for a LOAD of the saved
                        // playlist file, next to the playlist id and the manager's action prefix.
                        Intent load = Radio114396_PlaylistManager.createLoadIntent(this,
                                DEFAULT_PLAYLIST_FILE);
                        playItem.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), load, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, cachingId,
                                playItem, 0);

                        if (autoPlayIntent != null) {
                            // With the cache service bound, the download is started directly;
                            // otherwise the same request goes out as a DOWNLOAD intent, which
                            // starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true,
                                        autoPlayIntent);
                            } else {
                                final Intent download = new Intent(
                                        "com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                download.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI",
                                        audioItem.uri);
                                download.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(download);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio114396");
                        } else {
                            Toast.makeText(this, R.string
                                            .error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:                                               // Cache Only
                if (playlist != null) {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            final Intent download = new Intent(
                                    "com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            download.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI",
                                    audioItem.uri);
                            download.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;

            case 13:                                               // Cancel download
                // Cancelling needs the bound cache service; no intent fallback exists for this
                // group.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Play falls through to Resume, and both start the track at the selected index.
            case 14:                                               // Play

            case 15:                                               // Resume
                playTrack(index);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio114396");
                break;

            case 16:                                               // Pause
                if (audioService == null)
                    return true;

                // Pause and stop act only on the current item of our list while the service holds
                // it; for any other row the menu choice is accepted and nothing happens.
                if (playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) ||
                        !playlist.isCurrentIndex(index))
                    return true;

                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                break;

            case 17:                                               // Stop
                if (audioService == null)
                    return true;

                if (playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) ||
                        !playlist.isCurrentIndex(index))
                    return true;

                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                break;

            case 18:                                               // Reset playback position
                if (audioService == null || playlist == null)
                    return true;

                boolean needsUpdate = false;

                // For a row that is not the service's current item, only the stored progress is
                // zeroed, and only when the cache service is bound. For the current item playback
                // is stopped first, then the progress is zeroed. Rows are redrawn when something
                // changed.
                if (!playlist.isSamePlaylist(audioService.getPlaylist()) ||
                        !playlist.isCurrentIndex(index)) {
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        needsUpdate = true;
                    }
                } else {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                    }
                    needsUpdate = true;
                }

                if (needsUpdate) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:                                               // Delete
                if (playlist != null) {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent download = new Intent(
                                    "com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            download.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI",
                                    audioItem.uri);
                            startService(download);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group, including early exits, reports the selection as consumed.
        return true;
    }

    /**
     * Asks the cache service for the item's path and checks that the file exists; false when the
     * service is unbound or the url is empty. CacheSyncTask passes cached file names here.
     */
    private boolean isInCache(String itemUrl) {
        boolean result = false;

        if (audioCacheService != null && itemUrl != null && itemUrl.length() > 0) {
            String itemPath = audioCacheService.getItemPath(itemUrl);
            File audioFile = new File(itemPath);

            result = audioFile.exists();
        }

        return result;
    }

    // True unless the url is the one whose info page last failed
    private boolean canQueryInfoPage(String url) {
        // A null url never qualifies, so a live stream without a uri goes straight to the
        // empty-info path.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the pending type and index first, so the dialog callbacks, onRequestPermissionsResult
     * and onActivityResult can pick them up. The storage permission is requested with the type (1
     * to 3) as request code, and onRequestPermissionsResult switches on it. When the permission is
     * already held the ringtone is set at once and the pending pair is cleared.
     */
    private void requestRingtonePermission(int type, int index) {
        pendingRingtoneType = type;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:                                   // Request system permission
                                        ActivityCompat.requestPermissions(Radio114396.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:                                   // Clear pending data
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {

                // No permission and no reason to explain it, so just request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {            // Permission is already granted, proceed

            switch (type) {
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Opens the system write-settings screen for this package. onActivityResult then gets
     * REQUEST_WRITE_SETTINGS and continues with the storage step through
     * requestRingtonePermission. Declining or cancelling drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingItemIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:                                   // Request system permission
                                Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                requestIntent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                                startActivityForResult(requestIntent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:                                   // Clear pending data
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * One click listener serves both buttons and tells them apart by the button id; the cancel
     * listener covers back and outside taps, so a dismissal always goes through one of them.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone types used as request codes; a denied or empty result just
        // falls through. The pending pair is cleared after every result, including codes handed to
        // the superclass.
        switch (requestCode) {
            case 1:                                                                // Set ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:                                                                // Set notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:                                                                // Set alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if writing is now allowed and a request is pending,
        // the storage step follows; otherwise the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio114396_activity_title);

        // The control stub is inflated before the buttons are looked up, since play, pause and
        // stop live in radio_controls. With NO_ID the inflated root keeps whatever id that layout
        // gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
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

        // The layout manager is set before any setupAdapter call below, which needs it to restore
        // the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAppNameResId(this);
        }

        boolean gettingTrackInfo;

        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means a fetch was running, so the load below uses max age 0
            // just as when the dialog is showing.
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Reapplies the saved track title; without it the player bar would be blank until the
            // next broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;

        // Launch extras are read only on a fresh start, so a recreated activity does not auto-play
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable list is requested with LOAD and arrives later as
        // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion. A fixed list is
        // built at once from the four resource arrays and shown with setupAdapter.
        if (!Radio114396_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio114396_track_types,
                    R.array.Radio114396_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh launch sends 86400000, while a recreation with dialog 2 showing
                // or a fetch pending sends 0.
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? LIST_MAX_AGE_MILLISECS : 0L;
                Intent load = new Intent("com.mivorio.dev516441.app488490.Radio114396.PlaylistManager.action.LOAD",
                        null, this, Radio114396_PlaylistManager.class);
                load.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILE);
                load.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(load);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = LIST_BUILDER_KEY;
                Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Radio114396_track_files,
                        R.array.Radio114396_track_titles, R.array.Radio114396_track_descriptions,
                        R.array.Radio114396_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                setupAdapter();
            }
        } else {
            // While the manager is still busy, the flags are recomputed only on a fresh start,
            // because saved state already carries them; an expansion in progress shows the refresh
            // action.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio114396_track_types, R.array.Radio114396_track_files);
            }

            if (Radio114396_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tints the controls with the toolbar theme color until onToolbarSwatchReady supplies a
        // color.
        applyControlColors(-1);
    }

    /**
     * These are managed dialogs: onCreateDialog runs once per id until removeDialog, while
     * onPrepareDialog runs on every showDialog, which is why the content is filled there.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:                                                // Track info
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:                                                // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes dialog 3, so the next
                // request creates it anew; this happens only while a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the action bar with its own icon; otherwise it is removed.
        if (shareOnActionBar) {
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

        // The refresh item is kept only for expandable lists; a show request made earlier is
        // replayed now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // cancel(true) also interrupts the background work, and clearing the fields stops later
        // results from finding a live fetch.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Go to current track only shows the no_current_track toast and never scrolls.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so setupAdapter restores it when
                // the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio114396");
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

            case R.id.share:
                String shareText = "";

                // Prefers the service's now-playing text, skipping the no_track placeholder, plus
                // the uri for remote items; this comes from the service whether or not it holds
                // our list. Without a current track the list's current item is used, and the app
                // name is the last fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items return false, so the superclass also receives them after the
                // mode is applied.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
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
    public void onPause() {
        super.onPause();
        // Saved on every pause so the next onCreate or adapter rebuild can scroll back to the same
        // row.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each optional section (artist, album, year, shoutcast, description) is shown only
            // for non-empty text, with its heading and line hidden or shown together. A missing
            // title shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position of the info dialog
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out its new
                            // text; scrolling now would be clipped by the old content height.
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams query stream info unless their uri is the one stored in
                // lastBadHtml, in which case an empty StreamInfo is shown at once.
                if (item.type.isLiveStream()) {
                    if (canQueryInfoPage(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoCallback(this, item));
                        currentTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                pendingItem = item;
                MetadataResultCallback metadataCallback = new MetadataResultCallback(this, item);

                // Assets are opened relative to the playlist folder. Example: folder "audio" and
                // uri "a.mp3" open "audio/a.mp3"; a null or empty folder opens "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
                    currentTask = assetTask;

                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        currentTask = null;
                        pendingItem = null;

                        // On an open failure the dialog switch is posted, so removeDialog and
                        // showDialog run after onPrepareDialog returns; dialog 2 then shows only
                        // title and description.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Anything that is neither a live stream nor an asset is treated as a url and
                // fetched with UrlInfoTask.
                UrlInfoTask htmlTask = new UrlInfoTask(metadataCallback);
                currentTask = htmlTask;
                htmlTask.execute(new String[]{item.uri});
                return;
            }

            // With no item there is nothing to fetch, so the progress dialog is removed on the
            // next message and the case is logged.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }

            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * The task and pending item are cleared at once, and the dialog swap is posted to the main
     * handler, so a background caller never touches the dialogs directly.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEvent("Radio", "Show Track Info", canQueryInfoPage(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;

        // StreamInfo.empty() is compared by identity and handled like null. Otherwise the song
        // title is appended after a blank line: "Radio X" with song "Y" becomes "Radio X", two
        // separators, "Y". Status 0 reads as offline, any other value as online, followed by
        // listener counts and bitrate.
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked, so values left from an earlier media item do not
        // show up in stream info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on restart only for expandable lists.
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each key written here is read back in onCreate under the same name, including the
        // "LastBad7Html" spelling; a renamed key would lose that value silently.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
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
        super.onStart();
        // Reloads the player type preference on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent with PLAYER_TYPE 3 is bound with BIND_AUTO_CREATE; audioService is set
        // only once playbackConnection reports the connection.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and set to null in onStop, so the null test
        // pairs every registration with one unregistration.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114396.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114396.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114396.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Usually finds no connected service yet; onServiceConnected repeats the update once the
        // binding completes.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved on stop unless the manager is already saving it, which avoids two
        // overlapping writes of the same file.
        if (playlistExpandable && !Radio114396_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // onServiceConnected starts the timer again after the next onStart if still paused.
        if (blinkHandler != null && timeCurrentView != null) {
            blinkHandler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Unbinding resets serviceBinding as well, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // The progress runnable may be queued on either view, so it is removed from both.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // Clearing the cached views makes updatePlayerUi and the Stopped and position handlers
        // look them up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
        // A background of -1 leaves the control bar color unchanged; a control color of -1 makes
        // applyControlColors fall back to the theme text color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyControlColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // All service broadcasts are ignored unless the service holds our list, so another
            // screen's playback does not change this player bar.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to hold an exact PlaybackState name; a missing
                    // or unknown value throws.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    switch (playbackState) {
                        // Preparing shows the new title and the pause button at once and resets
                        // seek bar and time to zero before playback starts.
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

                        case Playing:
                            // Playing goes through updatePlayerUi, which restarts the one-second
                            // progress poll.
                            updatePlayerUi();
                            updatePlayPauseButtons(true);

                            if (blinkHandler != null && timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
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

                            // On stop the title is cleared, unless it already shows the no_track
                            // placeholder, which stays.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;

                        default:
                            break;
                    }

                    // The rows' cache states follow the player.
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Radio114396.this;
                    cacheSyncTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        // The position comes in SEEK_POSITION and defaults to 0 when absent;
                        // without a seek bar only the time text changes.
                        int progress = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        int progress = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);

                        setTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes the no_track placeholder. While the service is stopped
                    // a new text is blanked, unless the current title is the placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");

                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored before the view lookup, so it survives into saved state even when the
        // layout has no title view.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void playTrack(int index) {
        // Our current index moves first, so the row highlight follows even when nothing can be
        // played.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        Object item = null;

        // The adapter's item confirms that the index maps to a row; nothing is sent without both
        // an item and a service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the following updatePlayerUi look it up again
            // and write the new title.
            trackTitleView = null;

            // If the service is not bound, the play intent is also used to bind, and
            // onServiceConnected then refreshes the player.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * and a phone for the ringtone type. Each failure shows its own long toast. The work is then
     * handed to SetRingtoneService with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setRingtoneFromItem(int index, int type) {
        final boolean mounted = isExternalStorageMounted();

        if (mounted) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent launchSaveIntent = new Intent(this, SetRingtoneService.class);
                    launchSaveIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
                    launchSaveIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    launchSaveIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(launchSaveIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any value other than the three RingtoneManager types; every caller here passes
     * one of those constants.
     */
    private String getRingtoneTypeName(int type) {
        String result = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return result;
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

    // Hands the new playlist to the service, keeping the current track if it is the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service has no list yet, the new
        // one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.ensureLoaded();

                // The field playlist is already the new list when the receivers call this. If the
                // service's list matches it, no index is carried over. If the service holds an
                // unrelated list, the method returns and the service keeps it.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's old index is kept if it still points at the service's current
                    // item; otherwise that item is looked up in the new list, first as an item and
                    // then by uri. Example: old index 4 holds X but the service plays Y, and Y is
                    // found at 2, so the new list's current index becomes 2.
                    int newIndex = oldPlaylist.getCurrentIndex();

                    if (newIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();

                        if (ai != null) {
                            newIndex = newPlaylist.indexOf(ai);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(ai.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // If the item is not found, the new list keeps the index it was built with.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The playback state is copied whenever the service had a list, so the new list
                // reports paused or playing correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app488490.Radio114396.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when a service exists and
                // either has no list or holds one equal to our old list. Example: a service with a
                // null list gives true, so it is handed the loaded list below.
                boolean isPlayingOurPlaylist = (audioService != null && !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio114396_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    // The loaded list takes the stored repeat mode (default "OFF") and the
                    // effective shuffle mode. It is then synced to the service, shown, and saved
                    // back through the manager.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupAdapter();
                    savePlaylist();

                    if (isPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerUi();

                    // Paused playback of the new list restarts the blink, as onServiceConnected
                    // does.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.Radio114396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so a fresh one is expanded from resources; its
                // result returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app488490.Radio114396.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingOurPlaylist = (audioService != null && !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio114396_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Same hand-over as for a loaded list, but without savePlaylist, since the
                    // EXPAND request already asked the manager to save after expanding.
                    syncServicePlaylist(playlist);
                    setupAdapter();

                    if (isPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshItem();
            } else if ("com.mivorio.dev516441.app488490.Radio114396.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.Radio114396.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold a PlaylistStatus name; only ERROR_EXPANDING changes
                // anything, by hiding the refresh progress.
                String status = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus result = PlaylistStatus.valueOf(status);

                    switch (result) {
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
     * The list goes to the manager through the static setLoadedPlaylist, then SAVE is sent for the
     * shared file name.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.mivorio.dev516441.app488490.Radio114396.PlaylistManager.action.SAVE", null, this,
                Radio114396_PlaylistManager.class);
        save.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILE);

        Radio114396_PlaylistManager.setLoadedPlaylist(playlist);
        startService(save);
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the player. It runs
     * in the background, reads the activity's fields through activity (which must be set before
     * execute), and returns whether any record changed. onPostExecute redraws the rows on the UI
     * thread only then, and not after cancellation.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio114396 activity;

        @Override
        protected final Object doInBackground(Object[] data) {
            boolean changed = false;
            boolean playingOurPlaylist = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // With the cache disabled, cachedPathExists is always false, so every cached flag
                // is cleared and every DOWNLOADED item is reset to NONE.
                boolean cacheDeletable = CacheSettings.isCacheEnabled();
                boolean cacheDownloadable = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    playingOurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another list, AudioItem.empty() serves as the
                    // comparison item, so isSameAs has something to check against.
                    AudioItem currentItem = playingOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();

                    // The loop also checks isCancelled, so onStop's cancel ends the scan early.
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean active = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isItemKnown(url)) {
                            CacheItem cached = activity.audioCacheService.getItem(url);

                            // A cached flag whose file has gone is cleared. A DOWNLOADED item
                            // without the flag regains it if the file exists and drops to NONE if
                            // not.
                            if (cached.cached) {
                                boolean cachedPathExists = (cacheDeletable && activity.isInCache(cached.fileName));

                                if (!cachedPathExists) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {    // Make sure downloaded items still exist
                                boolean cachedPathExists = (cacheDeletable && activity.isInCache(cached.fileName));

                                if (cachedPathExists) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cached.state;

                            // With auto download on, QUEUED items are downloaded unless they are
                            // live streams or not downloadable.
                            if (cacheDownloadable && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!playingOurPlaylist || !active) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The active item mirrors the player: STREAMING or PLAYING while playing,
                        // PAUSED while paused; a stopped player leaves its record unchanged.
                        // Example: streaming A is set to STREAMING, and an old PLAYING record for
                        // B became STOPPED above.
                        if (playingOurPlaylist && active) {        // Currently playing, reflect playing state in cache
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState itemState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

                                activity.audioCacheService.setItemStatus(url, itemState);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks can run; player states are left
                    // alone.
                    int itemCount = activity.playlist.size();

                    // No audio service, so we can only check if a cached item still exists
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        if (activity.audioCacheService.isItemKnown(url)) {
                            CacheItem cached = activity.audioCacheService.getItem(url);

                            if (cached.cached) {
                                boolean cachedPathExists = (cacheDeletable && activity.isInCache(cached.fileName));

                                if (!cachedPathExists) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {    // Make sure downloaded items still exist
                                boolean cachedPathExists = (cacheDeletable && activity.isInCache(cached.fileName));

                                if (cachedPathExists) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object dataObject) {
            // doInBackground always returns an autoboxed boolean, so the cast holds.
            Boolean changed = (Boolean) dataObject;

            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    static final class StreamInfoCallback implements StreamInfoTask.Callback {
        final Radio114396 owner;
        final AudioItem item;

        StreamInfoCallback(Radio114396 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override public final void onStreamInfo(StreamInfo info) {
            // Forwards the result to showTrackInfo, which clears the fetch state and swaps the
            // dialogs on the main handler.
            owner.showTrackInfo(item, info);
        }

        /**
         * Only error codes -3 and -1 keep the returned HTML on the owner. Other errors are dropped.
         */
        @Override public final void onError(String html, int errorCode) {
            if (errorCode == -3
                    || errorCode == -1) {
                owner.lastBadHtml = html;
            }
        }
    }

    static final class MetadataResultCallback implements MetadataCallback {
        final Radio114396 owner;
        final AudioItem item;

        MetadataResultCallback(Radio114396 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /**
         * A null result still shows dialog 2, with empty artist, album and year.
         */
        @Override public final void onMetadata(MediaMetadata md) {
            // The progress dialog is removed before the result fields are written;
            // showingTrackInfo must be true before showDialog(2), because onPrepareDialog fills
            // the dialog only when it is.
            owner.removeDialog(3);
            owner.currentTask = null;

            owner.trackInfoTitle = item.title;
            if (md != null) {
                owner.trackInfoArtist = md.artist;
                owner.trackInfoAlbum = md.album;
                owner.trackInfoYear = md.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;

            owner.showingTrackInfo = true;
            owner.pendingItem = null;
            owner.showDialog(2);

            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
        }
    }

    static final class TrackInfoFallbackRunnable implements Runnable {
        final Radio114396 owner;
        final AudioItem item;

        TrackInfoFallbackRunnable(Radio114396 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /**
         * Shows dialog 2 with only the item's title and description.
         */
        @Override public final void run() {
            // Clears the fetch state and resets every field onPrepareDialog reads, so nothing from
            // an earlier dialog remains; showingTrackInfo is set before showDialog for the same
            // reason as in MetadataResultCallback.
            owner.removeDialog(3);
            owner.currentTask = null;
            owner.pendingItem = null;
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);

            Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    static final class TrackInfoErrorToastRunnable implements Runnable {
        final Radio114396 owner;

        TrackInfoErrorToastRunnable(Radio114396 owner) {
            this.owner = owner;
        }

        /**
         * Removes dialog 3 and shows a long toast instead of track info.
         */
        @Override public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
