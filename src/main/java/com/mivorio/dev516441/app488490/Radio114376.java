/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback by binding to AudioService
 * and caching by binding to AudioCacheService. Both bindings and three local broadcast receivers
 * are set up in onStart and torn down in onStop. The playlist is either built at once from
 * resource arrays in onCreate, or loaded and expanded by Radio114376_PlaylistManager and handed
 * back through PlaylistManagerReceiver, which then syncs it into the audio service.
 * AudioServiceReceiver turns player state broadcasts into button, title and time updates and
 * starts a CacheSyncTask that reconciles each row's cache state with the files on disk and the
 * player. Context-menu actions cover track info dialogs fetched by async tasks, sharing, caching
 * and downloading, and ringtone, notification or alarm sounds, which go through a write-settings
 * step and a storage-permission step whose pending request is held in fields across the round
 * trips.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so every user action on a row or button comes back to
 * a method of this class.
 */
public class Radio114376 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Static
    private static final int STORAGE_PERMISSION_RINGTONE_REQUEST = 1;
    /**
     * The three storage request codes also serve as the value kept in pendingRequestCode while a
     * permission round trip is in progress; requestRingtonePermission and
     * onRequestPermissionsResult both switch on them to pick the RingtoneManager sound type.
     */
    private static final int STORAGE_PERMISSION_NOTIFICATION_REQUEST = 2;
    private static final int STORAGE_PERMISSION_ALARM_REQUEST = 3;
    /**
     * Passed to startActivityForResult when opening the system write-settings screen and matched
     * in onActivityResult to resume the ringtone flow.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog builds each once and
     * onPrepareDialog fills or starts work for it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;

    /**
     * Context-menu actions travel as the menu item's group id while its item id carries the row
     * position. onCreateItemContextMenu adds only the track info, ringtone, notification, alarm
     * and share groups; onContextItemSelected also has branches for the cache, download and
     * playback groups.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_CACHE = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_RESUME_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_REWIND_TRACK = 18;
    private static final int CONTEXT_MENU_DELETE_CACHE = 19;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate so an open or loading
     * track info dialog survives recreation.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle keys for the refresh-spinner and refresh-menu state, restored in onCreate before the
     * options menu is created.
     */
    private static final String KEY_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Keys in the activity's own preferences file written by saveListState; restoreListScroll
     * reads the list index back to scroll the list.
     */
    private static final String POS_LIST_INDEX = "listIndex";
    private static final String POS_PLAYER_STATE = "playerState";
    private static final String POS_CURRENT_TRACK = "currentTrack";

    /**
     * Intent extra naming a track to start on launch; onCreate reads it only when there is no
     * saved state and uses -1 when it is absent.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * progressUpdater reposts itself at this interval while the service reports it is playing, so
     * the time display advances once a second.
     */
    private static final int UPDATE_INTERVAL_MS = 1000;
    /**
     * Shared by every instance and consulted by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * setRingtone checks this before starting SetRingtoneService and otherwise shows a toast
     * naming the sound type.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Yields "radio_event": the literal is lowercased and the suffix appended.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The activity's copy of the playlist. It can be replaced by the service's own instance when
     * both hold the same playlist (onServiceConnected) or by the manager's result
     * (PlaylistManagerReceiver), so holding other references to it across those events is
     * unreliable.
     */
    private Playlist playlist;
    /**
     * Starts at -1 and onCreate fills it from AppUtils.getAppNameResId; share falls back to the
     * app name for this index when no track text can be built.
     */
    int stationIndex = -1;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle; saved across recreation and compared with the no_track
     * string by the Stopped and now-playing branches of AudioServiceReceiver.
     */
    private String statusText;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; the uses below check it
     * against null first, directly or through isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private TrackInfoLoader cacheRequest;

    private View trackInfoView;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The most recently started sync task; AudioServiceReceiver replaces it on each state change
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; while it is null showRefreshSpinner
     * records progressPending so the spinner can be shown once the menu exists.
     */
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification; playback of track 0 is
     * attempted once the playlist and the service are both available, then the flag is cleared.
     */
    private boolean autoPlayPending;
    /**
     * Set when the spinner was asked for before refreshMenuItem existed; onCreateOptionsMenu
     * replays it.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast so each new message replaces the text of the same toast
     * rather than stacking new ones.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyThemeColors, which onCreate calls; the starting value stays only if
     * neither a text colour nor a toolbar theme is available.
     */
    private int accentColor = -536870913;
    private int toolbarTintColor = -536870913;
    /**
     * Set from the palette swatch in onToolbarSwatchReady and painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * serviceBound is set once the connection arrives; serviceBinding is set as soon as
     * bindService is issued, so onStart does not bind a second time while a connection is still
     * pending. onStop clears both.
     */
    private boolean serviceBound = false;
    /**
     * Taken from bindService's return value, so it is true as soon as the bind is accepted, before
     * cacheConnection delivers the service.
     */
    private boolean cacheBound;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context-menu entries and the handling of their selections;
     * ringtone, notification and alarm start false while share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Controls whether onCreateOptionsMenu shows the share action in the toolbar or removes it.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Set when a configuration change retains the instance and reset in onPause.
     */
    private boolean retainingInstance;

    protected LinearLayoutManager layoutManager;

    /**
     * Toggled by each blinkTimer tick to alternate the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate, -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index to start once playback is possible; cleared after the first attempt in
     * onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrackIndex = -1;

    // These are copies of everything in the track info dialog, so we can restore them when the
    // activity is recreated by orientation change.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; saved as a parcelable so that after recreation onCreate
     * sees the fetch was in progress and forces a fresh playlist load.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, cancelled when the loading dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog is open; its OK button and cancel listener clear it, and
     * onCreate restores it from the bundle.
     */
    boolean showingTrackInfo;

    volatile String lastBadHtml; // so we don't keep trying to retrieve it if it fails

    protected RecyclerView recyclerView;

    /**
     * Keep the requested action and row across the confirm dialog, the system settings screen and
     * the permission prompt; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Builds the share text for a row. Example: title "Song", artist "Ann", album empty, year
     * "1999" gives "Song (Ann, 1999)"; a remote item then gets " " plus its uri appended.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String art = item.artist;
                String alb = item.album;
                String yr = item.year;
                boolean haveArt = art != null && art.length() > 0;
                boolean haveAlb = alb != null && alb.length() > 0;
                boolean haveYr = yr != null && yr.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; each later part is prefixed by ", " only after an earlier one.
                if (haveArt || haveAlb || haveYr) {
                    label += " (";
                    if (haveArt) {
                        label += art;
                        if (haveAlb) {
                            label += ", " + alb;
                        }
                        if (haveYr) {
                            label += ", " + yr;
                        }
                    } else if (haveAlb) {
                        label += alb;
                        if (haveYr) {
                            label += ", " + yr;
                        }
                    } else if (haveYr) {
                        label += yr;
                    }
                    label += ")";
                }
                // Remote items carry their address in the text so the recipient can reach the
                // stream.
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                label = "";
                if (item.uri != null && item.uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        // The label is always wrapped in the listening_to format, so a null item or an item with
        // neither title nor uri still yields that text with an empty argument.
        return getString(R.string.listening_to, label);
    }

    /**
     * Second step of setting a sound after write-settings access is confirmed. It records the
     * request, then either sets the sound at once when storage permission is already granted, or
     * asks for it; the answer arrives in onRequestPermissionsResult, which uses the stored
     * pendingTrackIndex.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // We have to request permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Ask for an explanation if needed
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The OK and Cancel buttons share this listener, so which tells
                                // them apart; OK asks again with the stored request code and
                                // anything else clears the pending request so a later result does
                                // nothing.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Try again
                                        ActivityCompat.requestPermissions(Radio114376.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing with back or an outside touch also drops the pending
                                // request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // request the permission. Result comes back in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already held, so the sound is set directly; a code not in the three
            // cases does nothing but still clears the pending state.
            switch (requestCode) {
                case STORAGE_PERMISSION_RINGTONE_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case STORAGE_PERMISSION_NOTIFICATION_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case STORAGE_PERMISSION_ALARM_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Applies the order to the activity's playlist and, if bound, to the service's playlist, then
     * commits it under PLAYLIST_MODE so getPlayOrder returns it from then on. The toast appears
     * only for non-empty text; the options-menu paths pass null.
     */
    private void setPlayOrder(Playlist.ShuffleMode order, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = order;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, so getPlayOrder can rebuild it with valueOf.
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern as setPlayOrder: service, activity playlist, then REPEAT_MODE in preferences,
     * which the repeat indicator cycle and PlaylistManagerReceiver read back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Called from a StreamInfoTask callback or directly with StreamInfo.empty(). It clears the
     * task state and posts the dialog work to the handler, which belongs to the thread that
     * created the activity.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The loading dialog is removed before the info dialog is shown so one
                    // replaces the other.
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    String shoutcast = "";
                    // Compared by reference, so only the very instance returned by
                    // StreamInfo.empty() is treated as empty, along with null.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        // Example: item title "Station" and song title "Tune" give "Station", a
                        // blank line, then "Tune".
                        String eol = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online text; each following line fills a
                        // string resource with the listener and bitrate numbers from the stream
                        // info.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + eol + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + eol + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + eol + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are reset so values from an earlier dialog never
                    // show; onPrepareDialog hides sections whose text is empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog runs onCreateDialog; every showDialog then runs
                    // onPrepareDialog, which copies these fields into the views.
                    showDialog(DIALOG_TRACK_INFO);
                    // The event label is chosen by isNewBadHtml for the item's uri.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Receives the audio service; it may also be connected by playTrack's bind, so it both
     * refreshes the UI and reconciles playlists and pending autoplay.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service comes from the binder's serviceRef and may be null, which the checks
            // that follow allow for.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;
            refreshNowPlayingUi();
            if (audioService != null) {
                // A paused player playing this playlist resumes the blinking time display.
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState
                        .Paused &&
                        blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // If the current playlist is also the playlist used by the audio service,
            // set up our copy of the playlist to match.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds the same non-empty playlist, its instance is
                // adopted so both share the current index and state; if it holds none, ours is
                // installed. A different non-empty playlist in the service is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }

                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // True when the player is stopped, or when it is paused on a different playlist
                // (&& binds tighter than ||); a paused player on this same playlist is not
                // restarted.
                boolean canStart = audioService.isStopped() || audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist());
                // An explicit launch index wins over the default autoplay of track 0; both are
                // cleared whether or not playback started, so autoplay happens at most once.
                if (autoPlayTrackIndex >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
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
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is switched to its working file and asked to preload this
            // activity's cache file as soon as it connects.
            ServiceBinder b = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio114376_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Resets the binding flag so onStart binds again.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible, producing the paused blink;
     * callers stop it and force the view visible when playback resumes or stops.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Finds the time view lazily; when the layout has no such view the text is silently dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist to the index and looks the item up through the adapter, so it needs the
     * adapter installed by refreshPlaylistView. Without a bound service only the index changes.
     * Otherwise the service gets the playlist and a play intent with the index, sent with
     * startService so the service keeps running independent of the binding.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);


                startService(intent); // Start the playing
                // Clearing the view makes refreshNowPlayingUi look it up again and reapply the
                // now-playing text, which it only does when the view is null.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    // Binding here covers playback started before onStart's bind has completed;
                    // onServiceConnected then refreshes the UI.
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshNowPlayingUi();
                }
            }
        }
    }

    /**
     * Records statusText before touching the view so the text survives recreation even when the
     * view is absent.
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
     * Polls the service position and shows it. A position of -1 means none and shows "0:00". The
     * runnable reposts itself only while the service is playing, so the loop ends on pause or
     * stop; onStop removes it from both views it may be queued on.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, UPDATE_INTERVAL_MS);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, UPDATE_INTERVAL_MS);
                    }
                }
            }
        }
    };

    /**
     * Transport and mode buttons; ids not listed fall through without effect.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the playlist to the service and starts its current index, or 0 when
                // there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio114376");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist it moves the track itself; otherwise
                // only the activity's index moves and the list is redrawn to show the new
                // selection.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, reading the current one through
                // getPlayOrder.
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // stored mode or OFF when none is stored.
                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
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

    /**
     * Returning from the system write-settings screen. The grant is re-checked with
     * canWriteSettings rather than read from resultCode; if granted the flow continues to the
     * storage-permission step with the stored request, otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Context-menu items carry the playlist position as the item id and the action as the group
     * id, as added in onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) { // -1 means none of our ListItems was selected
            return super.onContextItemSelected(item);
        }

        // The group id selects the action; every handled action returns true.
        int contextType = item.getGroupId();
        switch (contextType) {
            // The item is stored before the loading dialog opens because onPrepareDialog reads
            // pendingTrackInfoItem to start the fetch.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        this.showDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }
                break;
            // Setting a sound needs two grants in order: write-settings access first, then storage
            // permission. Each path stores the request so it can resume after the user answers.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_RINGTONE_REQUEST, index);
                    } else {
                        requestRingtonePermission(STORAGE_PERMISSION_RINGTONE_REQUEST, index);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (notificationAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_NOTIFICATION_REQUEST, index);
                    } else {
                        requestRingtonePermission(STORAGE_PERMISSION_NOTIFICATION_REQUEST, index);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (alarmAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_ALARM_REQUEST, index);
                    } else {
                        requestRingtonePermission(STORAGE_PERMISSION_ALARM_REQUEST, index);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE: {
                // The share text is the row's label, sent as a plain-text ACTION_SEND; nothing is
                // started when the item or playlist is missing.
                if (shareAllowed) {
                    // This gets the string for the share text, built from the item's details
                    String text = "";
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            text = buildTrackLabel(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, stationIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Cache and play: builds a play intent for the row that carries the playlist id, the
            // manager's action prefix, the title and a pending intent that reloads the saved
            // playlist JSON, and hands it to the cache service to fire after the download.
            case CONTEXT_MENU_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams can be cached.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent intent;
                        // Separate request codes from RequestCodes.next keep the play and load
                        // PendingIntents from being matched to each other or to earlier ones.
                        int requestCode = RequestCodes.next();
                        Playlist errorPlaylist = playlist;
                        String errorTitle = audioItem.title;
                        intent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                        if (errorPlaylist != null) {
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", errorPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114376_PlaylistManager
                                .getActionPrefix());
                        if (errorTitle != null && !errorTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE",
                                    errorTitle);
                        }
                        Intent loadIntent = Radio114376_PlaylistManager.createLoadIntent(this,
                                "Radio114376_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode,
                                intent,
                                0);
                        if (playIntent != null) {
                            // A bound cache service is called directly; otherwise the download is
                            // requested by intent with autoplay and the same play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            String eventName = getAnalyticsEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio114376");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only, without autoplay; it goes through the bound service if there is one,
            // otherwise through a DOWNLOAD intent.
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case CONTEXT_MENU_CANCEL_CACHE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Play and resume both restart through playTrack and log the same event.
            case CONTEXT_MENU_PLAY_TRACK:
            case CONTEXT_MENU_RESUME_TRACK: {
                playTrack(index);
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio114376");
                break;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds; other rows are ignored.
            case CONTEXT_MENU_PAUSE_TRACK:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_STOP_TRACK:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewind stops the current track and resets the stored progress to 0; for any other
            // row it only resets the progress, which needs the bound cache service. The list is
            // redrawn to show the change.
            case CONTEXT_MENU_REWIND_TRACK:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Deleting the cached file goes through the bound service or, when unbound, a DELETE
            // intent to the cache service.
            case CONTEXT_MENU_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Groups not handled here are passed to the superclass.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order matters: views and the list are set up before saved state is applied, because
     * setTrackTitle and refreshPlaylistView need them, and the playlist is obtained last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio114376_activity_title);

        // The music controls stub is inflated with the radio layout; the stub is hidden if
        // inflation yields nothing.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // Specify the id we want to give the inflated stub
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each transport button is wired to onClick only if the layout has it.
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

        // Fixed size lets the RecyclerView skip re-measuring itself when only adapter contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean refreshTrackInfo = false;
        if (stationIndex == -1) {
            stationIndex = AppUtils.getAppNameResId(this);
        }

        boolean fromNotification = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A saved pending item means a fetch was under way, which later forces a fresh
            // playlist load.
            refreshTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Reapplies the saved title; setTrackTitle also restores statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(KEY_PROGRESS_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start so recreation does not replay an autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is wanted only on a fresh launch that did not come from a notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If our playlist manager is busy, we will get our playlist from one of its broadcasts
        if (!Radio114376_PlaylistManager.isLoading(this)) {
            // Expandable playlists go through the manager service; others are built right here
            // from the resource arrays.
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio114376_track_types,
                            R.array.Radio114376_track_files);
            // If the playlist is supposed to be expandable, request the manager to either
            // load it or expand it
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to a day old is fine, unless track info is being shown or fetched
                long maxPlaylistAge = 1000 * 60 * 60 * 24;
                // A saved playlist up to 86,400,000 ms old may be reused; with the info dialog
                // open or its fetch pending the age limit becomes 0.
                if (showingTrackInfo || refreshTrackInfo) {
                    maxPlaylistAge = 0;
                }
                // The manager answers with a LOADED, NOT_LOADED or ERROR broadcast, handled by
                // PlaylistManagerReceiver, which onStart registers.
                intent = new Intent("com.mivorio.dev516441.app488490.Radio114376.PlaylistManager.action.LOAD", null, this,
                        Radio114376_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME",
                        "Radio114376_playlist.json");
                intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
                startService(intent); // Load and/or expand the playlist
            } else {
                // Builds the playlist synchronously from the file, title, description and type
                // arrays and shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander
                        (this);
                expander.path = "Radio114376/radio_playlist_30";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Radio114376_track_files,
                        R.array.Radio114376_track_titles,
                        R.array.Radio114376_track_descriptions,
                        R.array.Radio114376_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlayOrder();
                // Repeat is always OFF for a freshly built playlist; the stored repeat mode is
                // applied only when the manager's playlist arrives.
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so the playlist arrives by broadcast. Expandability is
            // recomputed only on a fresh start because a recreation restored it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array
                        .Radio114376_track_types, R.array
                        .Radio114376_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio114376_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet, so this records progressPending and
                // onCreateOptionsMenu shows the spinner.
                showRefreshSpinner();
            }
        }

        // Makes the volume keys adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Runs once per dialog id until removeDialog discards it. The track info view is kept in
     * trackInfoView for onPrepareDialog and for the scroll position saved in onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears the flag so it is not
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
            case DIALOG_LOADING_TRACK_INFO:
                // An indeterminate spinner shown while onPrepareDialog's task fetches the info.
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the running fetch and forgets the item so its callback
                        // no longer matters.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share is forced to always show as an action with its icon; refresh is kept only when the
     * playlist can be refreshed, and a spinner requested earlier is shown now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled
        ) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                int policy = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareMenuItem.setShowAsAction(policy);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(policy);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Make sure it's hidden
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshSpinner();
            }
        } else {
            // Clearing the reference makes later showRefreshSpinner calls fall back to
            // progressPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info fetch, stops blinking and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Negative positions carry no row and are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        String eventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio114376");
    }

    /**
     * Each entry carries the row position as its item id and its action as the group id, which
     * onContextItemSelected decodes. Invalid positions get no menu entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio.
            if (ringtoneAllowed && isTelephonyAvailable()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114376_activity_title);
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
        // Delegates to the shared parentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId;
        switch (itemId = item.getItemId()) {
            // This item always just reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(Radio114376.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list can return to it.
                saveListState();
                startPlaylistExpand();

                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio114376");
                Analytics.trackEvent("Radio", "Refresh", null);

                break;
            case R.id.share:
                String text = "";

                // Share prefers the service's now-playing text, unless it is the no_track
                // placeholder, and appends the stream address for remote items; otherwise the
                // playlist's current item is used, and finally the station name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildTrackLabel(audioItem);
                }
                // Fall back to station name if there is no track text
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, stationIndex));
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            // The repeat items act only when a playlist exists; otherwise the superclass gets the
            // item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // The shuffle items apply the order but still report unhandled, so the superclass also
            // receives them.
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saving on every pause lets refreshPlaylistView scroll back to the same rows later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For track info, each of artist, album, year, stream stats and description shows heading,
     * divider and text only when its text is non-empty and hides all three otherwise. For loading,
     * it starts the task that fetches the info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title is replaced by the no-title string.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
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

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier could be clamped to the old content height.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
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
        } else if (id == DIALOG_LOADING_TRACK_INFO) {
            // Start an asynchronous task to retrieve the info of the selected item
            final AudioItem pendingItem = pendingTrackInfoItem;
            if (pendingItem != null) {
                // Live streams query the stream's status page unless that address failed last
                // time; then the dialog opens at once with empty stream info.
                if (pendingItem.type.isLiveStream()) {
                    if (isNewBadHtml(pendingItem.uri)) {
                        pendingTrackInfoItem = pendingItem;
                        StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
                            @Override
                            public void onStreamInfo(final StreamInfo metadata) {
                                showTrackInfo(pendingItem, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Recording the failing address makes isNewBadHtml false for it,
                                // so the next request skips the fetch.
                                lastBadHtml = pendingItem.uri;
                            }
                        };
                        StreamInfoTask shoutcastTask = new StreamInfoTask(callback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{pendingItem.uri});
                    } else {
                        showTrackInfo(pendingItem, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = pendingItem;
                    // Other items are read for media metadata: from the app's assets when the item
                    // is an asset, otherwise from its address.
                    MetadataCallback callback = new Radio114376_MediaMetadataCallback(this, pendingItem);
                    if (pendingItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            AssetFileDescriptor afd;
                            String fileName = pendingItem.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            String pathname;
                            // The asset path is the playlist folder plus the file name; for
                            // example folder "music" and uri "a.mp3" give "music/a.mp3", and with
                            // no folder the uri is used as is.
                            if (folderName != null && !"".equals(folderName)) {
                                pathname = folderName + "/" + fileName;
                            } else {
                                pathname = fileName;
                            }
                            // Assume the item is in the assets.
                            afd = getAssets().openFd(pathname);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                                        Toast.makeText(Radio114376.this,
                                                getString(R.string.error_cannot_get_track_metadata, pendingItem.title),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask htmlTask = new UrlInfoTask(callback);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{pendingItem.uri});
                    }
                }
            } else {
                // Nothing to fetch, for example after a restore without an item, so the loading
                // dialog is removed and an error event logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    });
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Result of the storage-permission request. A grant sets the sound for the stored row; a
     * denial or empty result does nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_RINGTONE_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case STORAGE_PERMISSION_NOTIFICATION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case STORAGE_PERMISSION_ALARM_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh ads when the activity comes back.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that this instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is stored only while a fetch is pending, so onCreate can tell the two cases
        // apart by its presence.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the open dialog so onPrepareDialog can restore it
        // after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_PROGRESS_PENDING, progressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services and registers the three local receivers. Each receiver is registered
     * only while its field is null, so repeated onStart calls never register twice; onStop undoes
     * all of it.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The START intent only creates or binds the service; playback begins later through
        // playTrack or the play button.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114376.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114376.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114376.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Updates the UI at once when the service is already bound; otherwise onServiceConnected
        // does it.
        refreshNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, then cancels the sync
     * task, unbinds both services, unregisters the receivers, stops the progress loop and drops
     * cached views so they are looked up afresh.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Radio114376_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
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
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (currentTimeView != null) {
            // The progress runnable may be queued on either view, so both are cleared.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // A null title view makes the next refreshNowPlayingUi re-read the now-playing text.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour; the controls then keep their background.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Picks the accent colour from the given text colour or, for -1, from the toolbar theme, then
     * tints the play, pause and stop icons and colours the title and time text with it.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            // No color given, so take it from the toolbar theme
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = textColor;
        }
        toolbarTintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The tint starts as the accent and is replaced by the theme's accent colour when a
            // toolbar theme resolves.
            toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Empty or null messages are ignored.
     */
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
     * Before API 23 write-settings access needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Assumes telephony when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as
     * missing.
     */
    private boolean isTelephonyAvailable() {
        boolean available = true;
        TelephonyManager tele = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (tele != null) {
            int phoneType = tele.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                available = false;
            }
        }
        return available;
    }

    /**
     * First step of setting a sound: stores the request, then OK opens the system write-settings
     * screen for this package, whose result returns to onActivityResult; any other answer drops
     * the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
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
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String dialogText, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(dialogText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for ringtones, that telephony is present; each failure
     * shows its own toast. Otherwise SetRingtoneService receives the item, the playlist folder and
     * the sound type.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Let the SetRingtoneService set the sound
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types passed by setRingtone's callers are accepted; any other
     * type throws IllegalArgumentException.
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * A named preferences file for shuffle and repeat modes, separate from the activity's own
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", MODE_PRIVATE);
    }

    /**
     * An order chosen from the menu wins; otherwise the playlist's, then the service's, then
     * SEQUENTIAL. A stored name that matches no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        // The order chosen from the menu (setPlayOrder) comes first.
        String storedOrder = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode order = storedOrder != null ? Playlist.ShuffleMode.valueOf(storedOrder) : null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Gives the manager a base playlist built with the same path, source and modes as onCreate,
     * plus the resource array ids to expand from, and asks it to save afterwards. The spinner
     * stays until an EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114376.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio114376_PlaylistManager
                .class);
        Playlist.PlaylistExpander loader = new Playlist.PlaylistExpander(this);
        loader.path = "Radio114376/radio_playlist_30";
        loader.source = Playlist.PlaylistSource.AUTOMATIC;
        loader.shuffleMode = getPlayOrder();
        loader.repeatMode = Playlist.RepeatMode.OFF;
        loader.ownerClassName = getClass().getName();
        // The playlist is handed over through the manager's static slot because it is not put in
        // the intent.
        Radio114376_PlaylistManager.setCurrentPlaylist(loader.build());
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114376_track_files);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114376_track_titles);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio114376_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114376_track_types);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114376_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent); // Tell the manager to expand the playlist
        showRefreshSpinner();
    }

    /**
     * Installs the adapter the first time and swaps its playlist afterwards, restores the scroll
     * position, then runs pending autoplay when the service is bound. Without a service the
     * autoplay flags stay for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio114376));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                // Starts only when the player is stopped or paused on a different playlist; the
                // launch index is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                // Start new, or continue playing into new.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            } else {
                // With no autoplay pending there is nothing more to do.
                return;
            }
            // Reached after either autoplay branch, so the default autoplay is also cleared once
            // tried.
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the saved first visible row, or to 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(POS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(POS_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(POS_PLAYER_STATE, playlist
                                .playbackState.name());
                        editor.putInt(POS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent asks it
     * to write the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114376.PlaylistManager.action.SAVE",
                null, this,
                Radio114376_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114376_playlist.json");
        Radio114376_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent); // Tell the manager to save the playlist
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the field before calling, so playlist and newPlaylist are the same
        // object. Without a service playlist the new one is installed directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service's playlist already matches, only the playback state is copied
                // below; when it is a different playlist altogether, the service is left
                // untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service is playing; otherwise that item is searched for in the new playlist,
                    // first as an item, then by uri.
                    if (index == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // Try to find the current item instead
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
                    // An index that was not found (-1) leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Expands the refresh item into its spinner when the menu exists; otherwise remembers the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * True whenever the bound service holds the same playlist, whether or not it is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && (playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Acts only for this playlist. The title is reapplied only when the view reference was
     * cleared, the time is set from the position or "0:00", and the progress loop is restarted
     * while playing, removing any queued copy first so only one runs.
     */
    private void refreshNowPlayingUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, UPDATE_INTERVAL_MS);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause is shown and play hidden only when playing this playlist; in every other case play is
     * shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingCurrentPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Walks the playlist in the background, comparing each cache record with the file on disk and
     * with the player, and returns whether any record changed so onPostExecute can redraw the
     * list. owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio114376 owner;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheEnable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean playingList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem playingItem = playingList ? owner.audioService.getCurrentItem() : AudioItem
                            .empty();
                    int count = owner.playlist.size();
                    // The loop stops early once the task is cancelled, for example by onStop.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String from = item.uri;
                            boolean playing = item.isSameAs(playingItem);
                            if (owner.audioCacheService.isItemKnown(from)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(from);
                                // A record flagged as cached loses the flag when caching is
                                // disabled or its file is missing.
                                if (cacheItem.cached) {
                                    boolean downloaded = cacheEnable && (owner.audioCacheService !=
                                            null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getItemPath(cacheItem.fileName))
                                            .exists());
                                    if (!downloaded) {
                                        owner.audioCacheService.setItemFlag(from, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = cacheEnable && (owner.audioCacheService !=
                                            null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getItemPath(cacheItem.fileName))
                                            .exists());

                                    if (downloaded) {
                                        owner.audioCacheService.setItemFlag(from, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(from, CacheItem.CacheState
                                                .NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued downloadable non-live item
                                // starts downloading.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        owner.audioCacheService.downloadFile(item.uri);
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingList || !playing) {
                                        owner.audioCacheService.setItemStatus(from, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The item being played from this playlist gets STREAMING or PLAYING
                            // while playing, or PAUSED.
                            if (playingList && playing) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(from, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(from, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(from, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; player-related states are left
                    // unchanged.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String from = item.uri;
                            if (owner.audioCacheService.isItemKnown(from)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(from);
                                if (cacheItem.cached) {
                                    boolean downloaded = cacheEnable && (owner.audioCacheService !=
                                            null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getItemPath(cacheItem.fileName))
                                            .exists());
                                    if (!downloaded) {
                                        owner.audioCacheService.setItemFlag(from, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = cacheEnable && (owner.audioCacheService !=
                                            null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getItemPath(cacheItem.fileName))
                                            .exists());
                                    if (downloaded) {
                                        owner.audioCacheService.setItemFlag(from, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(from, CacheItem.CacheState
                                                .NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; the list is redrawn only if something
            // changed and the task was not cancelled.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
     * LOADED and EXPANDED both install the manager's playlist with the repeat mode chosen from the
     * menu (off until one is) and the current play order. LOADED saves it again, while EXPANDED was requested with save-after-expanding.
     * NOT_LOADED starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.Radio114376.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // Computed before the playlist is replaced: the service counts as current when it
                // has no playlist or holds the old one.
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode playOrder = getPlayOrder();
                Playlist newPlaylist = Radio114376_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    // The service is synced before refreshPlaylistView so that view's autoplay
                    // check sees the updated service playlist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshNowPlayingUi();
                    // A paused player on this playlist resumes the blinking time.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState
                                    .Paused &&
                            blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.Radio114376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                startPlaylistExpand();
            } else if ("com.mivorio.dev516441.app488490.Radio114376.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode playOrder = getPlayOrder();
                Playlist newPlaylist = Radio114376_PlaylistManager
                        .getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden after an expansion even when no playlist came back.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev516441.app488490.Radio114376.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)) {
            } else if ("com.mivorio.dev516441.app488490.Radio114376.PlaylistManager.broadcast.ERROR".equals(
                    action)) {
                // The status names a PlaylistStatus constant; only ERROR_EXPANDING hides the
                // spinner, other errors are ignored here.
                String status = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus
                            .valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is rebuilt with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets the position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // Set the seekBar back to zero
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A real title is cleared when playback stops; the no_track placeholder is
                        // kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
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
                cacheSyncTask.owner = Radio114376.this;
                cacheSyncTask.execute();
                // The list is redrawn at once and again when the sync reports changes.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The position comes from the broadcast, 0 when the extra is missing.
                    int pos = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; a non-empty text arriving while
                // stopped and a real title is shown is blanked, matching the Stopped handling.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a missing message leaves it as
                // it is.
                String msg = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }
}
