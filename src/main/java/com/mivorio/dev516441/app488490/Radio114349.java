/*
 * Runs a radio playlist screen that lists tracks in a RecyclerView, drives playback through a
 * bound AudioService and keeps row cache states in step with a bound AudioCacheService. onCreate
 * builds the controls and either builds the playlist from bundled resource arrays or asks
 * Radio114349_PlaylistManager to load or expand a saved one. onStart binds both services and
 * registers local broadcast receivers, and onStop saves, unbinds and unregisters them. Playlist
 * results, player state changes and position ticks then come back as broadcasts that update the
 * shared playlist, service and view fields. Autoplay requested at launch is carried out by
 * whichever comes last: the playlist being ready (refreshList) or the player service connecting
 * (onServiceConnected).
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
 * The activity is its own listener for the transport buttons and for the adapter's row click and
 * context-menu callbacks; refreshList passes this instance to PlaylistAdapter in all three
 * listener slots.
 */
public class Radio114349 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean adsEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();


    // Main section
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it once per instance and both share paths use it
     * for the app-name fallback text.
     */
    int appNameResId = -1;
    /**
     * Assigned in onCreate before any method that reads its adapter, such as playTrack,
     * refreshList and the receivers, can run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only while the refresh item is in the menu, that is when needRefresh is true; null
     * otherwise, so the animation helpers skip the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * True only while a refresh animation has been asked for before the menu existed;
     * onCreateOptionsMenu replays it, and it is saved so the request survives recreation.
     */
    private boolean refreshAnimating;
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so onCreate must run first.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Fields for contextual menu
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates the per-row share entry (group 4) in the context menu.
     */
    private boolean shareEnabled = true;
    /**
     * Chooses between pinning the toolbar share action and removing it in onCreateOptionsMenu.
     */
    private boolean shareMenuEnabled = true;

    // Fields for permission processing
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;


    // Music playback controls and media service
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Mirrors the last text passed to setTrackTitle even when the view is missing; it is saved and
     * restored, and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;
    /**
     * serviceBinding blocks a second bindService from onStart while a connection is still pending;
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected and may be null, which is why every use is
     * guarded; onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences on every onStart; the intents built here pass the literal
     * player type 3 instead.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Decides whether the playlist is saved in onStop and whether ads are refreshed in onRestart;
     * fixed in onCreate and kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true the refresh menu item is kept; set when the playlist can be expanded.
     */
    private boolean needRefresh;


    // Cache service
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart, so it is true as soon as the bind is
     * accepted, before the connection callback fills audioCacheService.
     */
    private boolean cacheBound;
    /**
     * Holds the most recent sync task so onStop can cancel it; each player state change replaces
     * it with a new task.
     */
    private CacheSyncTask cacheSyncTask;
    private TrackInfoLoader trackInfoLoader;

    // Ringtone
    private SetRingtoneReceiver setRingtoneReceiver;

    // Playlist manager
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The activity's playlist; after onServiceConnected it can be the very same object as the
     * service's playlist, so changes to current index or modes are then shared.
     */
    private Playlist playlist;


    // Actions
    private Toast toast = null;


    // Blinking
    private boolean blinkState = false;

    // Theme colors
    private int controlColor = -536870913;
    private int accentColor = -536870913;


    // Dialogs
    private View trackInfoView;
    /**
     * The track-info fields are filled by showTrackInfo, rendered by onPrepareDialog and saved and
     * restored so the dialog content survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;


    // State
    protected static final String PROP_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PROP_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String PROP_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String PROP_STATUS_TEXT = "StatusText";
    /**
     * True from the moment dialog 2 is shown until its OK button or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; onPrepareDialog for dialog 3 starts the fetch for it,
     * and its presence in saved state marks that a dialog was up.
     */
    AudioItem gettingTrackInfoItem;

    private static final String PROP_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";


    // Handlers
    private final Handler uiHandler = new Handler();


    // Track info
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so reads on the UI thread see writes made from any thread; a stream URI equal to
     * it skips the stream query and is reported as invalid to analytics.
     */
    volatile String lastBadHtml;

    // Display orientation
    private int displayRotation = -1;


    // IDs for re-establishing autoplay
    private int autoPlayTrack = -1;
    /**
     * True for a launch that should start track 0 once both the playlist and the player service
     * are ready.
     */
    private boolean autoPlayPending;
    /**
     * Set true when the instance is retained for a configuration change and cleared again in every
     * onPause.
     */
    private boolean retainingConfig;

    private static final String PROP_LAST_BAD_7_HTML = "LastBad7Html";


    /**
     * Reacts to the player service connecting by adopting or handing over the playlist, refreshing
     * the controls and running any autoplay still pending from launch.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder exposes the service through serviceRef; get() may yield null, so later
            // steps test audioService before use.
            audioService = (AudioService)(binder.serviceRef.get());
            serviceBound = true;
            // Runs before the playlist hand-off, so the controls only update here if the service
            // was already playing this playlist.
            updateControls();
            // A service paused on this playlist resumes the blinking time display that onStop
            // switched off.
            if ((audioService != null) && isPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            // Playlist hand-off: an empty service gets ours; a service already holding the same
            // playlist gives us its instance so both sides share one current index and playback
            // state.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // 3 is the player type value passed at every hand-off in this class.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter is switched to the service's instance too, so rows reflect the
                    // shared current index.
                    PlaylistAdapter adpt = (PlaylistAdapter)(recyclerView.getAdapter());
                    if (adpt != null) {
                        adpt.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay must not interrupt the user: it runs only when the service is stopped,
                // or paused on another playlist. Example: paused on this same playlist gives
                // false, so the pause is kept.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // The flags are cleared even when canAutoPlay is false, so a launch autoplays at
                // most once and never retries later.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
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
     * Connects to the cache service and switches it to its cache files as soon as it binds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)(binder.serviceRef.get());
            cacheBound = true;
            // The cache file is switched before the preload so the preload runs against the newly
            // selected file.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio114349_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the loader tied to the lost cache service.
            trackInfoLoader = null;
        }
    };

    /**
     * Blink tick: alternates the current-time view between visible and invisible; stopBlinking
     * stops the timer and forces the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility = (blinkState ? View.VISIBLE : View.INVISIBLE);
                timeCurrentView.setVisibility(visibility);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * One-second progress loop: reads the service position, shows it, and reposts itself only
     * while the service is playing, so a pause or stop ends the loop by itself. A position of -1
     * shows as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The loop posts on the seek bar when present and on the time view
                        // otherwise, so onStop removes the callback from both views.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" key is passed to the shared checker together with this activity.
        return parentChecker.isReachable(this, "material");
    }



    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * setRingtone refuses when external storage is not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before Android 6.0 write-settings access is granted at install, so only newer releases ask
     * the system.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only device, returns false and blocks setting a phone ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Builds share text from an item: the title with whichever of artist, album and year exist in
     * brackets, plus the URI for remote items. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". Without a title the URI alone is used, and the result is
     * always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        String trackTitle;
        if (item != null) {
            trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder combinedTitle = new StringBuilder(trackTitle);
                    combinedTitle.append(" (");
                    if (hasArtist) {
                        combinedTitle.append(artist);
                        if (hasAlbum) {
                            combinedTitle.append(", ").append(album);
                            if (hasYear) {
                                combinedTitle.append(", ").append(year);
                            }
                        } else {
                            if (hasYear) {
                                combinedTitle.append(", ").append(year);
                            }
                        }
                    } else if (hasAlbum) {
                        combinedTitle.append(album);
                        if (hasYear) {
                            combinedTitle.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        combinedTitle.append(year);
                    }
                    combinedTitle.append(")");
                    trackTitle = combinedTitle.toString();
                }
                // Remote items get a space and their URI appended so the shared text points at the
                // stream.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    nowPlaying = trackTitle + item.uri;
                } else {
                    nowPlaying = trackTitle;
                }
            } else {
                String trackUri = item.uri;
                if ((trackUri != null) && (trackUri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws, and this class passes only
     * the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Entry point for setting a sound after write-settings is granted: records the request, then
     * asks for storage permission when missing, either behind a rationale dialog or directly.
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm, and
     * onRequestPermissionsResult continues the flow.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        boolean hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                        // Reads the pending field when the button is pressed, the
                                        // same value stored at the top of this method.
                                        ActivityCompat.requestPermissions(Radio114349.this, permissions, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
            // With permission missing the work stops here; onRequestPermissionsResult sets the
            // sound once the user answers.
            return;
        }
        // The code-to-type mapping matches both the context-menu groups and
        // onRequestPermissionsResult.
        switch (requestCode) {
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after a direct run so a later settings result cannot replay this request.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks, in order, external storage, an active playlist, a valid index, a non-live item and
     * telephony for phone ringtones; each failure shows a long toast. Otherwise it hands the item,
     * playlist folder and type to SetRingtoneService.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            Playlist myPlaylist = playlist;
            if (myPlaylist != null) {
                // An index that is out of range or stale, such as -1 from a cleared pending value,
                // turns into the "could not get selected item" toast instead of an exception.
                AudioItem item = myPlaylist.isValidIndex(itemIndex) ? myPlaylist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams can't be set as ringtones
                        String text = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // Ringtones need a device with telephony
                        String text = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else {
                        // Start a service to set the ringtone.
                        Intent intentSet = new Intent(this, SetRingtoneService.class);
                        intentSet.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
                        intentSet.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", myPlaylist.folder);
                        intentSet.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intentSet);
                    }
                } else {
                    // The selected item does not appear to be a valid audio item
                    String text = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
            } else {
                // No active playlist
                String text = getString(R.string.error_no_playlist);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage
            String text = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the track-info dialog for an item with optional stream metadata. The task fields are
     * cleared at once; the dialog swap runs on the UI thread, so callbacks from background work
     * can call this.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds a fresh one.
                    removeDialog(3);
                    String metadata;
                    // With no metadata, or metadata equal under == to StreamInfo.empty(), only the
                    // item title is shown and the stream section stays hidden.
                    if ((info == null) || (info == StreamInfo.empty())) {
                        trackInfoTitle = audioItem.title;
                        metadata = "";
                    } else {
                        String lineTerminator = System.getProperty("line.separator");
                        String title = info.getSongTitle();
                        // A non-empty song title is put two lines below the station title; for
                        // example "Station", blank line, "Song".
                        if (title.length() > 0) {
                            trackInfoTitle = audioItem.title + lineTerminator + lineTerminator + info.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status reads as online; the other lines list current and
                        // unique listeners, peak, maximum and bitrate.
                        String onlineText = getString((info.status != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        metadata = new StringBuilder()
                                .append(onlineText).append(lineTerminator)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                                    .append(lineTerminator)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                    .append(lineTerminator)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                    .append(lineTerminator)
                                .append(getString(R.string.metadata_bitrate, info.bitrate))
                                .toString();
                    }
                    trackInfoShoutcast = metadata;
                    // Artist, album and year are blanked so values from an earlier dialog do not
                    // show through; onPrepareDialog hides empty sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new dialog opens at the top; a restored one uses the saved scroll offset
                    // instead.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Labels the event by whether the item's URI matches lastBadHtml.
                    Analytics.trackEvent("Radio",
                            "Show Track Info",
                            (isNotLastBadHtml(audioItem.uri)) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * A null URI counts as bad, so it returns false.
     */
    private boolean isNotLastBadHtml(String trackUri) {
        return (trackUri != null) && (!trackUri.equals(lastBadHtml));
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the
     * service's path; CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, which may be the
     * same object, then persists it under PLAYLIST_MODE so getPlayOrder prefers it on later loads;
     * commit writes synchronously. A toast is shown only for a non-empty message.
     */
    private void setPlayOrder(Playlist.ShuffleMode playOrder, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playOrder;
        }
        Playlist activePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = playOrder;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }


    /**
     * Same pattern as setPlayOrder for repeat mode: the service is told through its setter, the
     * activity playlist is updated, and REPEAT_MODE is persisted for the playlist receivers and
     * the repeat indicator to read.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        AudioService myService = audioService;
        if (myService != null) {
            myService.setRepeatMode(repeatMode);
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
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets controlColor from a given color, or for -1 from the toolbar theme's text color, derives
     * accentColor from the theme with controlColor as fallback, then tints the play, pause and
     * stop icons and the title and time texts. If the theme attribute is missing under -1,
     * controlColor keeps its previous value.
     */
    private void applyToolbarColor(int applyColor) {
        int titleColor;
        if (applyColor == -1) {
            titleColor = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (titleColor != 0) {
                titleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, titleColor));
                controlColor = titleColor;
            }
        } else {
            titleColor = applyColor;
            controlColor = titleColor;
        }

        // accentColor falls back to controlColor when the toolbar theme attribute cannot be
        // resolved.
        accentColor = controlColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
        }

        // Update now-playing widget
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty text is ignored; otherwise the shared Toast is created on first use and its
     * text replaced.
     */
    private void showToast(String s) {
        if ((s != null) && (s.length() > 0))  {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Shows a rationale dialog; OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult resumes the flow. Cancel or dismissal clears the
     * pending request.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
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
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; a
     * back-press dismissal goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Starts playing a row: moves the playlist cursor, looks up the item through the adapter, and
     * with a bound service hands over the playlist and sends the play action with the index.
     * Nothing plays when the adapter has no item or the service is not connected.
     */
    private void playTrack(int trackIndex) {
        Playlist myPlaylist = playlist;
        if (myPlaylist != null) {
            myPlaylist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        // recyclerView is assumed non-null here; it is assigned in onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            AudioService myService = audioService;
            if (myService != null) {
                // Hand the playlist to the service
                myService.setPlaylist(playlist);
                myService.playerType = 3;
                myService.setAutoPlay(false);

                // Start the service
                Intent intent = new Intent(myService.getPlayAction(), null, this, myService.getClass());
                intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Update the UI
                trackTitleView = null;
                // If not bound yet, the connection callback performs the controls update and any
                // autoplay.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Looks the view up lazily because onCreate never assigns it; a failed lookup leaves the time
     * unshown.
     */
    private void setCurrentTime(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)(findViewById(R.id.time_current));
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * The text is kept in statusText even when the view cannot be found, so it can be saved and
     * reapplied later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)(findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Shows pause only when playback is on and the service holds this playlist; otherwise play.
     * Example: the service playing another playlist shows play here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isCurrentPlaylist = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds the current playlist to the list, creating the adapter once and swapping its playlist
     * later, restores the scroll position, then resolves launch autoplay with the same rules as
     * onServiceConnected. If the service is not connected yet, the connection callback does that
     * instead.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed as the context and as both listeners, so row clicks reach
            // onItemClick and long presses reach onCreateItemContextMenu.
            PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio114349);
            recyclerView.setAdapter(newAdapter);

        } else {
            PlaylistAdapter adpt = (PlaylistAdapter)(recyclerView.getAdapter());
            if (adpt != null) {
                adpt.setPlaylist(playlist);
            }
        }

        // Restored after every rebind, so a reload lands on the row saved in onPause or before a
        // refresh.
        restoreListPosition();

        Playlist myPlaylist = playlist;
        AudioService myService = audioService;
        if ((myPlaylist != null) && (myService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = myPlaylist.isSamePlaylist(myService.getPlaylist());
                if (myService.isStopped() ||
                        (myService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Consumed whether or not playback started, so a later reload cannot restart it.
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                // Nothing is pending, so the flag does not need clearing.
                return;
            } else {
                boolean samePlaylist = myPlaylist.isSamePlaylist(myService.getPlaylist());
                if (myService.isStopped() ||
                        (myService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences shared across instances, holding PLAYLIST_MODE and REPEAT_MODE; the list
     * position uses the activity's own preferences instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name is parsed with Enum.valueOf, which throws for a name matching no constant.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        // The order chosen from the menu comes first.
        String storedOrder = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playOrder = (storedOrder != null ? Playlist.ShuffleMode.valueOf(storedOrder) : null);
        // Without a stored choice it falls back to the playlist, then the service, then
        // SEQUENTIAL.
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playOrder = audioService.getShuffleMode();
            } else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Defaults to row 0 when nothing was saved; skipped while the layout manager is missing.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPosition);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for an empty list or one with no fully visible row, is stored as 0.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        // The playback state name and current index are written with the position
                        // in one commit.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this activity, whatever its playback state;
     * the receivers and controls use it to ignore other playlists.
     */
    private boolean isPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void stopBlinking() {
        // Skipped while the time view has never been looked up, which leaves the timer running.
        if ((blinkTimer != null) && (timeCurrentView != null)) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetProgress() {
        // The seek bar is looked up again because onStop drops the reference.
        if (seekBar == null) {
            seekBar = (SeekBar)(findViewById(R.id.seekbar));
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Lowercases "Radio", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * so onCreateOptionsMenu can replay it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Always clears the pending flag, even without a menu item.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Refreshes the title, elapsed time, progress loop and play or pause button, but only while
     * the service holds this playlist; otherwise the controls stay as they are.
     */
    private void updateControls() {
        if ((audioService != null) && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    // Only a cleared view reference lets the service's now-playing text through,
                    // which keeps a restored or error title from being overwritten on every
                    // update.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTime("0:00");
                }
                // This starts the progress loop. A loop already queued is removed first, so only
                // one loop runs.
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayButtons(isPlaying);
        }
    }

    // Brings the service's playlist in line with a newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        AudioService myService = audioService;
        if ((myService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = myService.getPlaylist();
            if (servicePlaylist != null) {
                // Runs before the playlists are compared.
                Playlist.ensureLoaded();
                if (!servicePlaylist.matches(playlist)) {
                    // The service now plays another playlist, so it is left as it is and the new
                    // one is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // We aren't playing this playlist any more - continue with the one which is current
                        return;
                    }
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing; otherwise the item is found in the new list by identity,
                    // then by URI.
                    if ((playingIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(playingIndex), myService.getCurrentItem())) {
                        // The index has somehow become invalid
                        AudioItem playingItem = myService.getCurrentItem();
                        if (playingItem != null) {
                            playingIndex = newPlaylist.indexOf(playingItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // Example: the playing item moved from row 4 to row 6 in the reloaded list, so
                    // row 6 becomes current; an item not found gives -1 and the index stays
                    // untouched.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The new playlist takes the service's playback state so the rows show playing or
                // paused correctly.
                newPlaylist.playbackState = myService.getPlaybackState();
            }
            // A service with no playlist also ends up here and receives the new one.
            myService.setPlaylist(newPlaylist);
            myService.playerType = 3;
        }
    }


    // Broadcast receiver for the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with Enum.valueOf, so a missing or unknown name throws
                // here.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button at once and resets progress before the new
                    // track reports a position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                           seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused keeps the elapsed time but blinks it.
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // A stop blanks the title unless it already reads no_track.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The rows' cache states follow the player.
                cacheSyncTask = new CacheSyncTask();
                // The task reads the activity in doInBackground, so this must be set before
                // execute.
                cacheSyncTask.activity = Radio114349.this;
                cacheSyncTask.execute();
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
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes no_track; non-empty text while stopped becomes
                // blank unless the title already reads no_track. Example: title "Song", service
                // stopped, new text "Song" gives "".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Playback errors are shown in the title line.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the ringtone service's result broadcasts while the activity is started.
     */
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
     * Asks the playlist manager service to rebuild the playlist from the resource arrays, then
     * save it to the JSON file. A descriptor built with the current shuffle order and repeat OFF
     * is stored with the manager before the intent is sent; the refresh animation starts here and
     * ends on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114349.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio114349_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio114349/radio_playlist_20";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlayOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        // The manager keeps this descriptor for the expand request to use.
        Radio114349_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114349_track_files);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114349_track_titles);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114349_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114349_track_types);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114349_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // Broadcast receiver for playlist service
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.Radio114349.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: it compares the service's playlist
                // with the old one. No service gives false; a service holding no playlist gives
                // true.
                boolean samePlaylistPlaying = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylistPlaying = false;
                }
                // A missing REPEAT_MODE defaults to OFF; an unknown stored name makes valueOf
                // throw.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode playOrder = getPlayOrder();
                Playlist loadedPlaylist = Radio114349_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    // Syncs before the list refresh, so autoplay in refreshList sees the service's
                    // updated playlist.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A freshly loaded playlist is written straight back to the file.
                    savePlaylist();
                    if (samePlaylistPlaying) {
                        // Safe from null here, because samePlaylistPlaying is only true with a
                        // service present.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateControls();
                    // Blinking restarts if the service is paused on the new playlist.
                    if ((audioService != null) && isPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.Radio114349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app488490.Radio114349.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylistPlaying = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylistPlaying = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode playOrder = getPlayOrder();
                Playlist loadedPlaylist = Radio114349_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (samePlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the animation never stays on.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev516441.app488490.Radio114349.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.Radio114349.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is parsed with valueOf; only ERROR_EXPANDING has an effect.
                    PlaylistStatus pmStatus = PlaylistStatus.valueOf(status);
                    switch (pmStatus) {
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

    // Broadcast receiver for the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles each row's cache record with the files on disk and with the
     * player's current track, returning whether any row changed. onPostExecute redraws the list
     * only then and only if not cancelled. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio114349 activity;
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean refreshNeeded = false;
            final Playlist activePlaylist = activity.playlist;
            final AudioCacheService audioCacheService = activity.audioCacheService;
            if ((activePlaylist != null) && (audioCacheService != null)) {
                // Cache disabled makes every cached file count as missing, so all cached flags are
                // cleared.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();
                final AudioService audioService = activity.audioService;
                if (audioService != null) {
                    AudioItem item;
                    // Rows can only be the current track when the service plays this playlist;
                    // otherwise they are compared with AudioItem.empty() so none matches.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrackMatches;
                    AudioItem currentTrackItem;
                    if (samePlaylist) {
                        currentTrackItem = audioService.getCurrentItem();
                    } else {
                        currentTrackItem = AudioItem.empty();
                    }
                    int itemCount = activity.playlist.size();
                    // Cancellation is checked before each row, so onStop's cancel stops the loop
                    // between rows.
                    for (int itemIndex = 0; (itemIndex < itemCount) && !isCancelled(); itemIndex++) {
                        item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String itemUri = item.uri;
                            currentTrackMatches = item.isSameAs(currentTrackItem);
                            if (audioCacheService.isItemKnown(itemUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(itemUri);
                                // A row flagged cached whose file is gone, or whose cache is
                                // disabled, loses the flag.
                                if (cacheItem.cached) {
                                    boolean exists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!exists) {
                                        audioCacheService.setItemFlag(itemUri, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (exists) {
                                        audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    refreshNeeded = true;
                                }

                                // The state comes from the CacheItem fetched above.
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued rows that are downloadable and not
                                // live streams start downloading.
                                if (prefetchEnabled && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    // A row still marked playing or streaming that is no longer
                                    // the current track is set to STOPPED.
                                    if (!samePlaylist || !currentTrackMatches) {
                                        audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        refreshNeeded = true;
                                    }
                                }
                            }
                            // The current track's row is marked streaming, playing or paused from
                            // the service, even when the cache does not know it yet.
                            if (samePlaylist && currentTrackMatches) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    refreshNeeded = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    AudioItem item;
                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; (itemIndex < itemCount) && !isCancelled(); itemIndex++) {
                        item = activity.playlist.getItem(itemIndex);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (audioCacheService.isItemKnown(itemUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    boolean exists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (exists) {
                                        continue;
                                    }
                                    audioCacheService.setItemFlag(itemUri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (exists) {
                                        audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                refreshNeeded = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(refreshNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean refreshNeeded = ((Boolean)result).booleanValue();
            // Skips the redraw when cancelled, when nothing changed, or when the list view is
            // gone.
            if (!isCancelled() && refreshNeeded &&
                    (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the current playlist with the manager, then asks it to write the JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev516441.app488490.Radio114349.PlaylistManager.action.SAVE", null, this,
                Radio114349_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114349_playlist.json");
        Radio114349_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }


    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background color, so the controls keep their background; the foreground goes
        // to applyToolbarColor, where -1 selects the theme color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)(findViewById(R.id.music_controls));
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the request code from requestWriteSettings: with access now granted, the
            // pending request moves on to the storage-permission step, which clears it afterwards.
            case 50:
                if (canWriteSettings()) {
                    // Both values must still be set, since a cancel in between resets them.
                    if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                        setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setSoundWithPermission; an empty result array, as after an
        // interrupted prompt, or a denial sets nothing.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including those passed to the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Builds the controls and list, restores saved state, decides launch autoplay and starts
     * loading the playlist, then loads the ad banner and applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the action bar title
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        int titleResId = R.string.Radio114349_activity_title;
        setToolbarTitle(titleResId);

        // Set the layout
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            musicControlsStub.setInflatedId(-1);
            View inflatedControls = musicControlsStub.inflate();
            if (inflatedControls == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        // Initialize the content view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Application name resource used for sharing
        if (appNameResId == -1) {
            // appNameResId starts at -1 and is filled once per instance.
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Restore UI state
        boolean dialogDisplayed = false;
        if (savedInstanceState != null) {
            boolean savedTrackInfoShown = savedInstanceState.getBoolean(PROP_SHOWING_TRACK_INFO);
            showingTrackInfo = savedTrackInfoShown;
            lastBadHtml = savedInstanceState.getString(PROP_LAST_BAD_7_HTML);
            // A restored fetch item means a dialog was up, which forces a zero max age below.
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                dialogDisplayed = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(PROP_STATUS_TEXT);
            // The restored title is reapplied before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(PROP_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(PROP_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PROP_PLAYLIST_IS_EXPANDABLE);
        }
        boolean processedStartIntent = false;
        Intent intent = getIntent();
        // The launch intent is read only on a fresh start; after recreation autoplay has already
        // been handled.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            processedStartIntent = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch autoplays track 0. Launches flagged fromNotification do not, unless the
        // intent names AutoPlayTrack. Restored instances never do.
        autoPlayPending = (savedInstanceState == null) && !processedStartIntent;
        // When no load is running, the resource arrays decide the path: expandable playlists are
        // loaded from the saved file by the manager service, and others are built here at once.
        if (!Radio114349_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio114349_track_types, R.array.Radio114349_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours; when a track-info dialog was shown or pending, 0 is
                // sent instead.
                long maxLoadAge = (!showingTrackInfo && !dialogDisplayed) ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev516441.app488490.Radio114349.PlaylistManager.action.LOAD", null, this,
                        Radio114349_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114349_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAge);
                // The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through the
                // receiver registered in onStart.
                startService(loadIntent);
            } else {
                // Build the playlist from the bundled resources
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio114349/radio_playlist_20";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this,
                        R.array.Radio114349_track_files,
                        R.array.Radio114349_track_titles,
                        R.array.Radio114349_track_descriptions,
                        R.array.Radio114349_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getPlayOrder();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();
                // Built synchronously, so the list shows immediately and autoplay can run as soon
                // as the service connects.
                playlist = loadedExpander.build();
                refreshList();
            }
        } else {
            // A load is already running, as after a rotation, so none is sent again; its broadcast
            // reaches this instance once onStart registers the receiver.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio114349_track_types, R.array.Radio114349_track_files);
                needRefresh = playlistExpandable;
            }
            // An expand still in progress restarts the refresh animation, replayed once the menu
            // exists.
            if (Radio114349_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)(getSystemService(WINDOW_SERVICE))).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colors apply until onToolbarSwatchReady supplies swatch colors.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned with its icon when enabled, otherwise removed.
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

        // The refresh item exists only when needRefresh; keeping a reference lets expand and load
        // results animate it, and a pending animation is replayed now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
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
     * Binds the player and cache services and registers the three receivers, each guarded so
     * repeated starts do not bind or register twice; onStop nulls the receiver fields so the next
     * start registers them again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.START",
                    null, this, AudioService.class);
            // The bind intent carries player type 3 for the service.
            serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114349.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114349.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114349.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114349.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }

        }

        // Has no effect until the player service is connected.
        updateControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the sync task,
     * unbinds, unregisters and stops the progress loop and blinking. View references are dropped
     * so they are looked up again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio114349_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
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
        if (timeCurrentView != null) {
            // The loop may be queued on either view, so both are cleared.
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        // onServiceConnected starts blinking again after the next onStart if still paused.
        stopBlinking();
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so its callback cannot reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so returning or reloading keeps the scroll position.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave handled false, such as the shuffle modes, also go to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The position is saved before expanding so the refreshed list reopens at the same
                // row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                // The refresh is recorded twice, once labelled Radio114349 and once without a
                // label.
                Analytics.trackEvent("Radio", "Refresh", "Radio114349");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text comes from the service's current track when it has one, with the URI
            // added for remote items; otherwise from the playlist's current item; otherwise from
            // the app name.
            case R.id.share:
                String nowPlaying = "";
                // This uses any current track the service has, whichever playlist it came from.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem playingTrack = audioService.getCurrentItem();
                    if ((playingTrack != null) && playingTrack.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += playingTrack.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Share the playlist's current track
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    // Fallback - we don't have a way to display now playing text
                    nowPlaying = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat modes apply only when a playlist exists; otherwise the item goes to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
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
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the retained instance; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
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
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fetch item is saved only while a fetch is in progress; its presence marks a pending
        // dialog in onCreate.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString(PROP_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(PROP_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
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

        outState.putBoolean(PROP_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        outState.putBoolean(PROP_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PROP_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(PROP_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds dialog 2, the track-info view, and dialog 3, an indeterminate progress dialog; any
     * other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag so a recreated activity does
                                // not reopen the dialog.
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
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch and removes the dialog so the next request
                        // builds a new one; with no task running, the dialog is only dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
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
     * Fills dialog 2 from the saved track-info fields and, for dialog 3, starts the metadata fetch
     * for gettingTrackInfoItem each time the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream metadata, description) is shown only with
            // non-empty text; its heading, divider and text are hidden together otherwise.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView;
                View headingView;
                View lineView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows track_has_no_title instead.
                    String infoTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    textView.setText(infoTitle);
                }
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is restored after layout by posting, since the content
                            // height is not known yet; this happens only when a description is
                            // present.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem != null) {
                // Live streams are queried for stream metadata unless their URI matches
                // lastBadHtml, in which case the dialog opens at once with empty stream info.
                if (audioItem.type.isLiveStream()) {
                    if (isNotLastBadHtml(audioItem.uri)) {
                        gettingTrackInfoItem = audioItem;
                        StreamInfoTask task = new StreamInfoTask(new Radio114349_TrackInfoLoadListener(this, audioItem));
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        StreamInfo info = StreamInfo.empty();
                        showTrackInfo(audioItem, info);
                    }
                } else {
                    // Other items read media metadata, from the bundled asset when the item is an
                    // asset and from its URI otherwise.
                    gettingTrackInfoItem = audioItem;
                    MetadataCallback callback = new Radio114349_MediaMetadataCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String trackUri = audioItem.uri;
                            String audioFolderName = (playlist != null) ? playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder when one is set;
                            // for example folder "f" and URI "a.mp3" give "f/a.mp3", and an empty
                            // or missing folder gives "a.mp3".
                            String trackPath = (audioFolderName != null) && !"".equals(audioFolderName) ? audioFolderName + "/" + trackUri : trackUri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
                        } catch (IOException e) {
                            // On a failed open the task is dropped and the progress dialog is
                            // replaced on the next UI turn by the item's own title and
                            // description.
                            e.printStackTrace();
                            // On a failed open the task is dropped and the progress dialog is
                            // replaced on the next UI turn by the item's own title and description.
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Radio114349_TrackInfoErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        UrlInfoTask task = new UrlInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Without an item, an error runnable is posted and the failure is recorded.
                if (uiHandler != null) {
                    uiHandler.post(new Radio114349_UnableToGetTrackInfoRunnable(this));
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");

            }

        }
    }

    // Click handler for context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items carry the row index as their item id and the action as their group id; -1
        // goes to the superclass.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a sound only while that feature flag is on: first write-settings
            // access, then storage permission.
            case 1:
                if (ringtoneEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        setSoundWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettings(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        setSoundWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettings(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        setSoundWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettings(3, itemIndex);
                    }
                }
                break;
            // Shares the row's now-playing text, or shows a toast when there is no playlist or no
            // item at that row.
            case 4:
                if (shareEnabled) {
                    String nowPlaying = "";
                    boolean showErrorMessage = false;
                    int errorMessage = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                // Fallback - we don't have a way to display now playing text
                                nowPlaying = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                            }
                        } else {
                            errorMessage = R.string.error_could_not_get_selected_item;
                            showErrorMessage = true;
                        }
                    } else {
                        errorMessage = R.string.error_no_playlist;
                        showErrorMessage = true;
                    }
                    Intent shareIntent = null;
                    if (showErrorMessage) {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Showing dialog 3 makes onPrepareDialog start the metadata fetch for this item.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play: a service PendingIntent that plays this row is given to the
            // cache service, directly when bound and inside a DOWNLOAD intent otherwise. Live
            // streams and non-downloadable items are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes for the play and load PendingIntents keep the
                        // system from matching one to the other and reusing its extras.
                        int requestCode = RequestCodes.next();
                        Playlist myPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                        if (myPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", myPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio114349_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
                        }
                        // The nested load intent lets the player service reload this playlist from
                        // its file.
                        Intent loadIntent = Radio114349_PlaylistManager.createLoadIntent(this, "Radio114349_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio114349");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: through the bound cache service, or by starting it with AUTOPLAY
            // false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Needs a bound cache service; otherwise nothing happens.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the row the same way as a row click.
            case 14:
            case 15:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio114349");
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16:
                if ((audioService != null) && (playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets a row's saved progress to 0, stopping playback first when it is the current
            // track; the list is redrawn only when something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean refreshNeeded = false;
                    if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        }
                        refreshNeeded = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        refreshNeeded = true;
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or by starting the service with a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev516441.app488490.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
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
     * Handles the transport controls and the shuffle and repeat indicators; play, pause and stop
     * need a connected service, and the other controls fall back to local changes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Playback resumes at the playlist's current index, or 0 without a
                        // playlist.
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio114349");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // isPlaylistPlaying also guarantees audioService is non-null; otherwise only
                    // the local cursor moves and the rows are redrawn.
                    boolean isCurrentPlaying = isPlaylistPlaying();
                    if (isCurrentPlaying) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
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
                    break;
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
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
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE from the effective order, with a
                    // toast.
                    if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles the stored repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                    // defaulting to OFF when unset.
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                    switch (repeatMode) {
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
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (itemIndex >= 0) {
            playTrack(itemIndex);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio",
                    "Play",
                    "Radio114349");
        }
    }

    /**
     * Builds a row's context menu only for a valid index; each entry's group id is the action that
     * onContextItemSelected dispatches on, and its item id is the row.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Create the context menu
        AudioItem audioItem = null;
        Playlist myPlaylist = playlist;
        if ((myPlaylist != null) && myPlaylist.isValidIndex(index)) {
            audioItem = myPlaylist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The track-info entry is offered only when the row has an item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The phone-ringtone entry also requires telephony, matching the check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics uses the localized activity title.
        return getString(R.string.Radio114349_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
}
