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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Serves as the click listener for the play, pause and stop buttons and as both listener
 * interfaces of PlaylistAdapter; setupList passes this to the adapter constructor three times.
 * Much state lives in fields because service connections, broadcasts, dialogs and background tasks
 * each reach it at different points in the lifecycle.
 */
public class Radio114404 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Intent extra naming a playlist position to start at launch. onCreate reads it only when
     * there is no saved state, and a missing extra yields -1, which means no specific track.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Key in this activity's own preferences (getPreferences) for the first fully visible row.
     * saveListPosition writes it on pause and before a refresh, and restoreListPosition scrolls
     * back to it, defaulting to 0.
     */
    private static final String KEY_LISTINDEX = "listIndex";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Saved flag that remembers a refresh-progress request made while no menu item existed, so
     * onCreateOptionsMenu can show the progress again after recreation.
     */
    private static final String KEY_PROGRESS_RUNNING = "StartProgressWhenActionReady";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Marker for no pending ringtone request, reused for the pending track index. Some places
     * write the literal -1 instead, with the same meaning.
     */
    private static final int REQUEST_CODE_NONE = -1;
    /**
     * Request code for the system write-settings screen. onActivityResult acts only on this code,
     * while the storage-permission requests use codes 1 to 3 and come back through
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about the material
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop it can still point
     * to the service from the earlier binding.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True while the cache service binding is in place. onStart stores the bindService result
     * here, the connection callback sets it again, and onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Latest reconciliation task, started by a STATE_CHANGED broadcast. onStop cancels it and
     * clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown by dialog 2. The metadata, stream and error paths
     * fill them, onPrepareDialog copies them into the view, and onSaveInstanceState and onCreate
     * carry them across recreation. An empty or null value hides the matching section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched for dialog 3, or null when no fetch is running;
     * pendingTask is the task doing the fetch. A non-null value is saved as a parcelable so the
     * fetch can restart after recreation.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;
    /**
     * Message from the last stream lookup that failed with status -3 or -1. isNewBadHtml compares
     * a live stream's uri against it, and when the two are equal onPrepareDialog skips the network
     * lookup and shows empty stream data.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable on the track resource arrays. When true, the playlist goes
     * through the manager service (load, expand, and save in onStop), and onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0. It is set only on a fresh launch that did not come from a
     * notification. Whichever of setupList and onServiceConnected first sees both a playlist and a
     * service consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item of the options menu, or null before the menu exists or after the item was
     * removed. showRefreshAction and hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was requested but could not be shown yet because refreshMenuItem
     * was null.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item. It is set from playlistExpandable in
     * onCreate and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen; its OK and cancel handlers clear it. onPrepareDialog fills
     * the dialog only when this is set, and onCreate uses it to choose an unlimited cache age for
     * the playlist load.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader cacheListener;
    /**
     * Views cached after their first lookup. onStop drops titleView and seekBar so they are looked
     * up again, and playTrack drops titleView to force a title refresh in updateNowPlaying.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate fills it from AppUtils.getAppNameResId. It is passed to
     * AppUtils.getAppName for the share text used when no track title is available.
     */
    int themeIndex = -1;
    /**
     * Ringtone request code (1 to 3) and playlist position, held across the permission dialog, the
     * settings screen and the permission result. Both go back to -1 once the request ends or is
     * refused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Player type, read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing another.
     */
    private Toast toast = null;
    // Placeholder tint used until the toolbar theme colors are resolved.
    private int toolbarTextColor = -536870913;
    /**
     * Starts with the same placeholder. applyToolbarTheme recomputes it from the toolbar theme,
     * falling back to the text color.
     */
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBound follows the audio service connection. serviceBindRequested stops onStart and
     * playTrack from binding a second time while a bind is still pending, and onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the row context menu
     * and the matching branches of onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Next visibility the blink runnable applies to the elapsed-time view; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Handler bound to the looper of the thread that constructs the activity, which is the main
     * thread. Track-info results are posted through it before they touch dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Position from EXTRA_AUTO_PLAY_TRACK, or -1. It takes precedence over autoPlayPending and is
     * reset to -1 once checked, whether or not playback started.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the audio service once bound. The binder's serviceRef is a reference whose get()
     * may return null, so later steps check audioService again.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Radio114404.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio114404.this.serviceBound = true;
            Radio114404.this.updateNowPlaying();
            if (Radio114404.this.audioService != null && Radio114404.this.isPlaybackActive() && Radio114404.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Radio114404.this.startTimeBlink();
            }
            if (Radio114404.this.playlist != null && Radio114404.this.audioService != null) {
                // Decided before the playlists are reconciled below. Auto-play may start only when
                // the service is stopped, or paused on some other playlist, so audio the user
                // already has going is left alone.
                boolean canAutoPlay = Radio114404.this.audioService.isStopped() || (Radio114404.this.audioService.isPaused() && !Radio114404.this.playlist.isSamePlaylist(Radio114404.this.audioService.getPlaylist()));
                Playlist servicePlaylist = Radio114404.this.audioService.getPlaylist();
                // If the service already holds a non-empty playlist and it is the same one, this
                // activity adopts the service's object so both sides share the current index and
                // modes. A different non-empty playlist is left in place. An absent or empty
                // service playlist is replaced by this activity's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio114404.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio114404.this.playlist = servicePlaylist;
                        Radio114404.this.audioService.playerType = 3;
                        Radio114404.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio114404.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio114404.this.audioService.setPlaylist(Radio114404.this.playlist);
                    Radio114404.this.audioService.playerType = 3;
                    Radio114404.this.audioService.setAutoPlay(false);
                }
                // A track index from the launching intent takes precedence over the default start
                // at track 0. As in setupList, other audio is never interrupted, and both requests
                // are consumed once checked.
                if (Radio114404.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio114404.this.playTrack(Radio114404.this.autoPlayTrack);
                    }
                    // Cleared even when canAutoPlay was false, so a later reconnect does not try
                    // again.
                    Radio114404.this.autoPlayTrack = -1;
                    Radio114404.this.autoPlayPending = false;
                    return;
                }
                if (Radio114404.this.autoPlayPending) {
                    if (canAutoPlay) {
                        Radio114404.this.playTrack(0);
                    }
                    Radio114404.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Radio114404.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // On connect, the cache service is pointed at its item file and the file for this
            // screen is preloaded.
            Radio114404.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio114404.this.cacheBound = true;
            Radio114404.this.audioCacheService.switchCurrentFile("audio_cache.dat");
            Radio114404.this.audioCacheService.preloadCache("Radio114404_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio114404.this.cacheBound = false;
            Radio114404.this.cacheListener = null;
        }
    };
    // Toggles the elapsed-time view while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Radio114404.this.currentTimeView != null) {
                if (Radio114404.this.blinkVisible) {
                    // Visibility 0 is VISIBLE and 4 is INVISIBLE, so the hidden text keeps its
                    // space and the controls do not shift while it blinks.
                    Radio114404.this.currentTimeView.setVisibility(0);
                } else {
                    Radio114404.this.currentTimeView.setVisibility(4);
                }
                Radio114404.this.blinkVisible = !Radio114404.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second. It reschedules itself only while isPlaying is
     * true, so the chain ends on pause or stop. It posts on the seek bar when one was found and on
     * the time view otherwise. A position of -1 shows 0:00 and is handed to the seek bar, which
     * clamps it to 0.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (Radio114404.this.audioService != null) {
                if (Radio114404.this.seekBar != null) {
                    int position = Radio114404.this.audioService.getPosition();
                    if (position != -1) {
                        Radio114404.this.seekBar.setProgress(position);
                        Radio114404.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio114404.this.seekBar.setProgress(position);
                        Radio114404.this.setCurrentTimeText("0:00");
                    }
                    if (Radio114404.this.audioService.isPlaying()) {
                        Radio114404.this.seekBar.postDelayed(Radio114404.this.progressRunnable, 1000L);
                    }
                    return;
                }
                int position = Radio114404.this.audioService.getPosition();
                if (position != -1) {
                    Radio114404.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Radio114404.this.setCurrentTimeText("0:00");
                }
                if (Radio114404.this.audioService.isPlaying()) {
                    Radio114404.this.currentTimeView.postDelayed(Radio114404.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Formats a track for sharing as the listening_to string. A title is followed by the non-empty
     * artist, album and year in parentheses, and a remote track's uri is appended. For example,
     * title Song, no artist, album Hits and year 1999 give Song (Hits, 1999). With no title, the
     * uri alone is used without details, and a null track gives an empty title.
     */
    private String buildNowPlayingText(AudioItem track) {
        String trackTitle = "";
        if (track != null) {
            String title = track.title;
            if (title == null || title.length() <= 0) {
                String filename = track.uri;
                if (filename != null && filename.length() > 0) {
                    trackTitle = track.uri;
                } else {
                    trackTitle = "";
                }
            } else {
                trackTitle = track.title;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + artist;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + album;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle = trackTitle + album;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + year;
                    }
                    trackTitle = trackTitle + ")";
                }
                // Only tracks with a title reach this step, so a remote track without a title
                // shows its uri once rather than twice.
                if (track.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + track.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Storage-permission step of setting a sound, reached once write-settings access is in place.
     * Request codes 1, 2 and 3 become sound types 1 (ringtone), 2 (notification) and 4 (alarm),
     * matching getRingtoneTypeName. The code and position are stored first because the rationale
     * dialog and onRequestPermissionsResult finish the job later from these fields.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform advises a rationale, the request is made only after the user
            // presses OK (-1). Cancel (-2), any other button, or dismissing the dialog drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Radio114404.this.pendingRequestCode = REQUEST_CODE_NONE;
                                Radio114404.this.pendingTrackIndex = REQUEST_CODE_NONE;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio114404.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio114404.this.pendingRequestCode);
                                return;
                            default:
                                Radio114404.this.pendingRequestCode = REQUEST_CODE_NONE;
                                Radio114404.this.pendingTrackIndex = REQUEST_CODE_NONE;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        Radio114404.this.pendingRequestCode = REQUEST_CODE_NONE;
                        Radio114404.this.pendingTrackIndex = REQUEST_CODE_NONE;
                    }
                });
                return;
            }
            // No rationale is needed, so permission is requested directly;
            // onRequestPermissionsResult receives the same code and reads pendingTrackIndex.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission is already held. A code outside 1 to 3 sets nothing but still clears the
        // pending state below.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            case 3:
                setRingtone(trackIndex, 4);
                break;
        }
        this.pendingRequestCode = REQUEST_CODE_NONE;
        this.pendingTrackIndex = REQUEST_CODE_NONE;
    }

    /**
     * Opens dialog 2 for a live stream. The pending fields are cleared at once so a state save
     * after this point does not restart the fetch. The dialog work is posted to the handler, so it
     * runs on the handler's thread whatever thread delivered the result.
     */
    private void showTrackInfo(final AudioItem curTrack, final StreamInfo si) {
        this.pendingTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio114404.this.removeDialog(3);
                    String trackTitle = curTrack.title;
                    String shoutcastData = "";
                    // StreamInfo.empty() is compared by reference as a no-data marker, and in that
                    // case only the track title and description are shown. Otherwise the title
                    // gets the current song two line breaks below it when there is one, and
                    // trackInfoShoutcast gets lines for status, current and unique listeners,
                    // peak, maximum and bitrate.
                    if (si != null && si != StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        if (si.getSongTitle().length() > 0) {
                            trackTitle = curTrack.title + eol + eol + si.getSongTitle();
                        } else {
                            trackTitle = curTrack.title;
                        }
                        // A nonzero status is reported as online, zero as offline.
                        shoutcastData = Radio114404.this.getString(si.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        shoutcastData = shoutcastData + Radio114404.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(si.currentListeners), Integer.valueOf(si.uniqueListeners)}) + eol;
                        shoutcastData = shoutcastData + Radio114404.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(si.peakListeners)}) + eol;
                        shoutcastData = shoutcastData + Radio114404.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(si.maxListeners)}) + eol;
                        shoutcastData = shoutcastData + Radio114404.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(si.bitrate)});
                    }
                    Radio114404.this.trackInfoTitle = trackTitle;
                    Radio114404.this.trackInfoShoutcast = shoutcastData;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for streams.
                    Radio114404.this.trackInfoArtist = "";
                    Radio114404.this.trackInfoAlbum = "";
                    Radio114404.this.trackInfoYear = "";
                    Radio114404.this.trackInfoDescription = curTrack.description;
                    Radio114404.this.trackInfoScrollY = 0;
                    Radio114404.this.showingTrackInfo = true;
                    Radio114404.this.showDialog(2);
                    // The analytics label depends on whether the uri still differs from
                    // lastBadHtml at display time.
                    Analytics.trackEvent("Radio", "Show Track Info", Radio114404.this.isNewBadHtml(curTrack.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this activity's playlist and to the service's, which may be the
     * same object, then stores the name under PLAYLIST_MODE, where getPlaylistMode looks first.
     * commit writes synchronously, so the mode is stored before the toast appears. A null or empty
     * message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern for repeat. The service is told through setRepeatMode, the local playlist's
     * field is set, and the name goes to REPEAT_MODE, which the repeat button and the playlist
     * receivers read with OFF as the default.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons, so handlers must switch on which: -1 is the positive
     * button and -2 the negative one.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when playing is passed as true and the service's playlist is this
     * activity's; otherwise shows play. Visibility 8 is GONE, so only the visible button takes the
     * slot. Each button is looked up when not yet cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing && isPlaybackActive()) {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the
     * service's path for that name exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * False for a null uri or for one equal to the stored failure message; onPrepareDialog uses
     * false to skip a network lookup.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Used when Settings.System.canWrite is false. The pending code and position are stored, and
     * OK opens the system screen that manages write-settings access for the package named in the
     * intent data. onActivityResult with code 50 rechecks and continues with
     * setRingtoneWithPermission. Any other outcome clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio114404.this.pendingRequestCode = Radio114404.REQUEST_CODE_NONE;
                        Radio114404.this.pendingTrackIndex = Radio114404.REQUEST_CODE_NONE;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                        Radio114404.this.startActivityForResult(intent, Radio114404.REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        return;
                    default:
                        Radio114404.this.pendingRequestCode = Radio114404.REQUEST_CODE_NONE;
                        Radio114404.this.pendingTrackIndex = Radio114404.REQUEST_CODE_NONE;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                Radio114404.this.pendingRequestCode = Radio114404.REQUEST_CODE_NONE;
                Radio114404.this.pendingTrackIndex = Radio114404.REQUEST_CODE_NONE;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. In
     * both shown callers this.playlist has already been set to newPlaylist, so the first check
     * compares the service's playlist with the new one. If the service holds a different playlist,
     * this returns without any hand-off. A null service playlist skips the matching and the state
     * copy.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Uses the service's own index if it still points at the item the service is
                    // on; otherwise looks that item up in the new list, first by item and then by
                    // uri. For example, if the service is on track X at index 2 and X sits at
                    // index 5 in the new list, the new list's current index becomes 5. An index
                    // that cannot be found leaves the new list's index unchanged.
                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                    if (newTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            newTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The service's playback state is copied even when the lists matched, so the new
                // object carries the state the service is in.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached with a null service playlist, so a service that had none receives the
            // new list here.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and then
     * relabelled, so rapid calls replace the visible message.
     */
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
     * Colors the control bar from a text color. A value of -1 means resolve it from the
     * toolbar_theme attribute; if that attribute does not resolve, toolbarTextColor keeps its
     * earlier value, which is the placeholder on first use. The accent defaults to the text color
     * and is replaced by the theme's accent when the attribute resolves. Play, pause and stop
     * icons are tinted with SRC_IN, and the title and time text are recolored.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int normalResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (normalResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, normalResId));
                this.toolbarTextColor = textColor;
            }
        } else {
            this.toolbarTextColor = textColor;
        }
        this.toolbarAccentColor = this.toolbarTextColor;
        int accentResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (accentResId != 0) {
            this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentResId), this.toolbarTextColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.toolbarTextColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.toolbarTextColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist is present, the position is
     * valid, the track is not a live stream, and, for the ringtone type, that the device has
     * telephony. Each failure shows a long toast. Success hands the item, the playlist folder and
     * the type to SetRingtoneService, whose result comes back as a RINGTONE_SET or ERROR
     * broadcast.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem track;
                if (this.playlist.isValidIndex(index)) {
                    track = this.playlist.getItem(index);
                } else {
                    track = null;
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || type != 1) {
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", track);
                        svcIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        svcIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(svcIntent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Looks the time view up when it is not cached; if the layout has no such view, the text is
     * dropped.
     */
    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Starts a track at a playlist position. The playlist's current index is set first, even if
     * nothing can be played. The item comes from the adapter, and the service receives the
     * playlist and then a play intent carrying TRACK_INDEX. titleView is nulled so
     * updateNowPlaying re-reads the now-playing text, since it sets the title only while that
     * cache is empty.
     */
    private void playTrack(int position) {
        AudioItem track = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            track = adapter.getItem(position);
        }
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent trackIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            trackIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", position);
            startService(trackIntent);
            this.titleView = null;
            // Without a binding, the play intent doubles as the bind intent, and
            // onServiceConnected refreshes the UI later instead of updateNowPlaying here.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(trackIntent, this.audioServiceConnection, 1);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * statusText keeps the last title so onSaveInstanceState can save it and the Stopped handling
     * can compare it with no_track.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to labels for toasts. Any other value throws
     * IllegalArgumentException; the callers here pass only these three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Lowercases Radio and appends an underscore and event, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A Playlist
     * carrying the path, shuffle, repeat and owner is handed over through the manager's static
     * current playlist before the EXPAND intent starts, so it is in place when the service runs.
     * The intent names the arrays of files, titles, descriptions and types plus the JSON file, and
     * asks for a save afterwards. Refresh progress stays visible until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev516441.app488490.Radio114404.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio114404_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio114404/radio_playlist_43";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat starts OFF here; PlaylistManagerReceiver replaces it with the stored REPEAT_MODE
        // when the expanded list arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio114404_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114404_track_files);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114404_track_titles);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114404_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114404_track_types);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114404_playlist.json");
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Shows this.playlist in the list. The adapter is created once and later only given the new
     * playlist, then the saved scroll position is restored. Auto-play follows the same rules as
     * onServiceConnected. Without a playlist or a service nothing is consumed, so the request
     * waits for the connection.
     */
    private void setupList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio114404));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // An explicit track wins over the default start. For example, EXTRA_AUTO_PLAY_TRACK 4
            // with the service stopped plays position 4. With the service playing anything, or
            // paused on this same playlist, nothing starts and the request is still dropped.
            if (this.autoPlayTrack >= 0) {
                boolean playlistIsActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistIsActive)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean playlistIsActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistIsActive)) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Preferences file shared by the playlist modes (PLAYLIST_MODE and REPEAT_MODE). It is
     * separate from the per-activity preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The order chosen from the menu (setShuffleMode) comes first.
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode.
        // With nothing stored, the mode comes from the playlist, then from the service, then falls
        // back to SEQUENTIAL.
        Playlist.ShuffleMode mode = (storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null);
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the saved first row, or to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int pos = prefs.getInt(KEY_LISTINDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, as in an empty list.
     * With a playlist, it also stores the playback state name and the current index under
     * playerState and currentTrack.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LISTINDEX, pos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops the blink and forces the time view visible, since the blink may have stopped on its
     * hidden phase.
     */
    private void stopTimeBlink() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * True when the service's playlist is this activity's playlist, whether playing, paused or
     * stopped. Player broadcasts and the service-side branches of prev, next and several row
     * actions depend on it.
     */
    private boolean isPlaybackActive() {
        AudioService service = this.audioService;
        if (service != null && this.playlist != null && this.playlist.isSamePlaylist(service.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * Settings.System.canWrite exists from API 23. Earlier releases have no such runtime grant, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Zeroes the seek bar, looking it up again if onStop dropped it, and resets the time text.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as telephony present; only phone type 0 (PHONE_TYPE_NONE)
     * reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService("phone");
        if (telMgr == null || telMgr.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Compares with Environment.MEDIA_MOUNTED, so read-only or removed storage counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request in progressRunning for onCreateOptionsMenu to replay.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressRunning = false;
            return;
        }
        this.progressRunning = true;
    }

    /**
     * Collapses the action view if present and drops any recorded request.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressRunning = false;
    }

    private void startTimeBlink() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Refreshes title, time and buttons from the service, but only when the service's playlist is
     * this one. The title is read only while titleView is null (first call, after playTrack, or
     * after onStop); otherwise NOW_PLAYING_TEXT_CHANGED broadcasts keep it current. The progress
     * runnable is removed before it is posted, so repeated calls do not start a second chain from
     * this view.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && isPlaybackActive()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.titleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentPosition = this.audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressRunnable);
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands this.playlist to the manager through its static slot, then asks it to write the JSON
     * file. Completion comes back as PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev516441.app488490.Radio114404.PlaylistManager.action.SAVE", null, this, Radio114404_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114404_playlist.json");
        Radio114404_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Negative positions are ignored; a valid one starts that row and logs a Play event.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio114404");
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which is
     * how onContextItemSelected decodes a choice. Group 6 is track info, 1 ringtone, 2
     * notification sound, 3 alarm sound and 4 share. The track-info entry is offered only for a
     * non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114404_activity_title);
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

    /**
     * Delegates to the shared checker with the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. When access is now granted and a request is
     * pending, the flow resumes at the storage-permission step; when access was refused, the
     * pending request is dropped. super always sees the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar and the indicators. Play, pause and stop need audioService to be set
     * and do nothing before the first connection. Play hands the playlist over and starts at its
     * current index, or 0 without a playlist. Prev and next go to the service when its playlist is
     * this one; otherwise they only move the local current index and redraw the rows, and with no
     * playlist they show a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent service = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    service.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    service.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                    startService(service);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio114404");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, which
                // reads the stored mode first.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from the stored mode, or OFF when none is stored: OFF goes to
                // ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF. A stored name
                // that is not a RepeatMode makes valueOf throw.
                switch (Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"))) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Decodes a row menu choice: the item id is the playlist position and the group id is the
     * action. An item id of -1 goes straight to super. Groups 1 to 3 set a sound, 4 shares and 6
     * shows track info; groups 11 to 19 handle download with play, plain download, cancel, play,
     * pause, stop, progress reset and deletion. Every branch apart from the two super calls
     * returns true, including those that stop on a disabled flag or a missing item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }
        int index = item.getItemId();
        switch (item.getGroupId()) {
            case 1:
                // With write-settings access, the flow goes straight to the storage check. Without
                // it, the settings screen comes first and onActivityResult continues from there.
                if (!this.ringtoneAllowed) {
                    return true;
                }
                if (canWriteSettings()) {
                    // The second argument is the playlist position from the menu item id. It is
                    // stored in pendingTrackIndex and reaches setRingtone as the track index,
                    // not as a sound type.
                    setRingtoneWithPermission(1, index);
                    return true;
                }
                requestWriteSettingsPermission(1, index);
                return true;
            case 2:
                if (!this.notificationAllowed) {
                    return true;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, index);
                    return true;
                }
                requestWriteSettingsPermission(2, index);
                return true;
            case 3:
                if (!this.alarmAllowed) {
                    return true;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, index);
                    return true;
                }
                requestWriteSettingsPermission(3, index);
                return true;
            case 4:
                if (!this.shareAllowed) {
                    return true;
                }
                Intent intent = null;
                if (this.playlist != null) {
                    // Builds the share text with buildNowPlayingText; an empty result falls back
                    // to listening to the app name.
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        String trackTitle = buildNowPlayingText(audioItem);
                        if (trackTitle.length() == 0) {
                            trackTitle = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeIndex));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", trackTitle);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent == null) {
                    return true;
                }
                startActivity(intent);
                return true;
            case 6:
                if (this.playlist == null) {
                    return true;
                }
                AudioItem infoItem = this.playlist.getItem(index);
                if (infoItem == null) {
                    return true;
                }
                // Only records the track and shows progress dialog 3; onPrepareDialog for that id
                // starts the actual lookup.
                this.pendingTrack = infoItem;
                showDialog(3);
                return true;
            default:
                switch (item.getGroupId()) {
                    case 11:
                        if (this.playlist == null) {
                            return true;
                        }
                        AudioItem playItem = this.playlist.getItem(index);
                        // Play-after-download applies only to downloadable, non-live items.
                        if (playItem == null || !playItem.isDownloadable() || playItem.type.isLiveStream()) {
                            return true;
                        }
                        // Each PendingIntent gets its own request code from RequestCodes.next.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = playItem.title;
                        // Explicit play intent for AudioService carrying the position, the player
                        // type, the playlist id, the manager prefix, the title when present, and a
                        // PendingIntent that loads the playlist file. It is wrapped as a
                        // PendingIntent and given to the cache service along with the download.
                        Intent playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114404_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio114404_PlaylistManager.createLoadIntent(this, "Radio114404_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent stops here with a toast, and nothing is downloaded.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // with AUTOPLAY true and the same PendingIntent starts the service.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(playItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", playItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio114404");
                        return true;
                    // Download only: the same item checks apply, without autoplay.
                    case 12:
                        if (this.playlist == null) {
                            return true;
                        }
                        AudioItem downloadItem = this.playlist.getItem(index);
                        if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.type.isLiveStream()) {
                            return true;
                        }
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(downloadItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", downloadItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    // Cancelling needs the bound cache service; without it the choice is ignored.
                    case 13:
                        if (this.playlist == null) {
                            return true;
                        }
                        if (this.audioCacheService == null) {
                            return true;
                        }
                        AudioItem cancelItem = this.playlist.getItem(index);
                        if (cancelItem != null) {
                            this.audioCacheService.cancelDownload(cancelItem.uri);
                        }
                        return true;
                    case 14:
                    case 15:
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio114404");
                        return true;
                    // Pause and stop act only on the row the service is currently on within this
                    // playlist; other rows are ignored.
                    case 16:
                        if (this.audioService != null && this.playlist != null) {
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                        }
                        return true;
                    case 17:
                        if (this.audioService != null && this.playlist != null) {
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                        }
                        return true;
                    // Resets the row's saved progress to 0 through the bound cache service. If the
                    // row is the service's current one in this playlist, playback is also stopped,
                    // and the rows are redrawn even without a cache service.
                    case 18:
                        if (this.audioService == null || this.playlist == null) {
                            return true;
                        }
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        return true;
                    // Deletes the row's cached file through the bound cache service, or with a
                    // DELETE intent when the service is not bound.
                    case 19:
                        if (this.playlist == null) {
                            return true;
                        }
                        AudioItem deleteItem = this.playlist.getItem(index);
                        if (deleteItem == null) {
                            return true;
                        }
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                        this.audioCacheService.deleteCachedFile(deleteItem.uri);
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }
        }
    }

    /**
     * Builds the screen, restores saved state and obtains the playlist. If no load is running in
     * the manager service, an expandable playlist is requested with LOAD and arrives by broadcast,
     * while a plain one is built from the resource arrays and shown at once. If a load is already
     * running, as after a configuration change, the activity waits for the broadcast and restores
     * refresh progress when an expansion is under way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio114404_activity_title);
        ViewStub playbackControlContainer = (ViewStub) findViewById(R.id.music_controls);
        if (playbackControlContainer != null) {
            playbackControlContainer.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            playbackControlContainer.setInflatedId(-1);
            if (playbackControlContainer.inflate() == null) {
                playbackControlContainer.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeIndex == -1) {
            this.themeIndex = AppUtils.getAppNameResId(this);
        }
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores the dialog state. A saved pendingTrack means a fetch was under way. Managed
            // dialogs opened with showDialog are re-created after recreation, with onPrepareDialog
            // called again, so dialog 3 restarts the fetch for the restored track.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressRunning = savedInstanceState.getBoolean(KEY_PROGRESS_RUNNING);
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        // Launch extras are read only on a fresh start, so recreation does not replay auto-play.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from a notification does not set the default auto-play.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        if (!Radio114404_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio114404_track_types, R.array.Radio114404_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Reuse a cached playlist of any age while track info is being restored.
                long maxAge = 0;
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    // 86,400,000 ms is 24 hours, the normal limit for reusing the cached playlist
                    // file.
                    maxAge = 86400000;
                }
                Intent loadIntent = new Intent("com.mivorio.dev516441.app488490.Radio114404.PlaylistManager.action.LOAD", null, this, Radio114404_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114404_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio114404/radio_playlist_43";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio114404_track_files, R.array.Radio114404_track_titles, R.array.Radio114404_track_descriptions, R.array.Radio114404_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                this.playlist = loaded.build();
                setupList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio114404_track_types, R.array.Radio114404_track_files);
                // While a load runs and there is no saved state, expandability is recomputed so
                // the refresh item appears.
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio114404_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 resolves colors from the theme until onToolbarSwatchReady supplies real ones.
        applyToolbarTheme(-1);
    }

    /**
     * Id 3 is an indeterminate progress dialog whose cancel stops the running fetch task and
     * clears the pending track. Id 2 is the track-info alert: its view is inflated once per dialog
     * instance and filled by onPrepareDialog each time it is shown, and OK and cancel both clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog pg = new ProgressDialog(this);
            pg.setMessage(getString(R.string.getting_track_info));
            pg.setIndeterminate(true);
            pg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // With no task running, cancelling only closes the dialog.
                    if (Radio114404.this.pendingTask != null) {
                        Radio114404.this.pendingTask.cancel(true);
                        Radio114404.this.pendingTask = null;
                        Radio114404.this.pendingTrack = null;
                        Radio114404.this.removeDialog(3);
                    }
                }
            });
            return pg;
        } else if (id != 2) {
            return super.onCreateDialog(id);
        } else {
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    Radio114404.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    Radio114404.this.showingTrackInfo = false;
                }
            }).create();
        }
    }

    /**
     * Share is shown as an action (2 is SHOW_AS_ACTION_ALWAYS) or removed. Refresh is kept only
     * when needRefreshAction is set, and in that case a recorded progress request is replayed now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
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
     * Cancels any running track-info fetch, forgets the pending track and drops the service
     * reference.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track only shows a no-current-track toast. Refresh saves the scroll position
     * before the expansion replaces the list. The repeat entries need a playlist and otherwise
     * fall through to super. The shuffle entries apply the mode and still let super see the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio114404");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // The share text prefers the service's now-playing text, unless it is empty or equal
            // to no_track, plus a remote track's uri. Without a current service track, it uses the
            // playlist's current item, and if the text is still empty, listening to the app name.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentTrack.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.themeIndex)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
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
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position on every pause so it survives leaving the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, fills the view from the trackInfo fields, but only while showingTrackInfo is
     * set and the view exists. Each of the artist, album, year, stream and description sections
     * has its heading, divider and text set to GONE (8) when its field is empty or null, and to
     * VISIBLE (0) with the text otherwise. For dialog 3, it starts the right lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView trackTitle = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (trackTitle != null) {
                // An empty title shows the no-title string.
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    trackTitle.setText(getString(R.string.track_has_no_title));
                } else {
                    trackTitle.setText(this.trackInfoTitle);
                }
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(8);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(8);
                }
                if (artistText != null) {
                    artistText.setVisibility(8);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(0);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(0);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(0);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(8);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(8);
                }
                if (albumText != null) {
                    albumText.setVisibility(8);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(0);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(0);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(0);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(8);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(8);
                }
                if (yearText != null) {
                    yearText.setVisibility(8);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(0);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(0);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(0);
                }
            }
            View icyHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View icyLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView icyText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (icyHeading != null) {
                    icyHeading.setVisibility(8);
                }
                if (icyLine != null) {
                    icyLine.setVisibility(8);
                }
                if (icyText != null) {
                    icyText.setVisibility(8);
                }
            } else {
                if (icyHeading != null) {
                    icyHeading.setVisibility(0);
                }
                if (icyLine != null) {
                    icyLine.setVisibility(0);
                }
                if (icyText != null) {
                    icyText.setText(this.trackInfoShoutcast);
                    icyText.setVisibility(0);
                }
            }
            View commentHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View commentLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView commentText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (commentHeading != null) {
                    commentHeading.setVisibility(8);
                }
                if (commentLine != null) {
                    commentLine.setVisibility(8);
                }
                if (commentText != null) {
                    commentText.setVisibility(8);
                }
            } else {
                if (commentHeading != null) {
                    commentHeading.setVisibility(0);
                }
                if (commentLine != null) {
                    commentLine.setVisibility(0);
                }
                if (commentText != null) {
                    commentText.setText(this.trackInfoDescription);
                    commentText.setVisibility(0);
                    // Scrolling is posted so it runs after layout, when the scroll view knows its
                    // content height. The offset is the one saved in onSaveInstanceState, or 0 for
                    // a fresh dialog.
                    final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        sv.post(new Runnable() {
                            @Override
                            public void run() {
                                sv.scrollTo(0, Radio114404.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Picks a lookup by kind. A live stream uses StreamInfoTask unless isNewBadHtml
            // reports that its uri equals the last failure, in which case empty stream data is
            // shown at once. An asset is read by AssetInfoTask from an opened file descriptor, and
            // anything else by UrlInfoTask from its uri. Each started task is kept in pendingTask
            // so the progress dialog's cancel and onDestroy can stop it.
            AudioItem curTrack = this.pendingTrack;
            if (curTrack != null) {
                if (curTrack.type.isLiveStream()) {
                    if (isNewBadHtml(curTrack.uri)) {
                        this.pendingTrack = curTrack;
                        TrackInfoDownloadListener streamCallback = new TrackInfoDownloadListener(this, curTrack);
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        this.pendingTask = streamTask;
                        streamTask.execute(new String[]{curTrack.uri});
                        return;
                    }
                    showTrackInfo(curTrack, StreamInfo.empty());
                    return;
                }
                this.pendingTrack = curTrack;
                TrackInfoMetadataCallback trackCallback = new TrackInfoMetadataCallback(this, curTrack);
                if (curTrack.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackCallback);
                    this.pendingTask = assetTask;
                    try {
                        String filename = curTrack.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is folder/filename, or the bare filename when the
                        // playlist has no folder. For example, folder a and file b.mp3 give
                        // a/b.mp3. A playlist that is not loaded yet counts as having no folder.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch is abandoned and the info
                        // dialog still appears, with title and description only.
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new TrackInfoErrorRunnable(this, curTrack));
                        }
                        return;
                    }
                }
                UrlInfoTask urlTask = new UrlInfoTask(trackCallback);
                this.pendingTask = urlTask;
                urlTask.execute(new String[]{curTrack.uri});
                return;
            }
            // With no pending track, the progress dialog is removed through the handler, a toast
            // is shown and the error is logged.
            if (this.handler != null) {
                this.handler.post(new UnableToGetTrackInfoRunnable(this));
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage-permission result. Code 1, 2 or 3 with a first result of 0 (PERMISSION_GRANTED) sets
     * sound type 1, 2 or 4 for pendingTrackIndex. An empty result array, as when the request is
     * interrupted, counts as refused. Other codes go to super, and the pending state is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on return only for expandable playlists.
        if (this.playlistExpandable) {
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

    /**
     * Marks that an instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing. Otherwise nothing
     * is stored for it, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean(KEY_PROGRESS_RUNNING, this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, this.playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, this.statusText);
    }

    /**
     * Binds the audio service with a START intent and player type 3 unless it is bound or a bind
     * is pending, binds the cache service, and registers each of the three local receivers once.
     * updateNowPlaying then runs with whatever audioService holds, which after a restart is the
     * earlier reference until onServiceConnected replaces it.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioServiceConnection, 1);
        }
        if (!this.cacheBound) {
            // bindService returns false when the service cannot be found; cacheBound then stays
            // false and onStop does not unbind.
            this.cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114404.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114404.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114404.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * reconciliation, unbinds both services and unregisters the receivers. Pending progress ticks
     * are removed from both views, and titleView and seekBar are dropped so they are looked up
     * again, which also makes updateNowPlaying re-read the title.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio114404_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // onServiceConnected starts the timer again after the next onStart if still paused.
        stopTimeBlink();
        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressRunnable);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressRunnable);
        }
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 leaves the control bar color alone; a text color of -1 makes
     * applyToolbarTheme resolve it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Applies playlist manager results. LOADED and EXPANDED both take the manager's static
     * playlist, apply the stored repeat and shuffle, hand it to the service through
     * syncServicePlaylist and show it. LOADED also saves it, refreshes the now-playing bar and
     * restarts the blink if paused. NOT_LOADED starts an expansion. EXPANDED, and an ERROR with
     * status ERROR_EXPANDING, hide refresh progress; SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.Radio114404.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced. It stays true when the service holds
                // no playlist at all, and is false when the service is absent or holds a different
                // playlist.
                boolean serviceHadPlaylist = true;
                if (Radio114404.this.audioService == null || (Radio114404.this.audioService.getPlaylist() != null && !Radio114404.this.audioService.getPlaylist().isSamePlaylist(Radio114404.this.playlist))) {
                    serviceHadPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio114404.this.getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = Radio114404.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio114404_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio114404.this.playlist = loadedPlaylist;
                    // Repeat is the one chosen from the menu (OFF until one is) and shuffle is taken
                    // from getPlaylistMode, overriding whatever the file held.
                    Radio114404.this.playlist.repeatMode = repeatMode;
                    Radio114404.this.playlist.shuffleMode = shuffleMode;
                    Radio114404.this.syncServicePlaylist(Radio114404.this.playlist);
                    Radio114404.this.setupList();
                    Radio114404.this.savePlaylist();
                    // Even after syncServicePlaylist, the new object is handed to the service
                    // again when it held this playlist or none.
                    if (serviceHadPlaylist) {
                        Radio114404.this.audioService.setPlaylist(Radio114404.this.playlist);
                        Radio114404.this.audioService.playerType = 3;
                    }
                    Radio114404.this.updateNowPlaying();
                    if (Radio114404.this.audioService != null && Radio114404.this.isPlaybackActive() && Radio114404.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio114404.this.startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.Radio114404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio114404.this.expandPlaylist();
            } else if ("com.mivorio.dev516441.app488490.Radio114404.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHadPlaylist = true;
                if (Radio114404.this.audioService == null || (Radio114404.this.audioService.getPlaylist() != null && !Radio114404.this.audioService.getPlaylist().isSamePlaylist(Radio114404.this.playlist))) {
                    serviceHadPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio114404.this.getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = Radio114404.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio114404_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio114404.this.playlist = expandedPlaylist;
                    Radio114404.this.playlist.repeatMode = repeatMode;
                    Radio114404.this.playlist.shuffleMode = shuffleMode;
                    Radio114404.this.syncServicePlaylist(Radio114404.this.playlist);
                    Radio114404.this.setupList();
                    if (serviceHadPlaylist) {
                        Radio114404.this.audioService.setPlaylist(Radio114404.this.playlist);
                        Radio114404.this.audioService.playerType = 3;
                    }
                }
                Radio114404.this.hideRefreshAction();
            } else if (!"com.mivorio.dev516441.app488490.Radio114404.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev516441.app488490.Radio114404.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Radio114404.this.hideRefreshAction();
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

    /**
     * Reflects player broadcasts in the UI, but only when the service's playlist is this one;
     * broadcasts for other playlists are dropped at the top. Each STATE_CHANGED also starts a
     * CacheSyncTask and redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio114404.this.isPlaybackActive()) {
                return;
            }
            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState: valueOf throws on an unknown or
                // missing name. Preparing shows the pause button early and zeroes progress.
                // Stopped resets progress and blanks the title unless it already reads no_track.
                // Playing refreshes from the service. Paused shows play and starts the blink.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (Radio114404.this.audioService != null) {
                            Radio114404.this.setTrackTitle(Radio114404.this.audioService.getNowPlayingText());
                        }
                        Radio114404.this.updatePlayPauseButtons(true);
                        Radio114404.this.stopTimeBlink();
                        if (Radio114404.this.seekBar != null) {
                            Radio114404.this.seekBar.setProgress(0);
                        }
                        Radio114404.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Radio114404.this.resetProgress();
                        Radio114404.this.updatePlayPauseButtons(false);
                        Radio114404.this.stopTimeBlink();
                        if (Radio114404.this.statusText != null && !Radio114404.this.statusText.equals(Radio114404.this.getString(R.string.no_track))) {
                            Radio114404.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio114404.this.updateNowPlaying();
                        Radio114404.this.updatePlayPauseButtons(true);
                        Radio114404.this.stopTimeBlink();
                        break;
                    case Paused:
                        Radio114404.this.updatePlayPauseButtons(false);
                        Radio114404.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                // The rows' cache states follow the player.
                Radio114404.this.cacheSyncTask = new CacheSyncTask();
                // The task gets a reference to this activity, whose fields it reads on its
                // background thread.
                Radio114404.this.cacheSyncTask.radio = Radio114404.this;
                Radio114404.this.cacheSyncTask.execute();
                RecyclerView.Adapter adapter = Radio114404.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seek broadcasts move the seek bar, looked up again if onStop dropped it, and update
            // the time text; the position defaults to 0.
            if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio114404.this.seekBar == null) {
                    Radio114404.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (Radio114404.this.seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    Radio114404.this.seekBar.setProgress(seekPos);
                    Radio114404.this.setCurrentTimeText(TimeFormatter.format(seekPos));
                    return;
                }
                Radio114404.this.setCurrentTimeText(TimeFormatter.format(intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0)));
                return;
            }
            // An empty text shows no_track. A non-empty text is blanked while the service is
            // stopped and the title does not already read no_track, matching the Stopped handling
            // above.
            if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = Radio114404.this.getString(R.string.no_track);
                } else if (Radio114404.this.audioService != null && Radio114404.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio114404.this.statusText != null && !Radio114404.this.statusText.equals(Radio114404.this.getString(R.string.no_track))) {
                    trackTitle = "";
                }
                Radio114404.this.setTrackTitle(trackTitle);
                return;
            }
            // TRACK_CHANGED is ignored; an ERROR with a message shows the message in place of the
            // title.
            if (!"com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                if (message != null) {
                    Radio114404.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings cache entries in line with files on disk and with the player; nothing happens without
     * a playlist and a bound cache service. For each playlist item the cache knows, a cached flag
     * is cleared when caching is off or the file is gone, and a DOWNLOADED entry without the flag
     * is flagged if its file is present and caching is on, or else reset to NONE. The result says
     * whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio114404 radio;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = this.radio.playlist;
            boolean updateListAdapter = false;
            if (currentPlaylist != null && this.radio.audioCacheService != null) {
                boolean keepOfflineFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.radio.audioService != null) {
                    boolean serviceHadPlaylist = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                    // When the service holds another playlist, the current item is the empty item,
                    // so no row here counts as current.
                    AudioItem currentTrack = serviceHadPlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.radio.playlist.size();
                    // The loop checks isCancelled on each item, so a cancel from onStop ends it
                    // between items.
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = this.radio.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentTrack);
                            if (this.radio.audioCacheService.isItemKnown(uri)) {
                                CacheItem ci = this.radio.audioCacheService.getItem(uri);
                                if (ci.cached) {
                                    if (!(keepOfflineFiles && this.radio.isCachedFilePresent(ci.fileName))) {
                                        this.radio.audioCacheService.setItemFlag(uri, false);
                                        updateListAdapter = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepOfflineFiles && this.radio.isCachedFilePresent(ci.fileName)) {
                                        this.radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateListAdapter = true;
                                }
                                // The state comes from the entry fetched above. With auto-download
                                // on, QUEUED items that are downloadable and not live are
                                // downloaded. PLAYING or STREAMING entries that are not the
                                // service's current track become STOPPED.
                                CacheItem.CacheState itemStatus = ci.state;
                                if (autoDownload && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.radio.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING) && (!serviceHadPlaylist || !isCurrent)) {
                                    this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateListAdapter = true;
                                }
                            }
                            // The current track becomes STREAMING or PLAYING while playing, and
                            // PAUSED while paused; in any other state its entry is left as it is.
                            if (serviceHadPlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                this.radio.audioCacheService.setItemStatus(uri, newStatus);
                                updateListAdapter = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run, and player states are
                    // left untouched.
                    int itemCount = this.radio.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = this.radio.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.radio.audioCacheService.isItemKnown(uri)) {
                                CacheItem ci = this.radio.audioCacheService.getItem(uri);
                                if (ci.cached) {
                                    if (keepOfflineFiles && this.radio.isCachedFilePresent(ci.fileName)) {
                                        continue;
                                    }
                                    this.radio.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepOfflineFiles && this.radio.isCachedFilePresent(ci.fileName)) {
                                        this.radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateListAdapter = true;
                            }
                        }
                    }
                }
            } else if (this.radio.playlist != null) {
                AudioCacheService audioCacheService = this.radio.audioCacheService;
            }
            return updateListAdapter;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Rows are redrawn only when the task was not cancelled and reported a change.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result && this.radio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Callback for StreamInfoTask, tied to one activity and one track. Stream data opens dialog 2
     * through showTrackInfo.
     */
    static final class TrackInfoDownloadListener implements StreamInfoTask.Callback
    {
    	final Radio114404 owner;
    	final AudioItem item;

    	TrackInfoDownloadListener(Radio114404 owner, AudioItem item)
    	{
    		this.owner = owner;
    		this.item = item;
    	}

    	@Override
    	public final void onStreamInfo(StreamInfo data)
    	{
    		owner.showTrackInfo(this.item, data);
    	}

    	@Override
    	public final void onError(String message, int status)
    	{
    		// Keep the response text for the statuses -3 and -1
    		if (status == -3 || status == -1)
    		{
    			owner.lastBadHtml = message;
    		}
    	}
    }

    /**
     * Callback for the asset and URL tasks. It removes progress dialog 3 before showing dialog 2,
     * takes artist, album and year from the metadata or blanks them when the metadata is null,
     * clears the stream section and the pending state, and logs the outcome.
     */
    static final class TrackInfoMetadataCallback implements MetadataCallback
    {
    	final Radio114404 owner;
    	final AudioItem item;

    	TrackInfoMetadataCallback(Radio114404 owner, AudioItem item)
    	{
    		this.owner = owner;
    		this.item = item;
    	}

    	@Override
    	public final void onMetadata(MediaMetadata metadata)
    	{
    		owner.removeDialog(3);
    		owner.pendingTask = null;
    		owner.trackInfoTitle = this.item.title;

    		if (metadata != null)
    		{
    			owner.trackInfoArtist = metadata.artist;
    			owner.trackInfoAlbum = metadata.album;
    			owner.trackInfoYear = metadata.year;
    		}
    		else
    		{
    			owner.trackInfoArtist = "";
    			owner.trackInfoAlbum = "";
    			owner.trackInfoYear = "";
    		}

    		owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription = this.item.description;
    		owner.trackInfoScrollY = 0;
    		owner.showingTrackInfo = true;
    		// pendingTrack is cleared before showDialog so a state save after this point does not
    		// restart the fetch.
    		owner.pendingTrack = null;
    		owner.showDialog(2);
    		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    	}
    }

    /**
     * Posted when the asset cannot be opened. Dialog 2 still appears, with the item's title and
     * description and the other sections hidden.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
    	final Radio114404 owner;
    	final AudioItem item;

    	TrackInfoErrorRunnable(Radio114404 owner, AudioItem item)
    	{
    		this.owner = owner;
    		this.item = item;
    	}

    	@Override
    	public final void run()
    	{
    		owner.removeDialog(3);
    		owner.pendingTask = null;
    		owner.pendingTrack = null;
    		owner.trackInfoTitle = this.item.title;
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    		owner.trackInfoShoutcast = "";
    		owner.trackInfoDescription = this.item.description;
    		owner.trackInfoScrollY = 0;
    		owner.showingTrackInfo = true;
    		owner.showDialog(2);
    		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    	}
    }

    /**
     * Posted when dialog 3 is prepared with no pending track; removes the progress dialog and
     * shows a long toast.
     */
    static final class UnableToGetTrackInfoRunnable implements Runnable
    {
    	final Radio114404 owner;

    	UnableToGetTrackInfoRunnable(Radio114404 owner)
    	{
    		this.owner = owner;
    	}

    	@Override
    	public final void run()
    	{
    		owner.removeDialog(3);
    		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }
}
