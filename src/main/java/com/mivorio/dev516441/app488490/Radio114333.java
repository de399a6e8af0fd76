/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps each row's download and cache record. The
 * playlist is either built in onCreate from resource arrays or loaded, expanded and saved by the
 * Radio114333_PlaylistManager service, which reports back through local broadcasts. Services are
 * bound and receivers registered in onStart, and all of them are released in onStop. Player state
 * reaches the controls and rows through AudioServiceReceiver, which also starts a CacheSyncTask. A
 * per-row context menu leads to track info lookups, sharing, downloads and setting a track as a
 * system sound through a chain of permission steps.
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
 * Receives clicks from the play, pause and stop buttons and from the PlaylistAdapter's row click
 * and row context menu callbacks. The playlist, service references, cached views and receivers all
 * live in fields that the lifecycle methods set up and tear down, so most methods first check them
 * for null.
 */
public class Radio114333 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs that showDialog and removeDialog use; onCreateDialog builds them
     * and onPrepareDialog fills them each time they are shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult recognises the return
     * from that screen by this value.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    // Permission request codes, one per sound type
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * The same value goes into pendingRingtoneType and is also used as the requestPermissions
     * code, so onRequestPermissionsResult can switch on it straight back to a RingtoneManager
     * type.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Group ids for row context menu entries. onContextItemSelected switches on the group and
     * reads the row position from the item id. onCreateItemContextMenu adds only the view,
     * ringtone, notification, alarm and share groups.
     */
    private static final int CONTEXT_MENU_RINGTONE_GROUP = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_GROUP = 2;
    private static final int CONTEXT_MENU_ALARM_GROUP = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP = 4;
    private static final int CONTEXT_MENU_VIEW_ACTION_GROUP = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_ACTION_GROUP = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ACTION_GROUP = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_ACTION_GROUP = 13;
    private static final int CONTEXT_MENU_PLAY_ACTION_GROUP = 14;
    private static final int CONTEXT_MENU_RESUME_ACTION_GROUP = 15;
    private static final int CONTEXT_MENU_PAUSE_ACTION_GROUP = 16;
    private static final int CONTEXT_MENU_STOP_ACTION_GROUP = 17;
    private static final int CONTEXT_MENU_RESET_ACTION_GROUP = 18;
    private static final int CONTEXT_MENU_DELETE_ACTION_GROUP = 19;

    /**
     * -1 until onCreate resolves it through AppUtils.getAppNameResId; the share actions use it for
     * the app-name fallback text.
     */
    int defaultTitleResId = -1;
    /**
     * Holds a set-as-sound request across the permission dialogs and the round trip to the
     * settings screen. -1 in both fields means nothing is pending, and every dialog outcome or
     * permission result resets them.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;

    /**
     * The list this activity displays. onServiceConnected may swap in the service's own instance,
     * and PlaylistManagerReceiver swaps in each playlist the manager loads or expands.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private TrackInfoLoader trackInfoLoader;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;

    /**
     * applyToolbarColor overwrites both colors; when it is called with -1 and no toolbar theme
     * attribute resolves, textColor keeps this initial value.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and refreshPlaylistView first has both a playlist and a service performs
     * the start-up play and clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private int toolbarColor;

    /**
     * Set from bindService's return value in onStart, so it can be true before cacheService is
     * assigned.
     */
    private boolean cacheBound;

    /**
     * The inflated track info layout, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;
    /**
     * These fields are the content of the track info dialog. They are saved in onSaveInstanceState
     * and restored in onCreate, so the dialog can be rebuilt after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. It must be set before DIALOG_GETTING_TRACK_INFO is
     * shown, because onPrepareDialog reads it to start the lookup.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and showTrackInfo clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL that isDifferentFromLastBadHtml compares against. A live stream whose URL equals it
     * skips the network lookup, and the value is carried through saved instance state.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * True while the track info dialog is up. The dialog's OK and cancel handlers clear it, and
     * onCreate reads it back to pick the playlist load's max age.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null whenever the options menu dropped the refresh item; showRefreshProgress and
     * hideRefreshProgress act on the item only when this is set.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and survives recreation through saved state.
     */
    private boolean needRefreshAction;

    /**
     * The last text passed to setTrackTitle. It is saved and restored, and the Stopped and
     * now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. bindRequested
     * stops onStart from binding a second time while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches checked both when menu entries are added and when they are handled. With
     * these initial values only the share entry is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Holds the most recent sync task only; onStop cancels that one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Toggled on each blink tick; its value decides whether the next tick shows or hides the time
     * text.
     */
    private boolean blinkVisible = false;
    /**
     * Created during activity construction on the main thread, so work posted here runs on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private int lastDisplayRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1. It is played at most once
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;


    /**
     * True when the playlist comes from Radio114333_PlaylistManager, which loads, expands and
     * saves it, rather than being built directly in onCreate. It also decides whether onStop saves
     * the list and onRestart refreshes ads.
     */
    private boolean playlistExpandable;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the
     * service's and may start the auto-play chosen at launch.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder exposes the service through serviceRef. Later steps check audioService
            // for null, so a null reference only skips the reconciliation.
            Radio114333.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio114333.this.serviceBound = true;
            Radio114333.this.updatePlaybackUi();
            // Blinking the elapsed time marks a paused service that is playing this activity's
            // list.
            if (Radio114333.this.audioService != null && Radio114333.this.isPlayingThisPlaylist() && Radio114333.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Radio114333.this.progressBlinker != null) {
                    Radio114333.this.progressBlinker.start();
                }
            }
            // Three cases follow. If the service already holds a non-empty list that is the same
            // playlist, its instance is adopted, which keeps its current index and state, and the
            // adapter is pointed at it. If the service has no list or an empty one, it receives
            // this activity's list. If it holds a different list, neither side changes.
            if (Radio114333.this.playlist != null && Radio114333.this.audioService != null) {
                Playlist playlist = Radio114333.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if(Radio114333.this.playlist.isSamePlaylist(playlist)) {
                        Radio114333.this.playlist = playlist;
                        Radio114333.this.audioService.playerType = 3;
                        Radio114333.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio114333.this.recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                } else {
                    Radio114333.this.audioService.setPlaylist(Radio114333.this.playlist);
                    Radio114333.this.audioService.playerType = 3;
                    Radio114333.this.audioService.setAutoPlay(false);
                }
                // After the step above, this is true when the service now holds this activity's
                // playlist. Auto-play then starts only when the service is stopped, or paused on
                // another list. For example, with AutoPlayTrack 2 and the service paused on this
                // same list, nothing plays but the request is still consumed.
                boolean startPlayback = Radio114333.this.playlist.isSamePlaylist(Radio114333.this.audioService.getPlaylist());
                if(Radio114333.this.autoPlayTrack >= 0) {
                    if (Radio114333.this.audioService.isStopped() || Radio114333.this.audioService.isPaused() && !startPlayback) {
                        Radio114333.this.playTrack(Radio114333.this.autoPlayTrack);
                    }
                    Radio114333.this.autoPlayTrack = -1;
                    Radio114333.this.autoPlayOnStart = false;
                } else if(Radio114333.this.autoPlayOnStart) {
                    if (Radio114333.this.audioService.isStopped() || Radio114333.this.audioService.isPaused() && !startPlayback) {
                        Radio114333.this.playTrack(0);
                    }
                    Radio114333.this.autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Radio114333.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. It selects the shared cache file and then preloads this
     * activity's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            Radio114333.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio114333.this.cacheBound = true;
            Radio114333.this.cacheService.switchCurrentFile("audio_cache.dat");
            Radio114333.this.cacheService.preloadCache("Radio114333_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            Radio114333.this.cacheBound = false;
            // Drops the info loader together with the cache service.
            Radio114333.this.trackInfoLoader = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible, which makes it blink.
     * The Paused state starts it; Playing, Preparing, Stopped and onStop stop it and leave the
     * view visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(timeCurrentView != null) {
                int newVisibility;
                // blinkVisible starts false, so the first tick hides the view.
                if(blinkVisible) {
                    newVisibility = View.VISIBLE;
                } else {
                    newVisibility = View.INVISIBLE;
                }
                timeCurrentView.setVisibility(newVisibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service's position, then reposts itself
     * after 1000 ms for as long as the service is playing. It is posted to the seek bar when one
     * is present and otherwise to the time view; onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio114333.this.audioService != null) {
                if (Radio114333.this.seekBar != null) {
                    int position = Radio114333.this.audioService.getPosition();
                    // A position of -1 is shown as 0:00. The seek bar receives the raw value in
                    // both branches.
                    if (position != -1) {
                        Radio114333.this.seekBar.setProgress(position);
                        Radio114333.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio114333.this.seekBar.setProgress(position);
                        Radio114333.this.setTimeText("0:00");
                    }
                    if (Radio114333.this.audioService.isPlaying()) {
                        Radio114333.this.seekBar.postDelayed(Radio114333.this.progressUpdater, 1000L);
                    }
                } else {
                    int position = Radio114333.this.audioService.getPosition();
                    if (position != -1) {
                        Radio114333.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio114333.this.setTimeText("0:00");
                    }
                    if (Radio114333.this.audioService.isPlaying()) {
                        Radio114333.this.timeCurrentView.postDelayed(Radio114333.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item as "title (album, artist, year)", keeping only the parts
     * that are present. Remote items get their URI appended after a space, and an item without a
     * title uses its URI alone. For example, title "Song" with no album, artist "Band" and year
     * "1999" gives "Song (Band, 1999)". The result always goes through the listening_to string, so
     * a null item still formats the template with an empty argument.
     */
    private String buildListeningText(AudioItem item) {

        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                if(album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if(artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if(year != null && year.length() > 0) {
                    hasYear = true;
                }
                // The parentheses are added only when at least one of album, artist or year is
                // present; otherwise the title stands alone.
                if(hasAlbum || hasArtist || hasYear) {
                    String moreInfo = " (";
                    if(hasAlbum) {
                        moreInfo += album;
                        if(hasArtist) {
                            moreInfo += ", " + artist;
                        }
                        if(hasYear) {
                            moreInfo += ", " + year;
                        }
                    } else if(hasArtist) {
                        moreInfo += artist;
                        if(hasYear) {
                            moreInfo += ", " + year;
                        }
                    } else if(hasYear) {
                        moreInfo += year;
                    }
                    moreInfo += ")";
                    text = title + moreInfo;
                } else {
                    text = title;
                }
                if(item.isRemote()) {
                    if(text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if(url != null && url.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second permission step of set-as-sound, which runs after write-settings access is confirmed.
     * It records the request first so that a later permission result can finish it. If storage
     * permission is already granted, it maps the request code to a RingtoneManager type, calls
     * setTrackAs right away and clears the pending values. Otherwise it asks for the permission,
     * showing an explanation dialog first when the platform says a rationale should be shown.
     */
    private void handleStoragePermission(int ringtoneType, int position) {

        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = position;
        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if ( hasPermission ) {
            // Codes 1 to 3 map to the ringtone, notification and alarm types; any other code does
            // nothing here.
            switch(ringtoneType) {
                case REQUEST_SET_RINGTONE:
                    setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setTrackAs(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        } else {
            boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(rationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending sound type doubles as the request code, so
                                // onRequestPermissionsResult can tell which type to set.
                                ActivityCompat.requestPermissions(Radio114333.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                };
                showChoiceDialog(message, listener, cancelListener);
            } else {
                // The result arrives in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
    }

    /**
     * Ends a track info lookup. It clears the in-flight task and item, then, on the main thread
     * through handler, removes the progress dialog, fills the info fields and shows
     * DIALOG_TRACK_INFO, which onPrepareDialog renders from those fields.
     */
    void showTrackInfo(AudioItem item, StreamInfo trackInfo) {
        final AudioItem track = item;
        final StreamInfo info = trackInfo;
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // StreamInfo.empty() is compared by identity. That sentinel, like null, means
                    // there is no station data, and only the title and description are shown.
                    if(info != null && info != StreamInfo.empty()) {
                        // With station data, the title gets the current song after a blank line.
                        // For example, title "Station" and song "Artist - Song" become "Station",
                        // an empty line, then "Artist - Song".
                        String lineSeparator = System.getProperty("line.separator");
                        if(info.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        String infoStatus;
                        // Any non-zero status is shown as online and zero as offline.
                        if(info.status != 0) {
                            infoStatus = getString(R.string.metadata_status_online);
                        } else {
                            infoStatus = getString(R.string.metadata_status_offline);
                        }
                        // Station details become five lines: status, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = infoStatus + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // This path never fills artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // New info always opens scrolled to the top; only a restored dialog keeps a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the URL differs from
                    // lastBadTrackInfoHtml.
                    String htmlStatus;
                    if(isDifferentFromLastBadHtml(track.uri)) {
                        htmlStatus = "Valid 7.html";
                    } else {
                        htmlStatus = "Invalid 7.html";
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", htmlStatus);
                }
            });
        }
    }

    /**
     * Applies the play order to the activity's playlist and to the service's playlist, which may
     * be the same object. It stores the order under PLAYLIST_MODE, where getPlaylistMode looks
     * first, and shows the message as a toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // From here on the local playlist hides the field and refers to the service's list.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode through the service and to the activity's playlist, then stores it
     * under REPEAT_MODE. The repeat indicator click and PlaylistManagerReceiver read it back from
     * there.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id. Back or a touch
     * outside the dialog reaches cancelListener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * The pause button shows only when the service is playing and its playlist is this activity's;
     * in every other case the play button shows. For example, while the service plays another
     * list, this screen shows play. Both buttons are looked up lazily.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a cache file name to a path through the cache service and checks that the file exists.
     * It returns false when the service is unbound or the name is null or empty.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * False for a null URL. Otherwise true unless the URL equals the stored bad one, so with
     * nothing stored (null) any non-null URL counts as different.
     */
    private boolean isDifferentFromLastBadHtml(String trackUrl) {
        return trackUrl != null && !trackUrl.equals(lastBadTrackInfoHtml);
    }

    /**
     * First permission step of set-as-sound. It records the request and asks whether to open the
     * system screen that grants this app write-settings access. The return from that screen goes
     * to onActivityResult, which resumes with handleStoragePermission.
     */
    private void requestSettingsPermission(int ringtoneType, int position) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        };
        showChoiceDialog(message, listener, cancelListener);
    }

    /**
     * Hands newPlaylist to the service while keeping the service's progress. When the service
     * already has a list that does not match this.playlist, the new list must be the same
     * playlist; otherwise the method returns and the service is left alone. When the service has
     * no list, newPlaylist is set with no carry-over.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureLoaded();
                if (!oldPlaylist.matches(this.playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is kept when it still points at the service's current item in
                    // the old list. Otherwise the item is searched in the new list, first with
                    // indexOf and then by URI.
                    int newIndex = oldPlaylist.getCurrentIndex();
                    // If the current item sits elsewhere in the new playlist, look it up again
                    boolean indicesMatch = newIndex != RecyclerView.NO_POSITION && AudioItem.areSame(oldPlaylist.getItem(newIndex), this.audioService.getCurrentItem());
                    if (!indicesMatch) {
                        AudioItem oldItem = this.audioService.getCurrentItem();
                        if (oldItem != null) {
                            newIndex = newPlaylist.indexOf(oldItem);
                            if(newIndex == RecyclerView.NO_POSITION) {
                                newIndex = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            newIndex = RecyclerView.NO_POSITION;
                        }
                    }
                    // The index is set only when it is valid for the new list. For example, if the
                    // current item is not found, NO_POSITION is rejected and the new list keeps
                    // its own index.
                    if(newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The playback state is copied whenever the service had a list, including when the
                // index step was skipped because the lists match.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text on screen instead
     * of queuing another toast. Null or empty messages are ignored.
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
     * A textColor of -1 means the color is taken from the toolbar theme attribute; any other value
     * is used as given. The accent color starts as the text color and is replaced by the theme's
     * accent when the attribute resolves. The control icons are then tinted and the title and time
     * text recolored. onCreate calls this with -1 and onToolbarSwatchReady with the swatch color.
     */
    private void applyToolbarColor(int textColor) {
        if(textColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.textColor = textColor;
        }
        this.accentColor = this.textColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
        }
        ImageView iconView = (ImageView) findViewById(R.id.play);
        if(iconView != null) {
            // SRC_IN keeps each icon's shape and replaces its pixels with the text color.
            iconView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if(timeView != null) {
            timeView.setTextColor(this.textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if(stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Gives "radio_event": the type name in lower case plus a suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114333_activity_title);
    }

    /**
     * Only the return from the write-settings screen is handled here. If access was granted and a
     * request is still pending, it moves on to the storage permission step; if access is still
     * missing, the request is dropped. super is called in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS:
                boolean hasWriteSettings = canWriteSettings();
                if ( hasWriteSettings ) {
                    if(pendingRingtoneType != -1 && pendingTrackPosition != -1) {
                        handleStoragePermission(pendingRingtoneType, pendingTrackPosition);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Play hands the playlist to the service again and sends the play action with the current
     * index, or 0 without a playlist. Pause and stop only send their actions. Previous and next go
     * through the service when it is on this playlist; otherwise they move this list's current
     * index and redraw the rows.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // The intent names the service class explicitly and carries the service's own
                    // action string; startService delivers it even while the activity is bound.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio114333.this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio114333");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio114333.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio114333.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio114333.this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio114333.this, audioService.getClass());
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
            } else {
                // The shuffle indicator toggles between sequential and shuffle, starting from
                // getPlaylistMode.
                if (viewId == R.id.indicator_shuffle) {
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (viewId == R.id.indicator_repeat) {
                    // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                    // reading the stored mode with OFF as the default. valueOf throws if the
                    // stored name is not a RepeatMode constant.
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", "OFF"));
                    switch (repeatMode) {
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
    }

    /**
     * The item id is the playlist position, because onCreateItemContextMenu adds every entry with the
     * position as its id. NO_POSITION goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int pos = item.getItemId();
        if(pos != RecyclerView.NO_POSITION) {
            boolean handled = true;
            int groupId = item.getGroupId();
            Intent intent;
            switch(groupId) {
                // The three set-as-sound entries work the same way: write-settings access is
                // confirmed or requested first, then the storage permission, and only then does
                // setTrackAs run. Each step is skipped when its sound type is switched off.
                case CONTEXT_MENU_RINGTONE_GROUP:
                    if(ringtoneAllowed) {
                        if(canWriteSettings()) {
                            handleStoragePermission(REQUEST_SET_RINGTONE, pos);
                        } else {
                            requestSettingsPermission(REQUEST_SET_RINGTONE, pos);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION_GROUP:
                    if(notificationAllowed) {
                        if(canWriteSettings()) {
                            handleStoragePermission(REQUEST_SET_NOTIFICATION, pos);
                        } else {
                            requestSettingsPermission(REQUEST_SET_NOTIFICATION, pos);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM_GROUP:
                    if(alarmAllowed) {
                        if(canWriteSettings()) {
                            handleStoragePermission(REQUEST_SET_ALARM, pos);
                        } else {
                            requestSettingsPermission(REQUEST_SET_ALARM, pos);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE_GROUP:
                    if(shareAllowed) {
                        intent = null;
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if(audioItem != null) {
                                // If the built text comes out empty, the app name is used in its
                                // place.
                                String message = buildListeningText(audioItem);
                                if(message.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_VIEW_ACTION_GROUP:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if(audioItem != null) {
                            // The item must be stored before showDialog, because onPrepareDialog
                            // for the progress dialog reads it to start the lookup.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY_ACTION_GROUP:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        // Download actions skip items that are not downloadable and live streams.
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent playIntent = null;
                            // Each PendingIntent gets its own code from RequestCodes.next(), so it
                            // is not merged with another pending intent built from an equal
                            // Intent.
                            int onCompletionRequestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String trackTitle = audioItem.title;
                            // This intent runs once the download completes. It starts AudioService
                            // on this row with the player type, playlist id, manager prefix, title
                            // and a nested PendingIntent that reloads the playlist from its JSON
                            // file.
                            Intent startPendingIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);
                            startPendingIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", pos);
                            startPendingIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                            if(playlist != null) {
                                startPendingIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", playlist.id);
                            }
                            startPendingIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114333_PlaylistManager.getActionPrefix());
                            if(trackTitle != null && !trackTitle.isEmpty()) {
                                startPendingIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", trackTitle);
                            }
                            Intent loadPlaylistIntent = Radio114333_PlaylistManager.createLoadIntent(this, "Radio114333_playlist.json");
                            startPendingIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                            PendingIntent onCompletionIntent = PendingIntent.getService(this, onCompletionRequestCode, startPendingIntent, 0);
                            if(onCompletionIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise the service is started with a DOWNLOAD
                                // intent that carries the same completion intent and asks for
                                // auto-play.
                                if(cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, onCompletionIntent);
                                } else {
                                    playIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    playIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                    playIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                    playIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", onCompletionIntent);
                                    startService(playIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio114333");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD_ACTION_GROUP:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            intent = null;
                            if(cacheService != null) {
                                // A plain download passes only the URI. The started-service form
                                // sets AUTOPLAY to false and has no completion intent.
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CANCEL_DOWNLOAD_ACTION_GROUP:
                    // Cancelling needs a bound cache service; without one the entry does nothing.
                    if(playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if(audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Play and resume both go through playTrack; the service decides where playback
                // starts.
                case CONTEXT_MENU_PLAY_ACTION_GROUP:
                case CONTEXT_MENU_RESUME_ACTION_GROUP:
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio114333");
                    break;
                case CONTEXT_MENU_DELETE_ACTION_GROUP:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if(audioItem != null) {
                            intent = null;
                            if(cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_PAUSE_ACTION_GROUP:
                    // Pause and stop act only when the service is on this playlist and the row is
                    // its current item. Other rows are ignored.
                    if(audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if(isPlaying && playlist.isCurrentIndex(pos)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio114333.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP_ACTION_GROUP:
                    if(audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if(isPlaying && playlist.isCurrentIndex(pos)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio114333.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // For the current row, reset stops playback and clears the stored progress. For
                // any other row it clears the progress only when the cache service is bound. The
                // rows are redrawn only when progress was cleared or playback was stopped.
                case CONTEXT_MENU_RESET_ACTION_GROUP:
                    if(audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean refresh = false;
                        if(isPlaying && playlist.isCurrentIndex(pos)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if(cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(pos), 0);
                            refresh = true;
                        } else if(cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(pos), 0);
                            refresh = true;
                        }
                        if(refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
            return handled;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and list, restores saved dialog and menu state, reads the launch
     * extras, and then obtains the playlist. Either the playlist manager is asked to load it, with
     * the result arriving through PlaylistManagerReceiver, or it is built here from resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio114333_activity_title);
        // The stub inflates radio_controls. NO_ID lets the inflated root keep its own id instead
        // of taking the stub's.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        // The recycler is required: later code uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own dimensions,
        // so it can skip a layout pass.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(defaultTitleResId == -1) {
            defaultTitleResId = AppUtils.getAppNameResId(this);
        }

        boolean needTrackInfo = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a lookup was in progress, which affects the max age chosen below.
            if(this.trackInfoItem != null)
                needTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoPlayOnActivate = false;
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity does not replay
        // auto-play.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayOnActivate = intent.getBooleanExtra("fromNotification", false);
        }
        // For example, a fresh launch with fromNotification true gives false, and any recreation
        // gives false.
        this.autoPlayOnStart = savedInstanceState != null || autoPlayOnActivate ? false : true;

        // If the manager is not already loading or expanding, this decides between the two
        // sources. The manager's reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED once
        // onStart has registered the receiver.
        if(!Radio114333_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio114333_track_types, R.array.Radio114333_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // Passed as MAX_AGE_MILLISECS: 0 while the track info dialog is shown or a lookup
                // is pending, otherwise 86,400,000 ms, which is 24 × 60 × 60 × 1000, or one day.
                long maxAgeMillis = 0;
                if(!this.showingTrackInfo && !needTrackInfo)
                    maxAgeMillis = 86400000L;
                intent = new Intent("com.mivorio.dev516441.app488490.Radio114333.PlaylistManager.action.LOAD", null, this, Radio114333_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114333_playlist.json");
                intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(intent);
            } else {
                // Builds the list directly from the file, title, description and type arrays, with
                // the stored play order and repeat OFF, and shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio114333/radio_playlist_14";
                expander = expander.fromResources(this, R.array.Radio114333_track_files, R.array.Radio114333_track_titles, R.array.Radio114333_track_descriptions, R.array.Radio114333_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a recreated activity keeps its restored flags. If the
            // manager is expanding, progress is requested; before the menu exists that only sets
            // startProgressWhenReady.
            if(savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio114333_track_types, R.array.Radio114333_track_files);
            }
            if(Radio114333_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            lastDisplayRotation = display.getRotation();
        }
        applyToolbarColor(-1);
    }

    /**
     * The info dialog's inflated view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and OK or cancel clears showingTrackInfo. Cancelling the progress
     * dialog cancels the running lookup and removes the dialog, so the next showDialog builds a
     * fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        final Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Radio114333.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio114333.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog showTrackInfoDialog = new ProgressDialog(this);
                dialog = showTrackInfoDialog;
                showTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                showTrackInfoDialog.setIndeterminate(true);
                showTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Without a running task, cancelling only dismisses the dialog; the
                        // managed instance and trackInfoItem stay as they are.
                        if (Radio114333.this.trackInfoTask != null) {
                            Radio114333.this.trackInfoTask.cancel(true);
                            Radio114333.this.trackInfoTask = null;
                            Radio114333.this.trackInfoItem = null;
                            Radio114333.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * The share item is pinned as an always-visible action or removed. The refresh item is kept
     * only when needRefreshAction is set, and then a progress request deferred by
     * showRefreshProgress is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if(shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {

        // Loads the banner again once delayed ads are allowed, into the same container onCreate
        // used.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared helper whether the parent can be reached, using the material variant.
     */
    @Override
    protected boolean isParentReachable() {
        return Radio114333.themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Cancels any lookup so it does not deliver into a destroyed activity, and drops the service
     * reference that onServiceDisconnected leaves set.
     */
    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat items need a playlist before they count as handled. The shuffle items change the mode
     * but leave handled false, so super also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the expanded list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio114333");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, ignoring the no_track
                // placeholder, and appends the URI for a remote item. Without a current track in
                // the service, it is built from the playlist's current row. An empty result falls
                // back to the app name.
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = buildListeningText(currentItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio114333.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause, so restoreListScroll can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    /**
     * For DIALOG_TRACK_INFO, each optional section, made of a heading, a divider and a text, is
     * shown only when its string is non-empty and is otherwise set to GONE. An empty title shows
     * track_has_no_title instead. For DIALOG_GETTING_TRACK_INFO, the lookup starts here, so it
     * runs each time the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACK_INFO) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descHeading != null)
                        descHeading.setVisibility(View.VISIBLE);
                    if(descLine != null)
                        descLine.setVisibility(View.VISIBLE);
                    if(descTextView != null) {
                        descTextView.setText(this.trackInfoDescription);
                        descTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after layout has measured the
                            // description; an earlier scrollTo would have no content height to
                            // move into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio114333.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descHeading != null)
                        descHeading.setVisibility(View.GONE);
                    if(descLine != null)
                        descLine.setVisibility(View.GONE);
                    if(descTextView != null)
                        descTextView.setVisibility(View.GONE);
                }
            }
        } else if(id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the lookup for the item. Live streams use the Shoutcast lookup unless the URL
            // failed last time. Assets are read through a file descriptor. Everything else uses
            // the HTML lookup. Every path ends in the track info dialog or in removing the progress
            // dialog.
            final AudioItem item = this.trackInfoItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(isDifferentFromLastBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        // Station lookup for a live stream; the listener receives the activity and
                        // the item.
                        StreamInfoTask.Callback shoutcastInfoListener = new Radio114333_TrackInfoLoadListener(this, item);
                        StreamInfoTask shoutcastInfoTask = new StreamInfoTask(shoutcastInfoListener);
                        trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    MetadataCallback htmlInfoListener = new Radio114333_MediaMetadataCallback(this, item);
                    if(item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(htmlInfoListener);
                        this.trackInfoTask = task;
                        try {
                            String url = item.uri;
                            // An asset path gets the playlist folder prefixed when one is set. For
                            // example, folder "music" and URI "a.mp3" open "music/a.mp3".
                            String assetPath = this.playlist != null ? this.playlist.folder : null;
                            if(assetPath != null && !"".equals(assetPath))
                                url = assetPath + "/" + url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if(this.handler != null) {
                                // Removal is posted so it runs after the current showDialog call
                                // has finished.
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask htmlInfoTask = new UrlInfoTask(htmlInfoListener);
                        this.trackInfoTask = htmlInfoTask;
                        htmlInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if(this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                // A null item cannot be looked up, so the progress dialog is removed and the error
                // is logged to analytics.
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant finishes the recorded request with setTrackAs on the pending row, and a denial does
     * nothing. The pending values are cleared after every result, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_SET_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * Ads are refreshed on restart only for an expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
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
     * Marks that the instance is being kept through a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate. The item is saved only while a lookup is
     * pending. The scroll offset is read from the live dialog only when it is showing; otherwise
     * the last stored value is kept in the field.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        if(this.trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        outState.putString("LastBad7Html", this.lastBadTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if(v != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with a START intent that carries the player type, binds
     * AudioCacheService, and registers three local receivers, each only when it is not already
     * registered. It then refreshes the controls from any service that is already connected.
     */
    @Override
    public void onStart() {

        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            // Set before binding, so a second onStart before the connection arrives does not bind
            // again.
            this.bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, Radio114333.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // bindService returns true once the bind has started, before onServiceConnected
            // assigns cacheService.
            this.cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // The receiver gets state, now-playing text, position, track change and error
            // broadcasts from AudioService.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if(this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if(this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114333.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114333.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114333.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * A toolbarColor of -1 leaves the controls background untouched. The text color goes on to
     * applyToolbarColor, where -1 means the theme color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. The sync
     * task is cancelled, both services unbound, all three receivers unregistered, and the progress
     * and blink callbacks stopped.
     */
    @Override
    public void onStop() {

        super.onStop();
        if(this.playlistExpandable && !Radio114333_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if(this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if(this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if(this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        if(this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        // onServiceConnected starts blinking again after the next onStart if still paused.
        if(this.progressBlinker != null && this.timeCurrentView != null) {
            this.progressBlinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Dropping the cached title view makes the next updatePlaybackUi set the title from the
        // service again, since it only does so when the view reference is null.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if(!"com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is on this activity's playlist, so another
     * screen's playback cannot move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (Radio114333.this.isPlayingThisPlaylist()) {
                int position;
                AudioService.PlaybackState state;
                if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must name a PlaybackState constant, or valueOf throws.
                    state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE"));
                    intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
                    switch (state) {
                        case Playing:
                            Radio114333.this.updatePlaybackUi();
                            Radio114333.this.updatePlayButtons(true);
                            if (Radio114333.this.progressBlinker != null && Radio114333.this.timeCurrentView != null) {
                                Radio114333.this.progressBlinker.stop();
                                Radio114333.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Preparing shows the pause button, shows the service's now-playing text
                        // and resets the progress to 0:00 before playback begins.
                        case Preparing:
                            if (Radio114333.this.audioService != null) {
                                Radio114333.this.setTrackTitle(Radio114333.this.audioService.getNowPlayingText());
                            }
                            Radio114333.this.updatePlayButtons(true);
                            if (Radio114333.this.progressBlinker != null && Radio114333.this.timeCurrentView != null) {
                                Radio114333.this.progressBlinker.stop();
                                Radio114333.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (Radio114333.this.seekBar != null) {
                                Radio114333.this.seekBar.setProgress(0);
                            }
                            Radio114333.this.setTimeText("0:00");
                            break;
                        // Paused shows play and starts the blinking of the elapsed time.
                        case Paused:
                            Radio114333.this.updatePlayButtons(false);
                            if (Radio114333.this.progressBlinker != null) {
                                Radio114333.this.progressBlinker.start();
                            }
                            break;
                        case Stopped:
                            if (Radio114333.this.seekBar == null) {
                                Radio114333.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (Radio114333.this.seekBar != null) {
                                Radio114333.this.seekBar.setProgress(0);
                            }
                            Radio114333.this.setTimeText("0:00");
                            Radio114333.this.updatePlayButtons(false);
                            if (Radio114333.this.progressBlinker != null && Radio114333.this.timeCurrentView != null) {
                                Radio114333.this.progressBlinker.stop();
                                Radio114333.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // On stop, the title is cleared unless it already shows the no_track
                            // text.
                            if (Radio114333.this.statusText != null && !Radio114333.this.statusText.equals(getString(R.string.no_track))) {
                                Radio114333.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // The rows' cache states follow the player.
                    Radio114333.this.cacheSyncTask = new CacheSyncTask();
                    Radio114333.this.cacheSyncTask.activity = Radio114333.this;
                    Radio114333.this.cacheSyncTask.execute();
                    RecyclerView.Adapter adapter = Radio114333.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio114333.this.seekBar == null) {
                        Radio114333.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (Radio114333.this.seekBar != null) {
                        position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                        Radio114333.this.seekBar.setProgress(position);
                        Radio114333.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                        Radio114333.this.setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. If the service is stopped and the
                    // title shows something other than no_track, the title is cleared instead of
                    // showing the new text.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (Radio114333.this.audioService != null && Radio114333.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio114333.this.statusText != null && !Radio114333.this.statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Radio114333.this.setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without one changes
                    // nothing.
                    String sError = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                    if (sError != null) {
                        Radio114333.this.setTrackTitle(sError);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Loaded and expanded lists replace the activity's playlist and take the stored repeat and
     * play order. They are handed to the service through syncWithServicePlaylist and then redrawn.
     * A list that was not loaded triggers an expand. An expanding error only hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("com.mivorio.dev516441.app488490.Radio114333.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the previous one. It is also true when the service has no list yet.
                boolean startPlayback = Radio114333.this.audioService != null && (Radio114333.this.audioService.getPlaylist() == null || Radio114333.this.audioService.getPlaylist().isSamePlaylist(Radio114333.this.playlist));
                Playlist.RepeatMode restoredRepeatMode = Playlist.RepeatMode.valueOf(Radio114333.this.getAppPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode restoredPlayOrder = Radio114333.this.getPlaylistMode();
                Playlist newPlaylist = Radio114333_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Radio114333.this.playlist = newPlaylist;
                    // A loaded playlist gets the repeat mode chosen from the menu. It takes the play order
                    // from getPlaylistMode.
                    Radio114333.this.playlist.repeatMode = restoredRepeatMode;
                    Radio114333.this.playlist.shuffleMode = restoredPlayOrder;
                    Radio114333.this.syncWithServicePlaylist(Radio114333.this.playlist);
                    Radio114333.this.refreshPlaylistView();
                    // A freshly loaded list is written straight back through the manager's save
                    // action.
                    Radio114333.this.savePlaylistToFile();
                    if(startPlayback) {
                        Radio114333.this.audioService.setPlaylist(Radio114333.this.playlist);
                        Radio114333.this.audioService.playerType = 3;
                    }
                    Radio114333.this.updatePlaybackUi();

                    if (Radio114333.this.audioService != null && Radio114333.this.isPlayingThisPlaylist() && Radio114333.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Radio114333.this.progressBlinker != null) {
                            Radio114333.this.progressBlinker.start();
                        }
                    }
                }
            } else if("com.mivorio.dev516441.app488490.Radio114333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no list could be loaded, one is built by expansion instead; its result
                // arrives as PLAYLIST_EXPANDED.
                Radio114333.this.expandPlaylist();
            } else if("com.mivorio.dev516441.app488490.Radio114333.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startPlayback = Radio114333.this.audioService != null && (Radio114333.this.audioService.getPlaylist() == null || Radio114333.this.audioService.getPlaylist().isSamePlaylist(Radio114333.this.playlist));
                Playlist.RepeatMode restoredRepeatMode = Playlist.RepeatMode.valueOf(Radio114333.this.getAppPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode restoredPlayOrder = Radio114333.this.getPlaylistMode();
                Playlist newPlaylist = Radio114333_PlaylistManager.getLoadedPlaylist();
                if(newPlaylist != null) {
                    Radio114333.this.playlist = newPlaylist;
                    Radio114333.this.playlist.repeatMode = restoredRepeatMode;
                    Radio114333.this.playlist.shuffleMode = restoredPlayOrder;
                    Radio114333.this.syncWithServicePlaylist(Radio114333.this.playlist);
                    Radio114333.this.refreshPlaylistView();
                    if(startPlayback) {
                        Radio114333.this.audioService.setPlaylist(Radio114333.this.playlist);
                        Radio114333.this.audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when the manager returned no expanded list.
                Radio114333.this.hideRefreshProgress();
            } else if("com.mivorio.dev516441.app488490.Radio114333.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev516441.app488490.Radio114333.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sStatus = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if(sStatus != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Radio114333.this.hideRefreshProgress();
                            break;
                        default:
                    }
                }
            }
        }
    }

    /**
     * Runs over every row in the background, bringing cache records into line with the files on
     * disk and with the player's state. It returns TRUE when any record changed. activity must be
     * assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Radio114333 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean bListChanged = (Boolean) result;
            // A cancelled task, or a pass with no changes, leaves the rows as they are.
            if(!isCancelled() && bListChanged.booleanValue()) {
                if(activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean bChanged = false;
            if(activity.playlist != null && activity.cacheService != null) {
                // Both cache settings are read once per pass, so a change made during the pass
                // applies to the next one.
                boolean bCacheNext = CacheSettings.isCacheEnabled();
                boolean bCacheQueued = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    boolean bIsLoadedPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The service's current item is used only when the service is on this list;
                    // otherwise the rows are compared with AudioItem.empty().
                    AudioItem currentItem = bIsLoadedPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int nSize = activity.playlist.size();
                    for(int nItem = 0; nItem < nSize && !isCancelled(); nItem++) {
                        AudioItem audioItem = activity.playlist.getItem(nItem);
                        if(audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if(activity.cacheService.isItemKnown(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record flagged as cached loses the flag when caching is off or
                                // the file is gone. For example, with caching on and the file
                                // deleted, the flag is cleared and the pass reports a change.
                                if(cacheItem.cached) {
                                    if(!(bCacheNext && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        bChanged = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(bCacheNext && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    bChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued records are downloaded, except
                                // non-downloadable items and live streams.
                                if(bCacheQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!bIsLoadedPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    bChanged = true;
                                }
                            }
                            // The current item's record takes the player's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. The pass then reports a
                            // change, so every state broadcast during playback redraws the rows.
                            if(bIsLoadedPlaylist && isCurrentItem) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    bChanged = true;
                                } else if(activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    bChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-flag checks run; play states are left as
                    // they are.
                    int nSize = activity.playlist.size();
                    for(int nItem = 0; nItem < nSize && !isCancelled(); nItem++) {
                        AudioItem audioItem = activity.playlist.getItem(nItem);
                        if(audioItem != null) {
                            String url = audioItem.uri;
                            if(activity.cacheService.isItemKnown(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if(cacheItem.cached) {
                                    if(!(bCacheNext && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        bChanged = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(bCacheNext && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    bChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return bChanged ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    /**
     * True whenever the service holds this same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The text is stored in statusText even when the view is missing, so saved state and the
     * Stopped checks still see it.
     */
    private void setTrackTitle(String songTitle) {
        this.statusText = songTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(songTitle);
        }
    }

    private void setTimeText(String currentTime) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(currentTime);
        }
    }

    /**
     * Does nothing unless the service is on this playlist. It shows the elapsed time and play or
     * pause buttons and restarts the one-second progress updater while playing. The title is set
     * only when trackTitleView has been cleared, as after onStop or playTrack.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    String positionString = TimeFormatter.format(position);
                    setTimeText(positionString);
                } else {
                    setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // Removing the callback first keeps a single update chain when this runs
                    // repeatedly.
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions such as NO_POSITION (-1) are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio114333");
        }
    }

    /**
     * Every entry carries the row position as its item id, which onContextItemSelected reads back.
     * The ringtone entry also needs a device with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_VIEW_ACTION_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(CONTEXT_MENU_NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(CONTEXT_MENU_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The playlist reaches the manager through setLoadedPlaylist, not through the intent, and is
     * set before startService is called.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114333.PlaylistManager.action.SAVE", null, this, Radio114333_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114333_playlist.json");
        Radio114333_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Sets the row as the current index, then sends the play action for that index once the
     * adapter returns an item and the service is present. If the service is not bound, the same
     * intent is used to bind it, and onServiceConnected will refresh the controls.
     */
    private void playTrack(int position) {

        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, Radio114333.this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the title view makes updatePlaybackUi show the new track's text.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.bindRequested = true;
                bindService(playIntent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Only the ringtone, notification and alarm types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        String name;
        switch(ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }
        name = getString(stringId);
        return name;
    }

    /**
     * Checks run in order: external storage is mounted, a playlist exists, the row is valid and
     * has an item, the item is not a live stream, and a ringtone needs telephony. Each failure
     * shows its own toast. On success SetRingtoneService is started with the item, the playlist
     * folder and the type. For example, a notification sound on a device without telephony still
     * goes ahead.
     */
    private void setTrackAs(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setIntent);
                        return;
                    }
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE returns
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Seeds the manager with a playlist that carries the path, source, play order, repeat OFF and
     * owner but no tracks. The resource array ids go in the intent, so the manager expands the
     * list itself and saves it afterwards. The reply arrives as PLAYLIST_EXPANDED or as ERROR with
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114333.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio114333_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio114333/radio_playlist_14";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio114333_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114333_track_files);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114333_track_titles);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114333_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114333_track_types);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114333_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * scroll position. When both a playlist and a service exist, it also performs the one-time
     * launch auto-play. Without a service, auto-play waits for onServiceConnected.
     */
    private void refreshPlaylistView() {

        boolean startPlayback;
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio114333));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListScroll();

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                startPlayback = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||. Playback starts if the service is stopped, or if it is
                // paused on a different playlist. The explicit track is consumed either way.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !startPlayback) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With no auto-play pending, it returns early and leaves the flags as they are.
                if (!autoPlayOnStart) {
                    return;
                }
                startPlayback = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !startPlayback) {
                    playTrack(0);
                }
            }
            this.autoPlayOnStart = false;
        }
    }

    /**
     * A named preferences file holds the repeat and play order. getPreferences, used for the
     * scroll position, is scoped to this activity.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Fallback order: the stored order, then the activity's playlist, then the service's order,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The order chosen from the menu (setShuffleMode) comes first.
        String storedOrder = getAppPreferences().getString("PLAYLIST_MODE", null);
        // A stored value must be a ShuffleMode constant name, or valueOf throws.
        Playlist.ShuffleMode playOrder = (storedOrder != null ? Playlist.ShuffleMode.valueOf(storedOrder) : null);
        if (playOrder == null) {
            if (this.playlist != null) {
                playOrder = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playOrder = this.audioService.getShuffleMode();
            } else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible. With a playlist it
     * also saves the playback state name and current index.
     */
    private void saveListState() {

        int listIndex;
        if (this.layoutManager != null) {
            listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * If the refresh item exists, its action view is expanded as the progress indicator. Otherwise
     * the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a menu created later does not show progress.
     */
    private void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Before API 23 the write-settings access counts as granted; from 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if ( Build.VERSION.SDK_INT >= 23 ) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }
}
