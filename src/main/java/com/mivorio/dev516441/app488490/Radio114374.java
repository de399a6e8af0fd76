/*
 * Runs a playlist screen for audio items. It gets a Playlist either by building it straight from
 * four resource arrays or by asking a playlist manager service to load or expand it, then
 * receiving the result through local broadcasts, and shows it in a RecyclerView. In onStart it
 * binds AudioService and AudioCacheService and registers receivers for player, playlist-manager
 * and ringtone events; onStop saves the playlist, unbinds and unregisters in turn. The playlist,
 * the service reference and the auto-play flags are shared by onServiceConnected and
 * refreshAdapter, and whichever of them first sees both a playlist and a service consumes the
 * pending auto-play. Playback buttons send action intents to the bound AudioService after handing
 * it this playlist, while context-menu actions carry the row position as the item id and chain
 * through dialogs, permission prompts and a settings screen, keeping the pending request in fields
 * between those callbacks.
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
 * Acts as its own click listener for the bottom control buttons and as the row-click and
 * row-context-menu listener that PlaylistAdapter calls back into, so every user action on the
 * screen arrives at a method of this class.
 */
public class Radio114374 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean sFlag = true;
    /**
     * Static, so all instances share one checker; isParentReachable passes it this activity and
     * the "material" label.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Starts at -1 and is filled once in onCreate from AppUtils.getAppNameResId; the share actions
     * use it to name the app when no track label can be built.
     */
    int shareSourceId = -1;
    /**
     * Request code for the write-settings screen, told apart from the others in onActivityResult;
     * it does not overlap with the codes 1 to 3 below.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * The values 1, 2 and 3 serve three roles at once: context-menu group ids added in
     * onCreateItemContextMenu, runtime-permission request codes, and the type argument of
     * startSetRingtone that picks the RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Action waiting on a dialog, permission prompt or settings screen; -1 means nothing is
     * pending, and every path that finishes or declines resets it to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position that goes with permissionRequestCode, since the permission and
     * activity-result callbacks receive only a request code and not the row.
     */
    private int permissionTrackIndex = -1;

    /**
     * The playlist this screen shows; it may be replaced by a loaded or expanded copy from the
     * playlist manager, or by the service's own object when onServiceConnected finds the same
     * playlist there.
     */
    private Playlist playlist;
    private TrackInfoLoader trackInfoRequest;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton, pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle; saved in the instance state and shown again in onCreate,
     * and compared with the no_track string to decide whether a stopped player clears the title.
     */
    private String statusText;
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onStop or a disconnect; playTrack checks it to
     * decide between binding and refreshing the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued so that onStart and playTrack do not bind a second time
     * while the first connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    private AudioCacheService cacheService;
    /**
     * Holds the return value of bindService, so true means the bind was accepted, not that
     * onServiceConnected has run yet; cacheService may still be null.
     */
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Both colors start as this translucent white and are replaced by applyToolbarColor once the
     * theme or a toolbar swatch is known.
     */
    private int controlColor = 0xDFFFFFFF;
    private int controlActiveColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * The ringtone, notification and alarm options start disabled and sharing enabled; each flag
     * both adds the menu entry in onCreateItemContextMenu and is checked again in
     * onContextItemSelected before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * True when Playlist.isExpandable reports that the resource arrays go through the playlist
     * manager; it picks the load path in onCreate, triggers saving in onStop and ad refresh in
     * onRestart, and survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Fields of the track info dialog: showTrackInfo or TrackInfoCallback fill them,
     * onPrepareDialog shows them, and onSaveInstanceState keeps them across recreation.
     */
    int trackInfoScrollY;
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    private boolean retainingInstance;
    /**
     * Item whose details are being fetched; a non-null value in the saved state marks a fetch in
     * progress when the activity is recreated.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task, cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata came back null or empty; volatile because it is
     * written from a callback and read on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True on a fresh launch that did not come from a notification; it asks for track 0 to start
     * once both the playlist and the service exist, and is cleared after that single attempt.
     */
    private boolean autoPlayPending;
    private boolean shareMenuVisible = true;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can show it once the item is created.
     */
    private boolean startProgressPending;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; its OK and cancel handlers clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Visibility the next blinker tick applies, flipped after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so the runnables posted to it run on the main thread;
     * showTrackInfo relies on this to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read once in onCreate, -1 when no display is available.
     */
    private int displayRotation = -1;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read again for its
     * scroll position in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Track requested by the launching intent's AutoPlayTrack extra; when it is 0 or more it takes
     * precedence over autoPlayPending, which would start track 0.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Most recent cache sync started by AudioServiceReceiver; onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Connection to AudioService that reconciles the two playlists and performs any pending
     * auto-play once the binding completes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; it is read without a null check here,
            // but the calls below test audioService before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Update the UI and start the timer
            updateNowPlayingUi();

            // If the service is already paused, start the blinker so the time flashes.
            if (audioService != null && isPlaylistActive()) {
                // A service that was already paused before this screen attached gets the blinking
                // time at once instead of waiting for the next state broadcast.
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Pass the service the current playlist, or take over the service's one
            if (playlist != null && audioService != null) {
                // Three cases: the service holds the same non-empty playlist, so this screen
                // adopts the service's object and both share one index and state; the service
                // holds a different non-empty playlist, which is left untouched; or the service
                // has none or an empty one, so it receives this playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Auto-play is switched off on the service in both hand-over cases, which
                    // leaves starting playback to the explicit play calls below.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Playback may start only when nothing would be interrupted: the service is
                // stopped, or paused on another playlist. For example, a service paused on this
                // same playlist gives false, so reopening the screen does not restart it.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrackIndex);
                    }
                    // Both flags are cleared whether or not playback actually started, so
                    // auto-play is attempted at most once per launch.
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        if (canStart) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; once connected it selects the cache file and preloads this
     * screen's cache file, each time the binding is established.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            cacheService.switchCurrentFile("audio_cache.dat");

            cacheService.preloadCache("Radio114374_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // trackInfoRequest is cleared together with the cache binding.
            trackInfoRequest = null;
        }
    };

    // Toggles the visibility of the current time text
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time text between visible and invisible; the Paused state starts
            // the blinker, while Playing, Stopped and Preparing stop it and force the text
            // visible, and onDestroy stops it.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop reschedules itself a second later only while the service reports playing,
            // so it ends by itself after a pause or stop; a position of -1 means the service has
            // none and shows as "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar the time text alone is updated, and the next run is posted on
                // that text view instead.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * An argument of -1 takes the text color of the toolbar theme; any other value is used as the
     * control color directly. The active color is then the theme's accent with the control color
     * as fallback, and the play, pause, stop, title and time views get the control color.
     */
    private void applyToolbarColor(int active) {
        if (active == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            controlColor = active;
        }
        // Starts equal to the control color so it stays defined when the theme attribute resolves
        // to 0.
        controlActiveColor = controlColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            controlActiveColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), controlColor);
        }
        // Play button tint
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        // Pause button tint
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        // Track title tint
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        // Time tint
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }
        // Stop btn tint
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the row menu with the row position as the item id and the action as the group id,
     * which is how onContextItemSelected decodes it; positions outside the playlist get no menu at
     * all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Rows with a null item still get the generic header and the enabled ringtone,
        // notification, alarm and share entries, but no track info entry.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices that report no phone radio, matching the
            // check in setRingtoneFromItem.
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(PERMISSION_REQUEST_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(PERMISSION_REQUEST_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(PERMISSION_REQUEST_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stores the request in the pending fields first, because the permission callback only gets
     * the request code back. Without storage permission it shows a rationale dialog or asks
     * directly; with it, it acts at once. Example: type 2 for position 5 with permission granted
     * calls setRingtoneFromItem(5, TYPE_NOTIFICATION) and then resets both fields to -1.
     */
    private void startSetRingtone(int type, int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        // Callers reach this only after write-settings access is available, so storage permission
        // is the second of the two gates.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system says the user has declined before;
            // otherwise the system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pending code as the request code so
                                        // onRequestPermissionsResult can tell which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Radio114374.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button and any other button both drop the
                                        // pending request.
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Radio114374.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {
            // Type values other than 1, 2 and 3 fall through without action but still clear the
            // pending request.
            switch (type) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared so a later settings-screen result cannot replay this request.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Maps the request code back to a RingtoneManager type and applies it to the remembered
     * position when the first result is granted. An empty results array, which the platform
     * reports when the prompt is interrupted, counts as denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                // Only the first result is checked because each request asks for a single
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every outcome, including denial and codes handled by the superclass.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Called with stream metadata, or with null or StreamInfo.empty() when none is available. All
     * dialog work is posted to the handler so that it runs on the main thread even when a task
     * callback calls this from elsewhere.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Show the track info dialog
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        // The handler field is final and always set, so the posted branch is the one that runs.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog for good rather than dismissing it, so the next
                    // showDialog(3) creates a fresh one and onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    // StreamInfo.empty() is compared by identity, so it is treated as the
                    // no-metadata value only when the exact shared instance is passed.
                    if (info != null && info != StreamInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        // Example: item title "Jazz FM" with song title "Night Train" gives "Jazz
                        // FM", two line separators, then "Night Train"; an empty song title leaves
                        // just "Jazz FM".
                        trackTitle = info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle() : item.title;
                        // The status line depends on status being non-zero; the listener, peak,
                        // maximum and bitrate lines are formatted from the string resources with
                        // the numbers in info.
                        trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // Without metadata only the item's own title and description are shown,
                        // and the stream section stays hidden because its text is empty.
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Live stream info has no artist, album or year, so these are blanked to keep
                    // values from a previous dialog from showing.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog(2) because onPrepareDialog fills the
                    // dialog only when it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    // The label tells whether this URI differs from the last stream whose metadata
                    // failed, as isNewBadHtml reports.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Builds the text shared for an item, always wrapped by the listening_to format string. A
     * missing item or one without title and URI gives empty text inside that format.
     */
    private String formatTrackLabel(AudioItem item) {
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
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // only an album gives "Song (Album)"; with no details the bare title is kept.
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
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                    title = details;
                }
                if (item.isRemote()) {
                    // Append the URI
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                // No title
                String uri = item.uri;
                // Without a title the URI alone is used, or nothing when the URI is empty too.
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dialog.show();
    }

    /**
     * Expands the refresh item's action view when the menu exists; before the menu is created it
     * only records the request, which onCreateOptionsMenu replays.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the action view and clears any pending request so a later menu creation does not
     * bring the spinner back.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Shows play unless the service is playing this screen's playlist; pause is shown in exactly
     * the opposite case. Example: the service playing another playlist gives playing true but an
     * inactive playlist, so play stays visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playVisible = !playing || !isPlaylistActive();
        // Buttons are looked up lazily because this can run before onCreate has cached them or
        // after the views were re-inflated.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playVisible) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only when the service's current playlist is the same as this screen's; most player
     * events and the prev and next buttons act differently depending on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Lower-cases the type label, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Dispatches the bottom control buttons. Play, pause and stop are sent to the service as
     * action intents; prev and next go to the service only while this playlist is active and
     * otherwise just move the local selection without playing.
     */
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Ensure the service has our playlist as the current playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // The intent names the service's own class and play action, with the current index
                // as the track to play.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio114374");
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
            // With an active playlist the service moves the track itself and its broadcasts update
            // the screen.
            if (isPlaylistActive()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                // Without an active playlist only the highlighted row moves; nothing starts
                // playing.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, starting from the mode that getPlaylistMode
            // resolves.
            Playlist.ShuffleMode shuffle = getPlaylistMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat is read from the stored preference rather than the playlist; a missing value
            // counts as OFF, and since only setRepeatMode writes it with mode.name(), valueOf gets
            // a valid constant.
            Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));

            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast for
            // each step.
            switch (repeat) {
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

    /**
     * Applies the mode to this playlist and the service's playlist, then stores it under
     * PLAYLIST_MODE, which getPlaylistMode reads before any playlist's own mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Either playlist may be missing; each one present is updated on its own.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // commit writes synchronously, so the stored mode is already visible to getPlaylistMode
        // when this returns.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Like setShuffleMode, but the service receives the mode through setRepeatMode instead of a
     * field on its playlist; the stored REPEAT_MODE is what onClick and the playlist receiver
     * read.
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A named preferences file, so every caller using the same name shares these audio modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved by saveListState in the activity's own preferences, or to row 0
     * when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current track, in
     * the activity's private preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 is returned when no row is completely visible, such as an empty list, and is
            // stored as 0 so restoreListScroll gets a valid position.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // The track fields are written only when a playlist exists; the scroll index
                    // is written in any case.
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
     * Decides whether a ringtone can be offered; a missing TelephonyManager is treated as a phone,
     * and only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Setting a sound requires mounted external storage; setRingtoneFromItem checks this first.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The result arrives as a PLAYLIST_EXPANDED broadcast, and the spinner shown here
     * stays until that broadcast or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev516441.app488490.Radio114374.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio114374_PlaylistManager.class);
        // Unlike the direct path in onCreate, this builder is not filled from resources; the
        // manager does that from the array ids in the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio114374/radio_playlist_28";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The manager picks up the skeleton playlist through its static setter, so it must be set
        // before the intent is sent.
        Radio114374_PlaylistManager.setCurrentPlaylist(builder.build());
        // Four parallel arrays of files, titles, descriptions and types; they are expected to line
        // up by index.
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114374_track_files);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114374_track_titles);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114374_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114374_track_types);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114374_playlist.json");
        // The manager saves the result itself, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist.
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshMenu();
    }

    /**
     * Creates the adapter once, afterwards only swaps its playlist, then restores the scroll
     * position and consumes any pending auto-play. The auto-play part repeats the rule of
     * onServiceConnected, because either the playlist or the service may be ready first.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Without the view nothing else runs, including the auto-play check.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114374);
            recyclerView.setAdapter(adapter);
        } else {
            // Only update playlist data
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        restoreListScroll();

        // Auto-play waits until both a playlist and a bound service exist; if the service is
        // missing, onServiceConnected does it later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean servicePlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());

                // Same rule as in onServiceConnected: start only if the service is stopped, or
                // paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistSame)) {
                    playTrack(autoPlayTrackIndex);
                }

                // Cleared after the attempt so the track is not started again when the playlist is
                // reloaded.
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    boolean servicePlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistSame)) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Resolves the shuffle mode in this order: the stored PLAYLIST_MODE, this playlist's mode, the
     * service's mode, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The order chosen from the menu (setShuffleMode) comes first.
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        // A stored value always wins, so a playlist loaded with its own mode is overridden once
        // the user has chosen one.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Explains the need with a dialog and, on OK, opens the system screen that grants this package
     * write-settings access; the answer comes back through onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Stored before the dialog so the request survives the trip to the settings screen.
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                                startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Resumes a ringtone request after the write-settings screen. If access is now granted the
     * stored request goes through startSetRingtone, which may still ask for storage permission;
     * otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MANAGE_WRITE_SETTINGS_REQUEST_CODE: {
                if (canWriteSettings()) {
                    // Both fields must be set; a result arriving without a pending request does
                    // nothing.
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        startSetRingtone(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            }
        }
        // Every result, including this one, is passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reuses one Toast, so a quick series of shuffle or repeat messages replaces the text instead
     * of queueing several toasts.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        // Created with empty text the first time and filled through setText.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Plays the tapped row; the tap itself does not check whether the service is already on this
     * playlist.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio114374");
    }

    /**
     * Moves the playlist's current index, then asks the service to play that index. The item is
     * taken from the adapter, so when the adapter returns none nothing is sent; with no service
     * the index still moves but nothing plays.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The adapter must exist here; this is only reached after refreshAdapter created it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item == null) {
            return;
        }

        // The service gets this playlist before the play intent so the index refers to these
        // items.
        if (audioService != null) {
            // Ensure the service has our playlist as the current playlist
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Start playback
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Clearing the cached title view makes updateNowPlayingUi fetch the now-playing text
            // again, since it sets the title only when that view is null.
            trackTitleView = null;

            // If the service is not yet bound, the UI is updated in onServiceConnected()
            if (!serviceBound) {
                // Binding with the play intent itself; the UI is then refreshed from
                // onServiceConnected.
                serviceBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Refreshes title, time and play or pause buttons from the service, and restarts the
     * one-second progress loop while playing. It does nothing unless this playlist is the
     * service's playlist.
     */
    private void updateNowPlayingUi() {
        if (audioService == null || !isPlaylistActive()) {
            return;
        }
        // The title is set only when the cached title view is null; setTrackTitle caches it, so
        // later calls leave the title to the broadcasts.
        if (audioService.hasCurrentTrack()) {
            // Track title
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            // Update current time
            int pos = audioService.getPosition();
            // A position of -1 means the service has none yet and is shown as "0:00"; other values
            // go through TimeFormatter.
            String current = pos != -1 ? TimeFormatter.format(pos) : "0:00";
            setTimeText(current);
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    // Removing before posting keeps a single progress loop even when this is
                    // called several times.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        } else {
            // Reset the current time to zero
            setTimeText("0:00");
        }

        // Runs for both branches so a stopped service still shows the play button.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Looks the view up lazily, since onStop does not clear it and the layout may not have it.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114374_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Sets up the views and the list, restores saved state, reads the launch intent for auto-play,
     * starts loading the playlist by one of two paths, and finally tints the controls. Services
     * are bound later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio114374_activity_title);

        // The controls layout is swapped into the stub at runtime; if inflation gives nothing the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Find the control views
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

        // Find the recycler view and create the layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Kept as -1 only until this first lookup.
        if (shareSourceId == -1) {
            shareSourceId = AppUtils.getAppNameResId(this);
        }

        // True when the recreated activity was showing or fetching track info; it only changes how
        // old a stored playlist may be.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a fetch was running when the state was saved.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is shown again right away, before the service reports
            // anything.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags drive the options menu and must come back before
            // onCreateOptionsMenu runs.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        // The launch intent is read only on a fresh start, so a recreated activity does not
        // auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch with AutoPlayTrack 4 gives index 4 and pending true, and track 4
        // plays once both the playlist and service are ready; from a notification the flag is
        // false, but a given index is still used.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading, no new request is sent; the playlist then arrives
        // through the PLAYLIST_LOADED broadcast.
        if (!Radio114374_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio114374_track_types, R.array.Radio114374_track_files);
            // Expandable playlists are loaded from the manager's saved file, with a maximum age of
            // 86400000 ms, that is 24 hours.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the playlist through the playlist manager
                long ttl = 86400000L;
                // 0 replaces that 24-hour limit while track info is shown or pending.
                if (showingTrackInfo || trackInfoPending) {
                    // Keep the stored copy while track info is shown
                    ttl = 0;
                }
                // The result comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
                // the receiver expand the playlist instead.
                Intent loadIntent = new Intent("com.mivorio.dev516441.app488490.Radio114374.PlaylistManager.action.LOAD", null, this, Radio114374_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114374_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
                startService(loadIntent);
            } else {
                // Build the playlist directly from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio114374/radio_playlist_28";
                // fromResources returns the builder to use, so the result is assigned back.
                builder = builder.fromResources(this, R.array.Radio114374_track_files,
                        R.array.Radio114374_track_titles, R.array.Radio114374_track_descriptions, R.array.Radio114374_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // The playlist is ready at once here, so the adapter is filled and auto-play can
                // run if the service is bound.
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability; a recreated activity keeps the saved
            // flags.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio114374_track_types, R.array.Radio114374_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If expanding, show a progress spinner in the toolbar
            if (Radio114374_PlaylistManager.isExpanding(this)) {
                // Restores the toolbar spinner for an expansion that was started earlier and is
                // still running.
                showRefreshMenu();
            }
        }

        // Set audio stream for volume control
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad loads the same banner again when the superclass asks for it.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Stays -1 when no default display is returned.
            displayRotation = display.getRotation();
        }

        // -1 takes the control color from the toolbar theme; it runs last so the inflated controls
        // exist.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds both services and registers the three local receivers each time the activity becomes
     * visible; onStop undoes each step, so each start and stop pair registers once.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service
        if (!serviceBound && !serviceBindRequested) {
            // The flag is set before binding so playTrack cannot issue a second bind while this
            // one is pending.
            serviceBindRequested = true;
            // The START action and player type travel in the bind intent.
            Intent startService = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
            startService.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(startService, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound independently of the audio service; the return value is kept as the bound flag.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop nulls them after
        // unregistering, which allows the next onStart to register again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");

            // The default category is added to every filter of this method.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Registered for the ringtone service's result and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receives the playlist manager's load, save, expand and error results.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114374.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114374.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114374.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // onStop does not clear audioService, so after a restart this may refresh from the
        // previous service reference before the new connection arrives.
        this.updateNowPlayingUi();
    }

    /**
     * Saves the scroll position and current track each time the screen leaves the foreground.
     */
    public void onPause() {
        super.onPause();

        // Save the position of the top visible item and the current track
        saveListState();
        // Reset here; only onRetainCustomNonConfigurationInstance sets it to true.
        retainingInstance = false;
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
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity is recreated for a configuration change; the flag records that.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog and menu state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is running, so its presence is what onCreate checks.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate falls back to 0.
        if (this.showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Handles the toolbar menu. Items that leave handled false, including the shuffle items after
     * they have taken effect, are passed on to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        if (id == R.id.share) {
            String articleText;
            String details = "";
            int currentIndex = -1;

            // With a current track in the service, the share text comes from the service even when
            // it plays another playlist; otherwise it comes from this playlist's selected row.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                // The placeholder no_track title is not shared.
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    details = getString(R.string.listening_to, title);
                }
                // A remote current item gets its URI appended after any title text.
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    // Append the URI
                    if (details.length() > 0) {
                        details += " ";
                    }
                    details += currentItem.uri;
                }
            } else if (playlist != null) {
                // -1 means no row is selected, which leaves the text empty and leads to the
                // fallback below.
                currentIndex = playlist.getCurrentIndex();
                if (currentIndex != -1) {
                    details = formatTrackLabel(playlist.getCurrentItem());
                }
            }
            // Falls back to "listening to" plus the app name from shareSourceId.
            if (details.length() == 0) {
                details = getString(R.string.listening_to,
                        AppUtils.getAppName(this, shareSourceId));
            }
            articleText = details;

            // Plain text shared through the system share targets.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, articleText);
            startActivity(sendIntent);

            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        } else if (id == R.id.repeat_mode_off) {
            // The repeat items are applied, and counted as handled, only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            // Shuffle is applied without a toast and without a playlist check, since
            // setShuffleMode handles a missing playlist.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.goto_current_track) {
            // This item shows the no-current-track message whatever the playback state.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // Saves the scroll position before the expansion replaces the playlist.
            saveListState();
            expandPlaylist();
            // Log some analytics
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            // Two events are sent, one with the screen label and one without.
            Analytics.trackEvent("Radio", "Refresh", "Radio114374");
            Analytics.trackEvent("Radio", "Refresh", null);

            handled = true;
        }

        // Unhandled items, including the shuffle ones, go to the superclass.
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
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
     * The item id carries the list position, set in onCreateItemContextMenu, and the group id selects
     * the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 marks an item that was not created by onCreateItemContextMenu.
        int position = item.getItemId();
        if (position == -1) {
            // Default menu item click was called
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 to 13 and 19 manage
        // downloads, 14 to 17 control playback and 18 resets progress; unknown groups go to the
        // superclass.
        int id = item.getGroupId();
        switch (id) {
            // Each sound type checks write-settings access first and storage permission second,
            // keeping the type and row in the pending fields between steps.
            case PERMISSION_REQUEST_SET_RINGTONE: {
                if (ringtoneEnabled) {
                    // With access already granted the flow continues directly; otherwise the
                    // settings dialog comes first.
                    if (canWriteSettings()) {
                        startSetRingtone(PERMISSION_REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            }
            case PERMISSION_REQUEST_SET_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtone(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                    }
                }
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSetRingtone(PERMISSION_REQUEST_SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, position);
                    }
                }
                break;
            }
            // Shares the row's formatted label, or the app-name fallback when the label is empty.
            case 4: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String details = formatTrackLabel(audioItem);
                            // formatTrackLabel wraps its text in the listening_to format, so this
                            // fallback is only used when that whole result is empty.
                            if (details.length() == 0) {
                                details = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, shareSourceId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, details);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // Sets the item first, then shows the progress dialog; onPrepareDialog for dialog 3
            // starts the fetch from trackInfoItem.
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Downloads the item and plays it when the download completes, using a PendingIntent
            // that the cache service fires.
            case 11: {
                // Download and play when finished
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable, non-live items are handled; others fall through silently.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code; PendingIntents compare
                        // intents without their extras, so reusing a code could merge different
                        // track requests into one.
                        int downloadRequestCode = RequestCodes.next();
                        Playlist downloadPlaylist = playlist;
                        String onPlayDownloadedTitle = audioItem.title;

                        // The play intent carries the row index, player type, playlist id and the
                        // manager's action prefix, so the service can play the right track even if
                        // this screen is gone.
                        Intent onDownloadIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);
                        onDownloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", position);
                        onDownloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                        if (downloadPlaylist != null) {
                            onDownloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", downloadPlaylist.id);
                        }
                        onDownloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114374_PlaylistManager.getActionPrefix());
                        if (onPlayDownloadedTitle != null && !onPlayDownloadedTitle.isEmpty()) {
                            onDownloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", onPlayDownloadedTitle);
                        }
                        // A second PendingIntent for loading the saved playlist file is nested in
                        // the play intent.
                        Intent loadPlaylistIntent = Radio114374_PlaylistManager.createLoadIntent(this, "Radio114374_playlist.json");
                        PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                        onDownloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, downloadRequestCode, onDownloadIntent, 0);

                        // Either the bound cache service takes the download directly, or a
                        // DOWNLOAD intent starts the service with the same autoplay PendingIntent.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            // Unable to start the audio service
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // Stops before the analytics event when no PendingIntent could be
                            // created.
                            break;
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio114374");
                    }
                }
                break;
            }
            // Downloads without playing, through the bound service when available and otherwise
            // through a DOWNLOAD intent with autoplay off.
            case 12: {
                // Download without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // With a null service the download is sent as an intent instead.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service or through a DELETE intent when
            // unbound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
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
            }
            // Resets the stored playback progress of a row to 0, stopping playback first when that
            // row is the one the service is playing.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // Current means this playlist is the service's and the row is its current
                    // index.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        // A row that is not playing needs the cache service to reset; without it
                        // nothing changes.
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        updated = true;
                    }
                    // The list is redrawn only when something was changed.
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Both groups simply play the row.
            case 14:
            case 15: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio114374");
                break;
            }
            // Pause and stop act only on the row the service is currently playing; other rows are
            // ignored.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // Returns true for every handled group, including cases that did nothing because a
            // check failed.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Receives a toolbar color, -1 when none is available, and the theme value.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int theme) {
        // Only a real swatch recolors the controls' background.
        if (swatch != -1) {
            toolbarColor = swatch;

            // Update the background color for the playlist controls view at the bottom
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The theme value is passed on as the control color argument; -1 makes applyToolbarColor
        // use the theme's text color instead.
        applyToolbarColor(theme);
    }

    /**
     * Undoes onStart in turn: saves the playlist, cancels background work, unbinds services,
     * unregisters receivers and stops the progress loop.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Radio114374_PlaylistManager.isSaving(this)) {
            // Expandable playlists are saved here unless the manager is already saving.
            this.savePlaylist();
        }

        // Cancel active cache sync task
        if (cacheTask != null) {
            // cancel(true) makes isCancelled true, which ends the task's item loop early and skips
            // its onPostExecute refresh.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind (but don't stop) the Audio service
        if (serviceBound) {
            // Unbinding does not stop the service, so playback continues while the screen is
            // hidden.
            this.unbindService(audioConnection);
            serviceBound = false;
            // Both flags are reset so the next onStart binds again.
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Remove BroadcastReceivers
        if (audioServiceReceiver != null) {
            // Receiver fields are nulled so onStart registers fresh instances.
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

        if (timeCurrentView != null) {
            // The loop may be posted on either view, so both are cleared.
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // Clear cached views
        trackTitleView = null;
        // Cleared views are looked up again on next use.
        seekBar = null;

        // Also drops any pending spinner request.
        hideRefreshMenu();
    }

    /**
     * Shows the text in the title view and records it in statusText, which is saved and compared
     * in the stop handling.
     */
    private void setTrackTitle(String title) {
        // Recorded even when the view cannot be found.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Checks, in this order, mounted storage, a playlist, a valid row, a non-live item, and a
     * phone radio for ringtones, with a toast for each failure, then asks SetRingtoneService to do
     * the work.
     */
    private void setRingtoneFromItem(int index, int type) {
        // The failure message names the sound type through getRingtoneTypeName.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // An invalid index gives null and the could-not-get-item toast.
            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (audioItem != null) {
                // Live streams cannot become sounds.
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds are still allowed without a phone radio.
                if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The service receives the item, the playlist folder and the sound type; its
                // result broadcasts go to SetRingtoneReceiver.
                Intent startIntent = new Intent(this, SetRingtoneService.class);
                startIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", audioItem);
                startIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                startIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", type);
                startService(startIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names a RingtoneManager type for messages; every call site in this class passes ringtone,
     * notification or alarm.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            // Any other type throws.
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Hands the playlist to the manager through its static setter, then sends SAVE with this
     * screen's playlist file name; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev516441.app488490.Radio114374.PlaylistManager.action.SAVE", null, this, Radio114374_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114374_playlist.json");
        // Must be set before the intent is sent, since the manager reads the shared current
        // playlist.
        Radio114374_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the new playlist to the playlist field first, so playlist and
        // newPlaylist are the same object here.
        if (audioService != null && newPlaylist != null) {
            // With no playlist in the service the index work is skipped and the service just
            // receives the new playlist.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();

                // When matches reports true, the service's index is left as it is; otherwise the
                // index is carried over, but only if the service's playlist is the same playlist
                // as the new one.
                if (!servicePlaylist.matches(playlist)) {
                    // A service on a different playlist is left untouched, returning before
                    // setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item is still the service's current
                    // item.
                    int serviceCurrentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service was on the item with URI X at index 2, and in the new
                    // playlist X sits at 5; index 2 no longer matches, so the lookup by item or by
                    // URI finds 5.
                    if (serviceCurrentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            // Try to find the item in the new playlist
                            serviceCurrentIndex = newPlaylist.indexOf(serviceCurrentItem);
                            // The lookup by item is tried first, the lookup by URI second.
                            if (serviceCurrentIndex == -1) {
                                // -1 here means the item is not in the new playlist, and the index
                                // is then left alone.
                                serviceCurrentIndex = newPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        } else {
                            serviceCurrentIndex = -1;
                        }
                    }
                    // Invalid indexes, including -1, leave the new playlist's index unchanged.
                    if (newPlaylist.isValidIndex(serviceCurrentIndex)) {
                        newPlaylist.setCurrentIndex(serviceCurrentIndex);
                    }
                }
                // Always preserve the playback state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service receives the new playlist in every case that reaches here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Dialog 3 is the progress dialog shown while track info is fetched, and dialog 2 the track
     * info view; both are managed dialogs, so this runs once per id until removeDialog drops them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The dialog can be cancelled, and cancelling it stops the fetch.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling also removes the dialog, so the next request creates and prepares a
                // fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling only hides the dialog and keeps it for
                        // reuse.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Closing by OK or cancel clears the flag so a later
                                        // recreation does not show the dialog again.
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
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs every time a managed dialog is shown. For 2 it fills each section and hides the empty
     * ones; for 3 it starts the fetch that will later close the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Without the flag or the view the dialog is left as it was prepared last time.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            View titleHeading;
            View titleLine;
            TextView textView;
            boolean haveText;

            // Title
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty title shows the track_has_no_title text instead.
                textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
            }

            // Artist
            titleHeading = trackInfoView.findViewById(R.id.artist_heading);
            titleLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider line and text are shown together or hidden together,
            // by the same rule for artist, album, year, stream info and description.
            haveText = trackArtist != null && trackArtist.length() > 0;
            if (haveText) {
                if (titleHeading != null) {
                    titleHeading.setVisibility(View.VISIBLE);
                }
                if (titleLine != null) {
                    titleLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (titleHeading != null) {
                    titleHeading.setVisibility(View.GONE);
                }
                if (titleLine != null) {
                    titleLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Album
            titleHeading = trackInfoView.findViewById(R.id.album_heading);
            titleLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            haveText = trackAlbum != null && trackAlbum.length() > 0;
            if (haveText) {
                if (titleHeading != null) {
                    titleHeading.setVisibility(View.VISIBLE);
                }
                if (titleLine != null) {
                    titleLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (titleHeading != null) {
                    titleHeading.setVisibility(View.GONE);
                }
                if (titleLine != null) {
                    titleLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Year
            titleHeading = trackInfoView.findViewById(R.id.year_heading);
            titleLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            haveText = trackYear != null && trackYear.length() > 0;
            if (haveText) {
                if (titleHeading != null) {
                    titleHeading.setVisibility(View.VISIBLE);
                }
                if (titleLine != null) {
                    titleLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (titleHeading != null) {
                    titleHeading.setVisibility(View.GONE);
                }
                if (titleLine != null) {
                    titleLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // SHOUTcast info
            titleHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            titleLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            haveText = trackShoutcast != null && trackShoutcast.length() > 0;
            if (haveText) {
                if (titleHeading != null) {
                    titleHeading.setVisibility(View.VISIBLE);
                }
                if (titleLine != null) {
                    titleLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (titleHeading != null) {
                    titleHeading.setVisibility(View.GONE);
                }
                if (titleLine != null) {
                    titleLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Description
            titleHeading = trackInfoView.findViewById(R.id.description_heading);
            titleLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            // The description is the last section; only when it is shown is the scroll position
            // restored.
            haveText = trackDescription != null && trackDescription.length() > 0;
            if (haveText) {
                if (titleHeading != null) {
                    titleHeading.setVisibility(View.VISIBLE);
                }
                if (titleLine != null) {
                    titleLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the dialog has been laid out;
                    // scrolling earlier would have no content height to use.
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (titleHeading != null) {
                    titleHeading.setVisibility(View.GONE);
                }
                if (titleLine != null) {
                    titleLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 needs the item chosen from the context menu or restored from saved state.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // Live streams ask the server for stream metadata unless that same URI failed last
                // time; other items read tags from an asset or a URI.
                if (audioItem.type.isLiveStream()) {
                    if (!isNewBadHtml(audioItem.uri)) {
                        // Show the track info without stream metadata
                        showTrackInfo(audioItem, StreamInfo.empty());
                    } else {
                        // Request the stream metadata
                        trackInfoItem = audioItem;
                        // The listener gets the item so the result can be matched to it.
                        StreamInfoTask.Callback callback = new Radio114374_TrackInfoLoadListener(this, audioItem);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        // The task is kept in trackInfoTask so cancelling the dialog can stop it.
                        task.execute(audioItem.uri);
                    }
                } else {
                    // Get metadata from file or URI
                    trackInfoItem = audioItem;
                    // Assets and URIs share one callback; only the task that reads the metadata
                    // differs.
                    MetadataCallback callback = new Radio114374_MediaMetadataCallback(this, audioItem);
                    // Asset items are opened from the app's assets through a file descriptor.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        AssetFileDescriptor fileDescriptor = null;
                        try {
                            String uriString = audioItem.uri;
                            // A non-empty playlist folder is prefixed, so "song.mp3" in folder
                            // "radio" opens "radio/song.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uriString = folder + "/" + uriString;
                            }
                            // Opening the descriptor throws IOException when the asset is missing,
                            // which is handled below.
                            fileDescriptor = getAssets().openFd(uriString);
                            task.execute(fileDescriptor);
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and the dialog shows the
                            // item's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                                // Returns right after posting.
                                return;
                            }
                        }
                    } else {
                        // Non-asset items read their metadata from the URI.
                        UrlInfoTask task = new UrlInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // There is no audio item
                if (handler != null) {
                    // Without an item the progress dialog is removed instead of being left open.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                // The missing item is reported to analytics.
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * True for any non-null URI other than the last stream whose metadata failed; only the most
     * recent failure is remembered.
     */
    private boolean isNewBadHtml(String uri) {
        // A null URI counts as not new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Builds the toolbar menu from the saved flags; the refresh item doubles as the spinner
     * through its action view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown in the toolbar; when it is hidden it is removed from the menu.
        if (shareMenuVisible) {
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

        // The refresh item is kept only when needed, and its reference is what showRefreshMenu
        // expands.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before the menu existed.
            if (startProgressPending) {
                showRefreshMenu();
            }
        } else {
            // Clearing the reference keeps showRefreshMenu recording requests instead of expanding
            // a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant receives the inflater and true as well.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stops work that would touch this activity after it is gone: the running fetch, the blinker
     * and the service reference.
     */
    @Override
    public void onDestroy() {
        // cancel(true) interrupts the task if it is running.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        if (blinker != null) {
            blinker.stop();
        }

        // Dropped only here; onStop keeps the reference so onStart can refresh before the new
        // binding connects.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Asks the shared checker with this activity and the "material" label.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Names of the parent classes, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Receives the stream metadata requested for a live item
    final class StreamInfoCallback {
        /**
         * Item whose stream metadata was requested, used for the title, description and failure
         * record.
         */
        private final AudioItem item;

        StreamInfoCallback(AudioItem item) {
            this.item = item;
        }

        /**
         * Records a failed lookup before showing the dialog, so the next request for that stream
         * skips the network call.
         */
        void onStreamInfo(StreamInfo info) {
            // A null result and the shared empty instance are both counted as failures.
            if (info == null || info == StreamInfo.empty()) {
                lastBadHtml = item.uri;
            }
            showTrackInfo(item, info);
        }
    }

    // Receives the metadata read from a file or URI
    final class TrackInfoCallback {
        /**
         * Item whose file or URI metadata was read; used for fallback title and description.
         */
        private final AudioItem item;

        TrackInfoCallback(AudioItem item) {
            this.item = item;
        }

        /**
         * Unlike showTrackInfo it touches dialogs directly instead of posting, so it must run on
         * the main thread.
         */
        void onTrackInfo(String title, String album, String artist, String year) {
            trackInfoTask = null;
            trackInfoItem = null;
            removeDialog(3);
            // An empty or missing tag title falls back to the item's title.
            trackTitle = title != null && title.length() > 0 ? title : item.title;
            trackAlbum = album;
            trackArtist = artist;
            trackYear = year;
            trackShoutcast = "";
            trackDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            // Flag first, then show, since onPrepareDialog fills the dialog only when the flag is
            // true.
            showDialog(2);
        }
    }

    /**
     * Brings the cache service's per-item records in line with the files on disk and with the
     * player, off the UI thread, and redraws the list only when something changed. The radio field
     * must be set before execute, as AudioServiceReceiver does.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are checked; it is read from the background
         * thread.
         */
        Radio114374 radio;

        /**
         * Walks every playlist row. It fixes each cached flag against the file on disk, starts
         * queued downloads when auto-download is on, and sets the player state on the current row
         * and clears it on rows no longer playing.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true on the first change and is returned as the task result.
            Boolean changed = false;

            // Both a playlist and a cache service are needed; otherwise nothing is checked and
            // false is returned.
            if (radio.playlist != null && radio.cacheService != null) {
                // With caching turned off every file is treated as absent, so each flagged item is
                // unflagged and each DOWNLOADED item reset to NONE.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean enqueueDownload = CacheSettings.isAutoDownloadEnabled();

                // With the audio service the player state is synced too; without it only the file
                // checks below run.
                if (radio.audioService != null) {
                    // Player states are applied only when this playlist is the one the service is
                    // playing.
                    boolean playlistIsCurrent = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());

                    // Get the current track
                    AudioItem currentTrack = playlistIsCurrent ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    // The size is read once, before the loop starts.
                    int size = radio.playlist.size();
                    boolean trackPreviouslyListened;
                    boolean trackIsCurrent;
                    CacheItem cachedItem;
                    AudioItem playlistItem;
                    boolean fileCached;
                    String uri;
                    for (int i = 0; i < size; i++) {
                        // Checked for each item so a cancel from onStop ends the loop quickly.
                        if (isCancelled()) {
                            break;
                        }
                        playlistItem = radio.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        uri = playlistItem.uri;
                        // Compared with the service's current item, or with AudioItem.empty() when
                        // another playlist is active.
                        trackIsCurrent = playlistItem.isSameAs(currentTrack);

                        // Update the item status
                        if (radio.cacheService.isItemKnown(uri)) {
                            // Only items the cache service already knows are checked; unknown ones
                            // only get the current-track step below.
                            cachedItem = radio.cacheService.getItem(uri);
                            // A flagged item is unflagged when its file is missing or caching is
                            // off.
                            if (cachedItem.cached) {
                                // Item is flagged, check if its file exists
                                if (keepCached && radio.cacheService != null) {
                                    // An empty file name counts as no file.
                                    String localPath = cachedItem.fileName;
                                    if (localPath != null && localPath.length() > 0) {
                                        fileCached = new File(
                                                radio.cacheService.getItemPath(
                                                        localPath)).exists();
                                    } else {
                                        fileCached = false;
                                    }
                                } else {
                                    fileCached = false;
                                }
                                // A missing file unflags the item and marks the list for redraw.
                                if (!fileCached) {
                                    // File flagged but not cached; remove the flag
                                    radio.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else {
                                // Item is not flagged, check if it is downloaded
                                if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unflagged DOWNLOADED item is flagged when its file
                                    // exists, or reset to NONE when it does not.
                                    if (keepCached && radio.cacheService != null) {
                                        String localPath = cachedItem.fileName;
                                        if (localPath != null && localPath.length() > 0) {
                                            fileCached = new File(
                                                    radio.cacheService.getItemPath(
                                                            localPath)).exists();
                                        } else {
                                            fileCached = false;
                                        }
                                    } else {
                                        fileCached = false;
                                    }
                                    // Example: a DOWNLOADED item whose file exists under the cache
                                    // path becomes flagged; one without a file goes back to NONE.
                                    if (fileCached) {
                                        radio.cacheService.setItemFlag(uri, true);
                                    } else {
                                        // File wasn't cached; reset its status
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    // Either outcome changes the record, so the list is redrawn.
                                    changed = true;
                                }
                            }
                            // The state was read before the updates above.
                            CacheItem.CacheState state = cachedItem.state;
                            // Queued items are downloaded only with auto-download on, and only
                            // when downloadable and not live.
                            if (enqueueDownload && state == CacheItem.CacheState.QUEUED) {
                                // Download the queued item
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    radio.cacheService.downloadFile(playlistItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING record is stale unless its row is the
                                // current track of the active playlist, and it is then set to
                                // STOPPED.
                                trackPreviouslyListened = !playlistIsCurrent || !trackIsCurrent;
                                if (trackPreviouslyListened) {
                                    // The item is no longer playing
                                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current row then gets STREAMING, PLAYING or PAUSED from the service;
                        // a stopped service leaves its state as it is.
                        if (playlistIsCurrent && trackIsCurrent) {
                            // Set the current item playing/streaming/paused
                            if (radio.audioService.isPlaying()) {
                                // While playing, streaming is told apart from local playback.
                                if (radio.audioService.isStreaming()) {
                                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (radio.audioService.isPaused()) {
                                // Paused is the only non-playing state that is written here.
                                radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No audio service; just check the file status
                    int size = radio.playlist.size();
                    // The no-service branch does the same file checks as above without any player
                    // state.
                    boolean fileCached;
                    String uri;
                    for (int i = 0; i < size; i++) {
                        // Cancelled tasks stop at the next item here too.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        uri = audioItem.uri;

                        // Update the item status
                        if (radio.cacheService.isItemKnown(uri)) {
                            // Same rules as the first branch: flagged without a file is unflagged,
                            // DOWNLOADED with a file is flagged, without one reset to NONE.
                            CacheItem item = radio.cacheService.getItem(uri);
                            if (item.cached) {
                                // Item is flagged, check if its file exists
                                if (keepCached && radio.cacheService != null) {
                                    String localPath = item.fileName;
                                    if (localPath != null && localPath.length() > 0) {
                                        fileCached = new File(
                                                radio.cacheService.getItemPath(
                                                        localPath)).exists();
                                    } else {
                                        fileCached = false;
                                    }
                                } else {
                                    fileCached = false;
                                }
                                if (!fileCached) {
                                    // File flagged but not cached; remove the flag
                                    radio.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else {
                                // Item is not flagged, check if it is downloaded
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && radio.cacheService != null) {
                                        String localPath = item.fileName;
                                        if (localPath != null && localPath.length() > 0) {
                                            fileCached = new File(
                                                    radio.cacheService.getItemPath(
                                                            localPath)).exists();
                                        } else {
                                            fileCached = false;
                                        }
                                    } else {
                                        fileCached = false;
                                    }
                                    if (fileCached) {
                                        radio.cacheService.setItemFlag(uri, true);
                                    } else {
                                        // File wasn't cached; reset its status
                                        radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    // Every DOWNLOADED item with no flag counts as a change.
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }
            // Boxed as Boolean so onPostExecute can cast the Object result.
            return changed;
        }

        /**
         * Runs on the main thread after doInBackground and redraws the rows when anything changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            Boolean changed = (Boolean) result;
            // A task cancelled in onStop does not touch the list.
            if (!isCancelled()) {
                if (changed) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * Nothing is done when the task is cancelled.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    // Broadcast Receivers
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies player broadcasts to the screen, ignoring all of them while this playlist is not
         * the service's.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action in the filter from onStart is checked below; the track-changed action is
            // matched but does nothing.
            String action = intent.getAction();

            // Only handle events while our playlist is the service's playlist
            if (!isPlaylistActive()) {
                return;
            }

            // A state change updates buttons, the blinker, time and title, then starts a cache
            // sync and redraws the list.
            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
                // The state arrives as its enum name, converted with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                // Paused starts the blinker; Playing, Stopped and Preparing stop it and leave the
                // time visible.
                switch (state) {
                    // Playing refreshes from the service, which also restarts the one-second
                    // progress loop.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Pausing starts the blinker, which flashes the time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped resets the seek bar and time to zero and shows the play button.
                    case Stopped:
                        // The seek bar is looked up lazily and stays null when the layout has
                        // none.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // The blinker is stopped only when the time view exists, so the text is
                        // never left hidden.
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear the title
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // The title is cleared unless it already shows the no_track
                            // placeholder.
                            setTrackTitle("");
                        }

                        break;

                    // Preparing shows the new title and the pause button and resets the time
                    // display before playback begins.
                    case Preparing:
                        // Show the title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Treated as playing so the pause button is shown while the track loads.
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Reset seekBar and time display
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;

                    default:
                        break;
                }

                // The rows' cache states follow the player.
                cacheTask = new CacheSyncTask();
                // The task needs the activity before execute; a new task is started for every
                // state change.
                cacheTask.radio = Radio114374.this;
                cacheTask.execute();

                // Update the list display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redrawn right away as well, before the sync finishes.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                // The position arrives in the SEEK_POSITION extra, defaulting to 0, and moves the
                // seek bar when one exists.
                int position = 0;

                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // Both branches format the same position for the time text.
                    position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A new title from the service.
                String title = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                // An empty title shows the no_track placeholder.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    // While stopped, a new title is blanked unless the title already shows
                    // no_track, so the cleared title from the Stopped handling stays cleared.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // Keep the title cleared while stopped
                        title = "";
                    }
                }
                // Every branch ends in setTrackTitle, which also updates statusText.
                setTrackTitle(title);
            } else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update here
            } else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                // Error text from the service takes the title's place; a missing message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
     * one with the stored modes applied, a missing saved playlist starts expansion, and errors may
     * stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist is synced with the service, shown, saved again, and the UI
            // refreshed.
            if ("com.mivorio.dev516441.app488490.Radio114374.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Read before the playlist field is replaced: true when the service has no
                // playlist or holds the old one, so the service gets the new object below.
                boolean playlistWasServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist gets the repeat mode chosen from the menu (off until one is)
                // and the shuffle mode from getPlaylistMode. Any modes stored with the playlist
                // are overwritten.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                // getPlaylistMode still sees the old playlist here, so an unstored shuffle mode
                // comes from it.
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                // Get the loaded playlist and apply the modes
                Playlist newlyLoadedPlaylist = Radio114374_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current playlist and the UI untouched.
                if (newlyLoadedPlaylist != null) {
                    playlist = newlyLoadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Runs before refreshAdapter so the new playlist already carries the service's
                    // current index and state when its rows are drawn.
                    syncServicePlaylist(playlist);

                    // This also consumes any pending auto-play, now that the playlist exists.
                    refreshAdapter();

                    // Save the playlist
                    savePlaylist();

                    // Gives the service the new object when it had none or the old playlist, even
                    // if syncServicePlaylist left it alone.
                    if (playlistWasServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the UI and start the timer
                    updateNowPlayingUi();

                    // A paused service restarts the blinking time, as in onServiceConnected.
                    if (audioService != null && isPlaylistActive()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.Radio114374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app488490.Radio114374.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as for a loaded playlist, but without saving, because the manager saves
                // after expanding.
                boolean playlistWasServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored repeat mode, or OFF when none is stored, replaces the playlist's own.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                // Get the expanded playlist and apply the modes
                Playlist newlyLoadedPlaylist = Radio114374_PlaylistManager.getCurrentPlaylist();
                // The spinner is hidden below even when no playlist came back.
                if (newlyLoadedPlaylist != null) {
                    playlist = newlyLoadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // The same hand-over to the service as after a load.
                    if (playlistWasServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The playlist is fully expanded, so stop the progress indicator
                hideRefreshMenu();
            } else if ("com.mivorio.dev516441.app488490.Radio114374.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.Radio114374.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The error status arrives as an enum name; a missing one is ignored.
                String name = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // Only ERROR_EXPANDING has an effect, stopping the spinner that expandPlaylist
                    // showed.
                    PlaylistStatus code = PlaylistStatus.valueOf(name);
                    switch (code) {
                        case ERROR_EXPANDING:
                            // Stop the spinner
                            hideRefreshMenu();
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
