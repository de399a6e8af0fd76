/*
 * Shows a list of audio tracks, built from resource arrays or loaded through
 * Radio114373_PlaylistManager, in a RecyclerView, and controls playback by binding to AudioService
 * and AudioCacheService and sending them intents. onStart binds both services and registers three
 * local broadcast receivers. onStop saves an expandable playlist, unbinds the services and
 * unregisters the receivers, so the service fields are only usable in between and must be
 * null-checked. Playlist broadcasts replace the playlist field, push it into the service and
 * refresh the adapter, and player broadcasts update the buttons, title, seek bar and blinking
 * clock. Context menu actions set ringtones through a chain of permission steps, share text,
 * stream or download through the cache, and open a track info dialog filled by background tasks.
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
import java.lang.ref.WeakReference;

/**
 * The activity is its own click listener for the player buttons and the adapter's click and
 * context menu listener; refreshAdapter passes this activity for three of the PlaylistAdapter
 * constructor arguments.
 */
public class Radio114373 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Context menu group IDs. Each menu item uses one as its group and the track index as its item
     * ID, and onContextItemSelected switches on the group. onCreateItemContextMenu adds only
     * groups 1 to 4 and 6; the other groups are still handled when a selected item carries them.
     */
    private static final int AUDIO_CONTEXT_MENU_RINGTONE = 1;
    private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int AUDIO_CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int AUDIO_CONTEXT_MENU_SHARE_TRACK = 4;
    private static final int AUDIO_CONTEXT_MENU_TRACK_INFO = 6;
    private static final int AUDIO_CONTEXT_MENU_STREAM_TRACK = 11;
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_TRACK = 12;
    private static final int AUDIO_CONTEXT_MENU_STOP_DOWNLOAD_TRACK = 13;
    private static final int AUDIO_CONTEXT_MENU_RESUME = 14;
    private static final int AUDIO_CONTEXT_MENU_RESTART = 15;
    private static final int AUDIO_CONTEXT_MENU_PAUSE = 16;
    private static final int AUDIO_CONTEXT_MENU_STOP = 17;
    private static final int AUDIO_CONTEXT_MENU_SET_POSITION_ZERO = 18;
    private static final int AUDIO_CONTEXT_MENU_REMOVE_FROM_CACHE = 19;

    /**
     * Managed dialog IDs for showDialog, onCreateDialog and onPrepareDialog. Preparing the loading
     * dialog is what starts the background task that fetches track info.
     */
    private static final int trackInfoDialog = 2;
    private static final int loadingTrackInfoDialog = 3;

    /**
     * Storage permission request codes. They double as the type argument of
     * requestRingtonePermission and map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
     * TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4).
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;

    private static boolean enabledFlag = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved as "StatusText" and compared against the
     * no_track string before the title is cleared.
     */
    private String statusText;
    /**
     * Set from the binder's weak reference, so it can be null even while serviceBound is true.
     * onServiceDisconnected leaves it set, and onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set to the result of bindService in onStart and to true again on connect, so true only means
     * a bind was requested; audioCacheService may still be null.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the most recent sync task. Each STATE_CHANGED broadcast replaces it, and onStop
     * cancels only the one held here.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for the track info dialog and read by onPrepareDialog and
     * onSaveInstanceState; it stays null until that dialog has been created.
     */
    private View trackInfoView;
    /**
     * The track info fields below are filled by showTrackInfo or a metadata callback, shown by
     * onPrepareDialog, and saved and restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as "GettingTrackInfo", so a restored
     * loading dialog can start its query again in onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is cancelled when the loading dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo and the metadata callback.
     */
    TrackInfoTask pendingTask;
    /**
     * The URI of the last stream whose probe failed. ShoutcastCallback.onError writes it and
     * isNewBadHtml reads it; volatile makes a write from another thread visible to the next read.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable accepts the resource arrays. It decides whether the list is
     * loaded through the manager, saved in onStop and whether ads are refreshed in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. Whichever of refreshAdapter or
     * onServiceConnected first finds both the playlist and the service ready starts a track and
     * clears it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh action should be expanded once the menu item exists;
     * onCreateOptionsMenu applies it.
     */
    private boolean refreshAnimating;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader pendingDetailsDialog;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource ID from AppUtils.getAppNameResId, given to AppUtils.getAppName when share text
     * falls back to the app name; -1 means it has not been looked up yet.
     */
    int fallbackArtRes = -1;
    /**
     * Track and type waiting for a permission answer; -1 in either means nothing is pending. They
     * are set before any prompt because the dialog, permission-result and activity-result handlers
     * read them later.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text shown instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * 0xDFFFFFFF is white with alpha 0xDF. applyThemeColor replaces both colors once a theme or
     * swatch color is known.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;
    /**
     * serviceBinding marks a bind in flight, so onStart and playTrack do not call bindService
     * again before onServiceConnected sets serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the ringtone, notification and alarm entries (off by default) and for sharing
     * (on). They are checked both when the menu is built and when an item is selected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the activity's looper, behind whatever
     * dialog is showing.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1. It takes precedence over
     * autoPlayPending, which starts track 0.
     */
    private int autoPlayTrack = -1;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        // Runs when AudioService binds. It adopts or hands over the playlist, restores the
        // blinking clock for a paused service, and then performs any pending auto play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds only a weak reference, so get() may return null; every later step
            // checks audioService before using it.
            Radio114373.this.audioService = (AudioService) binder.serviceRef.get();
            Radio114373.this.serviceBound = true;
            Radio114373.this.updateNowPlaying();
            // Returning to a service that is paused on this list restarts the blinking clock,
            // which the Paused broadcast would otherwise have started.
            if ((Radio114373.this.audioService != null) && Radio114373.this.isPlayingPlaylist()
                    && (Radio114373.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                Radio114373.this.startProgressBlinker();
            }
            // When the service already holds the same playlist, its instance replaces the local
            // one, so the list and the service share one object holding the current index and
            // state.
            if ((Radio114373.this.playlist != null) && (Radio114373.this.audioService != null)) {
                final Playlist activePlaylist = Radio114373.this.audioService.getPlaylist();
                if ((activePlaylist != null) && (activePlaylist.size() != 0)) {
                    if (Radio114373.this.playlist.isSamePlaylist(activePlaylist)) {
                        Radio114373.this.playlist = activePlaylist;
                        // Make sure the audioService is now set up to use the right thing.
                        Radio114373.this.audioService.playerType = 3;
                        Radio114373.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio114373.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    // If there is not a current playlist and we have one, set it in the audioService.
                    Radio114373.this.audioService.setPlaylist(Radio114373.this.playlist);
                    // The service had no playlist, or an empty one, so it takes this activity's
                    // list with auto play turned off.
                    Radio114373.this.audioService.playerType = 3;
                    Radio114373.this.audioService.setAutoPlay(false);
                }

                // Auto play may only begin when nothing here would be interrupted. For example, if
                // the service is paused on this same list, canStart is false; if it is stopped, or
                // paused on another list, canStart is true.
                final boolean canStart = Radio114373.this.audioService.isStopped() || (Radio114373.this.audioService.isPaused() && !Radio114373.this.playlist.isSamePlaylist(Radio114373.this.audioService.getPlaylist()));
                // If the activity was started to play a given track, start playing it here.
                if (Radio114373.this.autoPlayTrack >= 0) {
                    if (canStart) {
                        // An explicit track from the launch intent wins. Both auto play flags are
                        // cleared even when canStart was false, so the request is not retried
                        // later.
                        Radio114373.this.playTrack(Radio114373.this.autoPlayTrack);
                    }
                    Radio114373.this.autoPlayTrack = -1;
                    Radio114373.this.autoPlayPending = false;
                    return;
                }
                if (Radio114373.this.autoPlayPending) {
                    if (canStart) {
                        Radio114373.this.playTrack(0);
                    }
                    Radio114373.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            Radio114373.this.serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // As with the player binder, the cache service comes from a weak reference.
            Radio114373.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
            Radio114373.this.audioCacheBound = true;

            // Called on every connect, so the service switches to the shared cache file and then
            // preloads this screen's own cache file before other calls reach it.
            Radio114373.this.audioCacheService.switchCurrentFile("audio_cache.dat");
            Radio114373.this.audioCacheService.preloadCache("Radio114373_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio114373.this.audioCacheBound = false;
            // Also drops any pending details dialog loader, which depends on the cache service.
            Radio114373.this.pendingDetailsDialog = null;
        }
    };

    /**
     * Each tick toggles the clock between visible and invisible, so the time blinks while playback
     * is paused. stopProgressBlinker makes it visible again.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio114373.this.timeCurrentView != null) {
                Radio114373.this.timeCurrentView.setVisibility(Radio114373.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio114373.this.blinkVisible = !Radio114373.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. It reposts itself on the seek bar
     * when one exists, and otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            final AudioService srv = Radio114373.this.audioService;
            if (srv != null) {
                if (Radio114373.this.seekBar != null) {
                    final int position = srv.getPosition();
                    // -1 means the service has no position. The seek bar still receives it, and
                    // setProgress clamps it to 0, while the clock shows "0:00".
                    if (position != -1) {
                        Radio114373.this.seekBar.setProgress(position);
                        Radio114373.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio114373.this.seekBar.setProgress(position);
                        Radio114373.this.setTimeText("0:00");
                    }
                    // If the audioService is still playing, schedule another update.
                    if (srv.isPlaying()) {
                        // The chain ends by itself once the service stops playing;
                        // updateNowPlaying starts a new one.
                        Radio114373.this.seekBar.postDelayed(this, 1000);
                    }
                    return;
                }
                final int position = srv.getPosition();
                if (position != -1) {
                    Radio114373.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio114373.this.setTimeText("0:00");
                }
                if (srv.isPlaying()) {
                    Radio114373.this.timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds the "listening to" text. A title with artist "A" and year "D" gives "Title (A, D)",
     * and only the parts that are present go in the parentheses. When the URL may be shown, a
     * space and the URI follow. Without a title the URI alone is used, and with neither the
     * argument is "".
     */
    private String describeItem(AudioItem item) {
        // Example: title "Song", no artist, album "B", year "C" gives "Song (B, C)"; with only the
        // title it stays "Song".
        String text = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            // Get boolean flags for the interesting parts of the metadata.
            final String artist = item.artist;
            final boolean hasArtist = (artist != null) && (artist.length() > 0);
            final String album = item.album;
            final boolean hasAlbum = (album != null) && (album.length() > 0);
            final String detail = item.year;
            final boolean hasDetail = (detail != null) && (detail.length() > 0);
            // Generate the text.
            text = item.title;
            if (hasArtist || hasAlbum || hasDetail) {
                text += " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum) {
                        text += ", " + album;
                    }
                    if (hasDetail) {
                        text += ", " + detail;
                    }
                } else if (hasAlbum) {
                    text += album;
                    if (hasDetail) {
                        text += ", " + detail;
                    }
                } else if (hasDetail) {
                    text += detail;
                }
                text += ")";
            }
            // Append the URL when the item allows it to be shown.
            if (item.isRemote()) {
                // Remote items also get their URI, e.g. "Song (B)" becomes "Song (B) " followed by
                // the URI.
                text = ((text.length() > 0) ? text + " " : text) + item.uri;
            }
        } else {
            String url = (item != null) ? item.uri : null;
            if ((url != null) && (url.length() > 0)) {
                // Without a title, the URI alone is used when there is one.
                text = item.uri;
            } else {
                text = "";
            }
        }
        // The text is always wrapped in the listening_to format string, so even an empty
        // description returns that string's surrounding text.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second step of the ringtone chain, after canWriteSettings. It makes sure storage can be
     * written, then calls setRingtoneFromTrack directly or after the permission result arrives.
     */
    private void requestRingtonePermission(final int type, final int index) {
        // Stored first, because the rationale dialog and onRequestPermissionsResult read the
        // pending values rather than the arguments.
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The system suggests explaining the request, so a confirm dialog asks first; OK
                // starts the real request and Cancel, or backing out, clears the pending values.
                showConfirmDialog(
                    this.getString(R.string.file_save_permission_request)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending type is used as the request code, so
                                    // onRequestPermissionsResult can map it back to a ringtone
                                    // type.
                                    ActivityCompat.requestPermissions(Radio114373.this
                                            , new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}
                                            , Radio114373.this.pendingPermissionType);
                                    break;
                                default:
                                    Radio114373.this.pendingPermissionType = -1;
                                    Radio114373.this.pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    }
                    , new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Radio114373.this.pendingPermissionType = -1;
                            Radio114373.this.pendingPermissionTrack = -1;
                        }
                    }
                );
            } else {
                // No explanation needed; the request code is the type, as in the dialog path.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Already allowed to do what we need to do. Just call the appropriate method now.
            switch (type) {
                // The second argument values 1, 2 and 4 are the RingtoneManager ringtone,
                // notification and alarm types that getRingtoneTypeName accepts.
                case RINGTONE_PERMISSION_REQUEST_CODE: {
                    this.setRingtoneFromTrack(index, 1);
                    break;
                }
                case NOTIFICATION_PERMISSION_REQUEST_CODE: {
                    this.setRingtoneFromTrack(index, 2);
                    break;
                }
                case ALARM_PERMISSION_REQUEST_CODE: {
                    this.setRingtoneFromTrack(index, 4);
                    break;
                }
            }
            // Clear the pending permission flags.
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Cleared at once so onSaveInstanceState no longer saves an item that has already been
        // answered.
        this.pendingTask = null;
        this.pendingItem = null;
        // Post this operation so it gets executed properly from behind a modal dialog.
        final Handler handler = this.handler;
        if (handler != null) {
            // Posted, so the loading dialog is removed and the info dialog shown from the
            // handler's loop rather than from inside the caller.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Kill the dialog that got us here.
                    Radio114373.this.removeDialog(Radio114373.loadingTrackInfoDialog);

                    // Record the track information received from the web server.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        // Get the system's line separator for creating multi-line text strings.
                        final String br = System.getProperty("line.separator");

                        // Extract the available information.
                        Radio114373.this.trackInfoTitle =
                                (info.getSongTitle().length() > 0) ? (item.title + br + br + info.getSongTitle()) : item.title;

                        // At this point trackInfoTitle is the item title, plus two line separators
                        // and the probed song title when one came back; e.g. "Station" and "Tune"
                        // give "Station", a blank line, "Tune". Then the status line reads online
                        // when status is non-zero, followed by the listener counts and bitrate.
                        Radio114373.this.trackInfoShoutcast =
                                Radio114373.this.getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + br + Radio114373.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                        + br + Radio114373.this.getString(R.string.metadata_peak_listeners, info.peakListeners)
                                        + br + Radio114373.this.getString(R.string.metadata_max_listeners, info.maxListeners)
                                        + br + Radio114373.this.getString(R.string.metadata_bitrate, info.bitrate)
                        ;
                    } else {
                        // Reached for null info, or for the exact object StreamInfo.empty()
                        // returns, since the test above compares references; only the title and
                        // description are then shown.
                        Radio114373.this.trackInfoTitle = item.title;
                        Radio114373.this.trackInfoShoutcast = "";
                    }
                    // Stream results carry no artist, album or year, so the fields left over from
                    // a previous item are emptied.
                    Radio114373.this.trackInfoArtist = "";
                    Radio114373.this.trackInfoAlbum = "";
                    Radio114373.this.trackInfoYear = "";
                    Radio114373.this.trackInfoDescription = item.description;
                    // A new item always opens at the top; only a restored dialog uses a saved
                    // scroll position.
                    Radio114373.this.trackInfoScrollY = 0;

                    // Show the track information in a dialog.
                    Radio114373.this.showingTrackInfo = true;
                    Radio114373.this.showDialog(Radio114373.trackInfoDialog);

                    // The analytics label depends on whether the item's URI differs from
                    // lastBadHtml.
                    Analytics.trackEvent("Radio", "Show Track Info", Radio114373.this.isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the local list and to the service's list, so the running
     * playback follows at once, and stores it under PLAYLIST_MODE, which getPlaylistMode reads
     * before anything else.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String logMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        final Playlist audioServicePlaylist = (this.audioService != null)
                ? this.audioService.getPlaylist()
                : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }
        final SharedPreferences preferences = this.getAudioPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getPlaylistMode call sees the new
                // value.
                editor.commit();
            }
        }
        // Menu entries pass null, so only the shuffle indicator shows a toast.
        if ((logMessage != null) && (logMessage.length() > 0)) {
            this.showToast(logMessage);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, while the local list is set directly. The
     * stored REPEAT_MODE value drives the indicator cycle in onClick and is applied to every
     * loaded or expanded list.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String logMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        final SharedPreferences preferences = this.getAudioPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((logMessage != null) && (logMessage.length() > 0)) {
            this.showToast(logMessage);
        }
    }

    // Returns true when the cached file with the given name exists on disk.
    private boolean isCachedFilePresent(final String fileName) {
        // False when the cache service is not bound, or when the name is null or empty; otherwise
        // it checks the path the cache service gives for that name.
        return (this.audioCacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles OK and Cancel, so callers switch on which; backing out or
        // tapping outside goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayButtons(boolean playing) {
        // Change to the playing buttons, but only if the currently playing audioService is playing
        // our playlist.
        playing = playing && this.isPlayingPlaylist();
        // Views are looked up lazily because onStop and playTrack clear some cached references and
        // the controls are inflated from a stub.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewBadHtml(final String next) {
        // True for a non-null URI other than the last failed probe. For example, after a failure
        // on URI X, X gives false and any other URI gives true; null always gives false.
        return (next != null) && !next.equals(this.lastBadHtml);
    }

    /**
     * First step of the ringtone chain on Android 6.0 and later, when this app cannot write system
     * settings yet. OK opens the system page and the answer comes back in onActivityResult with
     * request code 50.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = index;
        showConfirmDialog(
                this.getString(R.string.write_settings_permission_request)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the page for this app itself rather than
                                // the list of all apps.
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                                Radio114373.this.startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                Radio114373.this.pendingPermissionType = -1;
                                Radio114373.this.pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }
                , new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio114373.this.pendingPermissionType = -1;
                        Radio114373.this.pendingPermissionTrack = -1;
                    }
                }
        );
    }

    // Hands the given playlist to the audio service, keeping the current index in line with
    // the item the service is playing.
    private void syncPlaylistWithService(final Playlist loaded) {
        // Nothing happens until both the service and the new list exist. When the service has no
        // playlist, the new list is handed over as it is.
        if ((this.audioService != null) && (loaded != null)) {
            // Get the playlist active on the audioService.
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service's list does not match this activity's current list, the new
                // list only replaces it if it is the same playlist; otherwise the early return
                // leaves the service on whatever it plays.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    int playIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is the one actually playing;
                    // otherwise the playing item is looked up in the new list, first by equality
                    // and then by URI.
                    if ((playIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(playIndex), this.audioService.getCurrentItem())) {
                        // Current index is unknown. Try to find the playing file in the new list.
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            playIndex = loaded.indexOf(item);
                            if (playIndex == -1) {
                                playIndex = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    // Example: the service plays URI X at index 5 of the old list and the new list
                    // has X at 3, so the new list's index becomes 3. If X is missing, playIndex
                    // stays -1 and the index is left unchanged.
                    if (loaded.isValidIndex(playIndex)) {
                        loaded.setCurrentIndex(playIndex);
                    }
                }
                // The new list takes the service's playback state, so the rows show what the
                // service is doing.
                loaded.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored.
        if ((message != null) && (message.length() > 0)) {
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
     * Colors the player controls. -1 means no swatch color, so the text color comes from the
     * toolbar theme attribute; if that attribute is missing, the previous color is kept.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int result = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (result != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, result));
                this.toolbarTextColor = color;
            }
        } else {
            this.toolbarTextColor = color;
        }
        // The accent defaults to the text color and is replaced by the themed accent when the
        // toolbar theme exists.
        this.toolbarAccentColor = this.toolbarTextColor;
        final int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.toolbarTextColor);
        }

        // Play, pause, stop, the title and the clock all use the text color; the accent is only
        // stored.
        ImageView view = (ImageView) this.findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) this.findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }
        view = (ImageView) this.findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs the checks in order: external storage mounted, playlist present, valid index, not a
     * live stream, and telephony for the ringtone type. Each failure shows a long toast; success
     * hands the item, folder and type to SetRingtoneService.
     */
    private void setRingtoneFromTrack(final int trackIndex, final int type) {
        if (!Radio114373.isStorageMounted()) {
            // getRingtoneTypeName throws for anything but 1, 2 or 4, so type must be one of those.
            Toast.makeText(this
                    , this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type))
                    , Toast.LENGTH_LONG).show();
        } else {
            // Get the item we're going to use to set the ringtone.
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(trackIndex)
                        ? this.playlist.getItem(trackIndex)
                        : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this
                                , this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type))
                                , Toast.LENGTH_LONG).show();
                    } else {
                        // A phone ringtone is refused on a device without telephony; notification
                        // and alarm sounds are still allowed there.
                        if (!this.hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            // The local index moves first, so the list reflects the choice even when no service is
            // available to play it.
            this.playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item comes from the adapter, so an index outside the adapter gives null and nothing
        // is sent.
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((item != null) && (this.audioService != null)) {
            // Push our playlist information into the audioService.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            // Explicitly start our service.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached view makes the next updateNowPlaying set the title again, since
            // it only sets the title while this reference is null.
            this.trackTitleView = null;
            // Manage the audioService bindings.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // Not bound yet, so the same play intent is used to bind; onServiceConnected then
                // refreshes the display.
                this.bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateNowPlaying();
        }
    }

    private void setTrackTitle(final String title) {
        // Kept even when the view is missing, so the text can be saved and restored.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private String getRingtoneTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private static String getAnalyticsEvent() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from the resource arrays in the playlist manager service. The empty list
     * built here carries the path, the modes and the owner, and the manager receives it through
     * the static setCurrentPlaylist slot.
     */
    private void expandPlaylist() {
        final Intent refreshIntent = new Intent("com.mivorio.dev516441.app488490.Radio114373.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio114373_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio114373/radio_playlist_27";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio114373_PlaylistManager.setCurrentPlaylist(builder.build());
        refreshIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114373_track_files);
        refreshIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114373_track_titles);
        refreshIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114373_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114373_track_types);
        refreshIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114373_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        refreshIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(refreshIntent);
        // The refresh action stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        this.showRefreshAction();
    }

    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        // The adapter is created once and later only given the new list, so the RecyclerView keeps
        // its adapter across reloads.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio114373));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        // Scrolls back to the row saved by saveListPosition, including the one saved just before a
        // refresh.
        this.restoreListPosition();
        // Auto play needs both the list and the service; if either is missing, the flags stay set
        // for onServiceConnected.
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Auto play only starts when the service is stopped, or is paused on a
                // different list. It never interrupts the service while it plays or pauses this
                // list.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
                    // The explicit launch track is cleared whether or not it could play, so it is
                    // not tried again.
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    // Nothing was requested, so the flag is left as it is.
                    return;
                }
                boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
                    // A pending plain auto play starts from the first track.
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPrefs() {
        // Shared, private preferences that hold the repeat and shuffle modes; any activity opening
        // the same name sees the same modes.
        return this.getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The order chosen from the menu (setPlaylistMode) comes first.
        String storedMode = this.getAudioPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode.
        Playlist.ShuffleMode mode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        // Without a stored choice, the mode comes from the local list, then from the service, and
        // finally falls back to sequential.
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

    private void restoreListPosition() {
        // getPreferences(0) is this activity's own private file; the default index 0 means the top
        // of the list.
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is completely visible, e.g. one taller than the screen, and is saved
            // as 0.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (this.playlist != null) {
                        // The list's playback state and current index are stored alongside the
                        // scroll position.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void stopProgressBlinker() {
        // After stopping, the clock is made visible, since the blinker may have stopped on an
        // invisible tick.
        if ((this.progressBlinker != null) && (this.timeCurrentView != null)) {
            this.progressBlinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingPlaylist() {
        // This is the test used for the button state, the prev and next routing and every
        // AudioService broadcast.
        return (this.audioService != null)
                && (this.playlist != null)
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 no separate write-settings grant exists, so it counts as allowed.
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || Settings.System.canWrite(this));
    }

    // Reset the seek bar and time indicator.
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, as on a device
        // without a phone radio, returns false.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction() {
        // Before the options menu exists, the request is remembered in refreshAnimating and
        // applied by onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
        } else {
            this.refreshAnimating = true;
        }
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // Also drops any remembered request, so a menu created later does not expand the action.
        this.refreshAnimating = false;
    }

    private void startProgressBlinker() {
        if (this.progressBlinker != null) {
            this.progressBlinker.start();
        }
    }

    /**
     * Does nothing unless the service plays this activity's list. The title is only set while
     * trackTitleView is null, which playTrack and onStop arrange.
     */
    private void updateNowPlaying() {
        if ((this.audioService != null) && this.isPlayingPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                this.setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && (this.timeCurrentView != null)) {
                    // Removing the callback first keeps exactly one update chain running on the
                    // clock view.
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                // The service plays this list but has no current track, so the clock resets.
                this.setTimeText("0:00");
            }
            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The list goes to the manager through the same static slot that expandPlaylist uses, and
        // the manager writes it to the file named below.
        final Intent updateIntent = new Intent("com.mivorio.dev516441.app488490.Radio114373.PlaylistManager.action.SAVE", null,
                this, Radio114373_PlaylistManager.class);
        updateIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114373_playlist.json");
        Radio114373_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(updateIntent);
    }

    // PlaylistAdapter.ItemClickListener implementation.
    @Override
    public final void onItemClick(final int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }

        this.playTrack(index);
        Radio114373.getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio114373");
    }

    // PlaylistAdapter.ContextMenuListener implementation.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry uses the track index as its item ID, which onContextItemSelected reads back;
        // an invalid index gives an empty menu.
        if ((this.playlist != null) && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtoneFromTrack.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(AUDIO_CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(AUDIO_CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(AUDIO_CONTEXT_MENU_SHARE_TRACK, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio114373_activity_title);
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
        // The parent classes come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio114373.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettingsPermission. If the grant was given and a
        // request is pending, the chain continues with the storage permission step; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if ((this.pendingPermissionType != -1) && (this.pendingPermissionTrack != -1)) {
                    this.requestRingtonePermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        // Every result, including code 50, is also passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        if (v != null) {
            final int id = v.getId();
            // Play hands this list to the service and sends the current index, or 0 without a
            // list, with player type 3 as set on the service.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;

                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", (this.playlist != null)
                            ? this.playlist.getCurrentIndex()
                            : 0
                    );
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    Radio114373.getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio114373");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, prev and next go to the service; otherwise
                // only the local index moves and the rows are redrawn.
                if (this.isPlayingPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle based on the effective mode, which
                // includes the stored choice.
                final Playlist.ShuffleMode mode = this.getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the stored
                // value or "OFF"; valueOf throws for an unknown stored name.
                final Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(this.getAudioPrefs().getString("REPEAT_MODE", "OFF"));
                switch (mode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID carries the track index, and -1 marks items that are not per-track, which
        // the superclass handles.
        final int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
            case AUDIO_CONTEXT_MENU_RINGTONE: {
                if (this.ringtoneAllowed) {
                    // Settings permission first, then storage: without the write-settings grant
                    // the user is sent to the system page, and onActivityResult resumes the chain.
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(RINGTONE_PERMISSION_REQUEST_CODE, itemIndex);
                    } else {
                        this.requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, itemIndex);
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(NOTIFICATION_PERMISSION_REQUEST_CODE, itemIndex);
                    } else {
                        this.requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, itemIndex);
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_ALARM_SOUND: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(ALARM_PERMISSION_REQUEST_CODE, itemIndex);
                    } else {
                        this.requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, itemIndex);
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_SHARE_TRACK: {
                if (this.shareAllowed) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // describeItem always wraps its text in listening_to, so the app name
                            // fallback below applies only if that result is empty.
                            String text = this.describeItem(audioItem);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.fallbackArtRes));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        this.startActivity(sendIntent);
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_TRACK_INFO: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // The item is stored before showDialog because onPrepareDialog reads
                        // pendingItem to choose and start the info task.
                        this.pendingItem = audioItem;
                        this.showDialog(Radio114373.loadingTrackInfoDialog);
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_STREAM_TRACK: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemIndex);
                    // Streaming through the cache is only offered for downloadable items that are
                    // not live streams.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two separate request codes keep this PendingIntent and the playlist load
                        // PendingIntent from matching each other or earlier ones.
                        final int requestCode = RequestCodes.next();
                        final Playlist playlist = this.playlist;
                        final String title = audioItem.title;
                        // Intent that starts playback once the file has been cached.
                        final Intent playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio114373_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio114373_PlaylistManager.buildLoadIntent(this, "Radio114373_playlist.json");
                        // The load PendingIntent lets the receiving service reload the saved list
                        // of this screen by file name.
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // With the cache service bound, the download is started directly;
                            // otherwise a DOWNLOAD intent carries the URI, auto play and the play
                            // PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, service);
                            } else {
                                final Intent serviceIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", service);
                                this.startService(serviceIntent);
                            }
                            Radio114373.getAnalyticsEvent();
                            this.getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio114373");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_DOWNLOAD_TRACK: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            final Intent serviceIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            // A plain download does not start playback, unlike the stream action
                            // above.
                            serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                            this.startService(serviceIntent);
                        } else {
                            this.audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_STOP_DOWNLOAD_TRACK: {
                // Cancelling needs a bound cache service; without one nothing happens.
                if ((this.playlist != null) && (this.audioCacheService != null)) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_RESUME:
            // Resume and restart both start the track through playTrack; the chosen index alone
            // decides what plays.
            case AUDIO_CONTEXT_MENU_RESTART: {
                this.playTrack(itemIndex);
                Radio114373.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio114373");
                break;
            }
            case AUDIO_CONTEXT_MENU_PAUSE: {
                // Pause and stop only act when the service is playing this list and the item is the
                // current one. Otherwise the service may be playing something this menu does not
                // own.
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemIndex)) {
                    // The same setup as playTrack is applied before the pause action is sent.
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_STOP: {
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_SET_POSITION_ZERO: {
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean refresh = false;
                    // When the track is the one playing from this list, playback stops before its
                    // saved progress is reset; for other tracks only the cache progress is reset,
                    // which needs the cache service.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemIndex), 0);
                        }
                        refresh = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemIndex), 0);
                        refresh = true;
                    }
                    // Rows are redrawn only when something actually changed.
                    if (refresh) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_REMOVE_FROM_CACHE: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // Without a bound cache service a DELETE intent asks the service to remove
                        // the cached file by URI.
                        if (this.audioCacheService == null) {
                            final Intent serviceIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            this.startService(serviceIntent);
                        } else {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every group handled above reports true, even when a permission gate or null check
        // skipped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts only reach receivers in this process; onStart registers all three
        // receivers with this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio114373_activity_title);

        // Inflate a stub for the audio player controls.
        ViewStub playerControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the ID from its own layout instead of taking the
            // stub's.
            playerControlsStub.setInflatedId(View.NO_ID);
            // Set the View visibility to GONE to hide it if there was a problem during inflation.
            if (playerControlsStub.inflate() == null) {
                playerControlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The recycler view provides the playlist display management.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that content changes do not alter its own size,
        // which saves layout passes.
        this.recyclerView.setHasFixedSize(true);
        // Used to organize and display the views.
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.fallbackArtRes == -1) {
            this.fallbackArtRes = AppUtils.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // Track info counts as pending if it was showing or an item was still being fetched;
        // either case shortens the load age below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // Restored so that an expansion still running after a rotation keeps its refresh
            // action and menu item.
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // See if the activity was launched with the AutoPlayTrack special extra.
        Intent intent = this.getIntent();
        boolean fromNotification;
        // Launch extras are read only on a fresh start, so a rotation does not replay an auto play
        // request.
        if ((intent != null) && (savedInstanceState == null)) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Notification launches return to playback that is already running, so they do not auto
        // play.
        this.autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // If the playlist manager is loading the playlist (the broadcast should be sent),
        // just do nothing, otherwise, set up to load the playlist here.
        if (!Radio114373_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio114373_track_types,
                    R.array.Radio114373_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // A saved playlist up to one day old is used unless track info is being shown.
                final long maxAge = (!this.showingTrackInfo && !trackInfoPending) ? 24L * 60 * 60 * 1000 : 0L;
                final Intent loadIntent = new Intent("com.mivorio.dev516441.app488490.Radio114373.PlaylistManager.action.LOAD",
                        null, this, Radio114373_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114373_playlist.json");
                // The age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms; 0 is sent instead while
                // track info is showing or pending.
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(loadIntent);
            } else {
                // A list that cannot be expanded is built synchronously from the resource arrays
                // and shown at once, without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio114373/radio_playlist_27";
                builder = builder.fromResources(this
                        , R.array.Radio114373_track_files
                        , R.array.Radio114373_track_titles
                        , R.array.Radio114373_track_descriptions
                        , R.array.Radio114373_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation the restored flags are kept.
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio114373_track_types,
                        R.array.Radio114373_track_files);
            }
            // An expansion is running in the manager, so the refresh action is shown until its
            // broadcast arrives.
            if (Radio114373_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // Enable the volume buttons to control the audio.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Save the display rotation on startup.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at startup is stored in displayRotation.
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes the controls take the toolbar theme's text color until a swatch color arrives.
        this.applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case trackInfoDialog:
                // The view is kept in trackInfoView because onPrepareDialog fills it each time the
                // dialog is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both end the showing state, so a later save does
                                // not restore the dialog.
                                Radio114373.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio114373.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case loadingTrackInfoDialog: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the loading dialog stops the running task and forgets the
                        // item, so no callback shows stale info.
                        if (Radio114373.this.pendingTask != null) {
                            Radio114373.this.pendingTask.cancel(true);
                            Radio114373.this.pendingTask = null;
                            Radio114373.this.pendingItem = null;
                            Radio114373.this.removeDialog(Radio114373.loadingTrackInfoDialog);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Sharing is shown as an action button; when disabled, the entry is removed.
        if (this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share); // Can occur when sharing is disallowed.
        }
        // The refresh entry is only kept for expandable lists, and a remembered expand request is
        // applied now that the item exists.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.showRefreshAction();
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
        // The banner is loaded again into the same layout as in onCreate.
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels the info task and stops the blinker so neither keeps running after the activity
        // is gone.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        if (this.progressBlinker != null) {
            this.progressBlinker.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first because refreshAdapter restores it when the
                // expanded list arrives.
                this.saveListPosition();
                this.expandPlaylist();
                Radio114373.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio114373");
                // Two refresh events are sent, one labeled with this screen's name and one without
                // a label.
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat menu entries only act, and only count as handled, when a list exists.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String text = "";
                // Share text prefers the service's now-playing text, plus the URI for remote
                // items, then the local current item, and finally the app name.
                if ((this.audioService != null) && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if ((title != null)
                            && (title.length() > 0)
                            && !title.equals(this.getString(R.string.no_track))
                    ) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem current = this.audioService.getCurrentItem();
                    if ((current != null) && current.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += current.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.fallbackArtRes));
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so the superclass also receives the shuffle entries after
                // the mode has been set.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving in onPause keeps the scroll position and play state even if the process ends
        // before onStop.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown. For the info dialog it fills in the sections;
        // for the loading dialog it starts the matching background query.
        super.onPrepareDialog(id, dialog);
        if (id == Radio114373.trackInfoDialog) {
            if (this.showingTrackInfo && (this.trackInfoView != null)) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    titleView.setText(((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                            ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                this.showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
                this.showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
                this.showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
                this.showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackInfoShoutcast);
                final TextView descriptionView = this.showTrackInfoSection(R.id.description_heading, R.id.description_line,
                        R.id.description_text, this.trackInfoDescription);
                if (descriptionView != null) {
                    // Restore the scroll position of the dialog.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is posted because the new text has not been laid out yet, and an
                    // immediate scrollTo could be clamped.
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio114373.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == Radio114373.loadingTrackInfoDialog) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams are probed unless the last probe of this URI failed; in that case
                // info is shown right away with empty stream data.
                if (item.type.isLiveStream()) {
                    // Streams are probed for Shoutcast information unless the last probe of this URL failed.
                    if (this.isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new ShoutcastCallback(this, item));
                        this.pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.pendingItem = item;
                MetadataTrackInfoCallback callback = new MetadataTrackInfoCallback(this, item);
                // Asset files are read through a file descriptor from the app's assets. Example:
                // folder "music" and URI "a.mp3" open "music/a.mp3"; without a folder the URI is
                // used as the path.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    this.pendingTask = task;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        final String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new AssetFailureRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other item is queried by its URI.
                UrlInfoTask task = new UrlInfoTask(callback);
                this.pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // No item was pending, e.g. after a restore without one, so the loading dialog is
            // removed and an error toast shown.
            if (this.handler != null) {
                this.handler.post(new NullItemRunnable(this));
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    // Shows the heading, line and text of a track info section when it has a value, hides them
    // otherwise. Returns the text view when it was filled in.
    private TextView showTrackInfoSection(final int headingId, final int lineId, final int textId, final String value) {
        // Requires trackInfoView to be set, which onPrepareDialog checks. It returns the text view
        // only when the value is non-empty; that view may still be null if the layout lacks it.
        View heading = this.trackInfoView.findViewById(headingId);
        View line = this.trackInfoView.findViewById(lineId);
        TextView text = (TextView) this.trackInfoView.findViewById(textId);
        if ((value != null) && (value.length() > 0)) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
            return text;
        }
        if (heading != null) {
            heading.setVisibility(View.GONE);
        }
        if (line != null) {
            line.setVisibility(View.GONE);
        }
        if (text != null) {
            text.setVisibility(View.GONE);
        }
        return null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending type. A grant sets the sound for the pending track; a
        // denial, or an empty result array from a cancelled request, does nothing.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtoneFromTrack(this.pendingPermissionTrack, 1);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtoneFromTrack(this.pendingPermissionTrack, 2);
                }
                break;
            case ALARM_PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtoneFromTrack(this.pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is dropped after every result, including codes passed to the
        // superclass.
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable lists.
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping the instance; onPause clears it again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            // Saved so that, when the managed loading dialog is restored and prepared again,
            // onPrepareDialog has the item to query.
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live dialog only while it is showing; otherwise the value
        // last stored in trackInfoScrollY is not written.
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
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

        // The refresh flags are saved so a recreated activity shows the same refresh menu and
        // action state.
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Get the preferred player type from the persistent store.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // If we were not already bound to a service instance, fire up the audio service.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.audioCacheBound) {
            // audioCacheBound holds whether bindService succeeded, so a failed bind is retried on
            // the next onStart.
            this.audioCacheBound = this.bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), this.audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if it does not exist yet; onStop unregisters them and
        // sets them back to null.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114373.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114373.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114373.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Usually nothing happens here on first start, because the service binds later and
        // onServiceConnected refreshes the display.
        this.updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Radio114373_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // Clean up the async task that was syncing the cache.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbind from the audio service.
        if (this.serviceBound) {
            // Both flags are reset so the next onStart binds again.
            this.unbindService(this.playlistConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioCacheBound) {
            this.unbindService(this.audioCacheConnection);
            this.audioCacheBound = false;
        }
        // Unregister the broadcast receivers.
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.timeCurrentView != null) {
            // The progress updater may be posted on either view, so it is removed from both.
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        // The cached views are dropped so they are looked up again after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        // Make sure we don't waste resources animating the refresh action.
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // -1 means the swatch has no vibrant color, so the controls keep their background; the
        // text color is applied either way, with -1 falling back to the theme.
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout audioControlsLayout =
                    (LinearLayout) this.findViewById(R.id.music_controls);
            if (audioControlsLayout != null) {
                audioControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // After a load, the new list replaces the local one, is synced with the service,
            // shown, saved, and handed to the service again when reload is true; the display then
            // refreshes.
            if ("com.mivorio.dev516441.app488490.Radio114373.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // reload is computed before the local list is replaced, so it compares the service
                // with the old list. Example: a service without a playlist gives true, and one
                // playing another list gives false.
                final boolean reload = (Radio114373.this.audioService != null)
                        && ((Radio114373.this.audioService.getPlaylist() == null)
                        || Radio114373.this.audioService.getPlaylist().isSamePlaylist(Radio114373.this.playlist));

                // A loaded list always starts with the repeat mode chosen from the menu (off until
                // one is) and the shuffle mode from getPlaylistMode, whatever the saved file held.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio114373.this.getAudioPrefs().getString("REPEAT_MODE", "OFF"));
                // The shuffle mode comes from getPlaylistMode, so the stored choice wins over the
                // loaded file.
                final Playlist.ShuffleMode shuffleMode = Radio114373.this.getPlaylistMode();
                final Playlist playlist = Radio114373_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio114373.this.playlist = playlist;
                    Radio114373.this.playlist.repeatMode = repeatMode;
                    Radio114373.this.playlist.shuffleMode = shuffleMode;
                    Radio114373.this.syncPlaylistWithService(Radio114373.this.playlist);
                    Radio114373.this.refreshAdapter();
                    Radio114373.this.savePlaylist();
                    // If we were using the audioService when the user got back to the app, then there
                    // will be playlist asymmetry. Correct it in that case only.
                    if (reload) {
                        Radio114373.this.audioService.setPlaylist(Radio114373.this.playlist);
                        Radio114373.this.audioService.playerType = 3;
                    }
                    // If the service is paused on this list, the clock starts blinking.
                    Radio114373.this.updateNowPlaying();
                    if ((Radio114373.this.audioService != null) && Radio114373.this.isPlayingPlaylist()
                            && (Radio114373.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        Radio114373.this.startProgressBlinker();
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.Radio114373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                Radio114373.this.expandPlaylist();
            } else if ("com.mivorio.dev516441.app488490.Radio114373.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except there is no save, because the manager saves after
                // expanding, and the refresh action is hidden.
                final boolean reload = (Radio114373.this.audioService != null)
                        && ((Radio114373.this.audioService.getPlaylist() == null)
                        || Radio114373.this.audioService.getPlaylist().isSamePlaylist(Radio114373.this.playlist));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio114373.this.getAudioPrefs().getString("REPEAT_MODE", "OFF"));
                final Playlist.ShuffleMode shuffleMode = Radio114373.this.getPlaylistMode();
                final Playlist playlist = Radio114373_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio114373.this.playlist = playlist;
                    Radio114373.this.playlist.repeatMode = repeatMode;
                    Radio114373.this.playlist.shuffleMode = shuffleMode;
                    Radio114373.this.syncPlaylistWithService(Radio114373.this.playlist);
                    Radio114373.this.refreshAdapter();
                    if (reload) {
                        Radio114373.this.audioService.setPlaylist(Radio114373.this.playlist);
                        Radio114373.this.audioService.playerType = 3;
                    }
                }

                Radio114373.this.hideRefreshAction();
            } else if ("com.mivorio.dev516441.app488490.Radio114373.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.Radio114373.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING changes
                    // anything here, by hiding the refresh action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Radio114373.this.hideRefreshAction();
                            break;
                        }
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // If the audioService being affected does not play this activity's playlist, ignore the
            // broadcast completely.
            if (!Radio114373.this.isPlayingPlaylist()) {
                // Broadcasts about another list are ignored entirely.
                return;
            }
            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
                // The state name must be a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (Radio114373.this.audioService != null) {
                            Radio114373.this.setTrackTitle(Radio114373.this.audioService.getNowPlayingText());
                        }
                        // Change to the pause button.
                        Radio114373.this.updatePlayButtons(true);
                        // Preparing switches to the pause button, sets the title and resets the
                        // progress before playback begins.
                        Radio114373.this.stopProgressBlinker();
                        // Reset the seek bar and time indicator.
                        if (Radio114373.this.seekBar != null) {
                            Radio114373.this.seekBar.setProgress(0);
                        }
                        Radio114373.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // Stopped resets progress and buttons, and clears the title unless it
                        // already shows the no_track text.
                        Radio114373.this.resetProgress();
                        // Change to the playing buttons.
                        Radio114373.this.updatePlayButtons(false);
                        Radio114373.this.stopProgressBlinker();
                        if ((Radio114373.this.statusText != null) && !Radio114373.this.statusText.equals(Radio114373.this.getString(R.string.no_track))) {
                            Radio114373.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // updateNowPlaying also restarts the once-a-second progress updater.
                        Radio114373.this.updateNowPlaying();
                        // Change to the pause button.
                        Radio114373.this.updatePlayButtons(true);
                        Radio114373.this.stopProgressBlinker();
                        break;
                    }
                    case Paused: {
                        // Change to the playing buttons.
                        Radio114373.this.updatePlayButtons(false);
                        // The clock indicator blinks -- start up the timer for it.
                        Radio114373.this.startProgressBlinker();
                        // Paused shows the play button and starts the blinking clock.
                        break;
                    }
                    default:
                        break;
                }
                // The rows' cache states follow the player.
                Radio114373.this.cacheSyncTask = new CacheSyncTask();
                Radio114373.this.cacheSyncTask.activity = Radio114373.this;
                Radio114373.this.cacheSyncTask.execute();
                RecyclerView.Adapter adapter = Radio114373.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio114373.this.seekBar == null) {
                    Radio114373.this.seekBar = (SeekBar) Radio114373.this.findViewById(R.id.seekbar);
                }
                if (Radio114373.this.seekBar != null) {
                    // A missing position reads as 0, so the clock shows the start.
                    final int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    Radio114373.this.seekBar.setProgress(position);
                    Radio114373.this.setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    Radio114373.this.setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String now = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. A non-empty text becomes "" when the
                // service is stopped and the title is not already no_track, so a stopped player
                // does not keep an old title.
                if ((now == null) || (now.length() == 0)) {
                    now = Radio114373.this.getString(R.string.no_track);
                } else {
                    // If the audioService is stopped and the status text is not the "no track" message,
                    // then clear the text.
                    if ((Radio114373.this.audioService != null)
                            && (Radio114373.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (Radio114373.this.statusText != null)
                            && !Radio114373.this.statusText.equals(Radio114373.this.getString(R.string.no_track))) {
                        now = "";
                    }
                }
                Radio114373.this.setTrackTitle(now);
            } else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                // A player error message replaces the title; a missing message leaves the title as
                // it was.
                if (error != null) {
                    Radio114373.this.setTrackTitle(error);
                }
            }
        }
    }

    // Receives the result of probing a stream for Shoutcast information.
    static final class ShoutcastCallback implements StreamInfoTask.Callback {
        /**
         * Weak references let a finished probe find the activity and item gone instead of keeping
         * them alive.
         */
        private WeakReference<Radio114373> radioRef;
        private WeakReference<AudioItem> itemRef;

        ShoutcastCallback(Radio114373 radio, AudioItem item) {
            this.radioRef = new WeakReference<Radio114373>(radio);
            this.itemRef = new WeakReference<AudioItem>(item);
        }

        @Override
        public final void onStreamInfo(StreamInfo info) {
            Radio114373 radio = this.radioRef.get();
            AudioItem item = this.itemRef.get();
            if ((radio != null) && (item != null)) {
                radio.showTrackInfo(item, info);
            }
        }

        @Override
        public final void onError(String url, int code) {
            Radio114373 radio = this.radioRef.get();
            AudioItem item = this.itemRef.get();
            // Only the URI is recorded, so the next request for this stream skips the probe and
            // shows info at once, as onPrepareDialog checks isNewBadHtml.
            if ((radio != null) && (item != null)) {
                // Remember the URL so it is not probed again.
                radio.lastBadHtml = item.uri;
            }
        }
    }

    // Receives the track information read from a file or URL.
    static final class TrackInfoCallback implements MetadataCallback {
        /**
         * Both callbacks show the title and description with empty stream data; the metadata
         * content itself is not read.
         */
        private WeakReference<Radio114373> radioRef;
        private WeakReference<AudioItem> itemRef;

        TrackInfoCallback(Radio114373 radio, AudioItem item) {
            this.radioRef = new WeakReference<Radio114373>(radio);
            this.itemRef = new WeakReference<AudioItem>(item);
        }

        @Override
        public final void onMetadata(MediaMetadata metadata) {
            Radio114373 radio = this.radioRef.get();
            AudioItem item = this.itemRef.get();
            if ((radio != null) && (item != null)) {
                radio.showTrackInfo(item, StreamInfo.empty());
            }
        }

        public final void setNotPresent() {
            Radio114373 radio = this.radioRef.get();
            AudioItem item = this.itemRef.get();
            if ((radio != null) && (item != null)) {
                radio.showTrackInfo(item, StreamInfo.empty());
            }
        }
    }

    static final class NullItemRunnable implements Runnable {
        private WeakReference<Radio114373> radioRef;

        /**
         * Posted from onPrepareDialog when no item was pending; it removes the loading dialog and
         * shows a toast if the activity still exists.
         */
        NullItemRunnable(Radio114373 radio) {
            this.radioRef = new WeakReference<Radio114373>(radio);
        }

        @Override
        public final void run() {
            Radio114373 radio = this.radioRef.get();
            if (radio != null) {
                radio.removeDialog(Radio114373.loadingTrackInfoDialog);
                Toast.makeText(radio, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    static final class AssetFailureRunnable implements Runnable {
        private WeakReference<Radio114373> radioRef;
        private WeakReference<AudioItem> itemRef;

        /**
         * Posted when an asset cannot be opened; it does nothing if the activity or item has been
         * collected.
         */
        AssetFailureRunnable(Radio114373 radio, AudioItem item) {
            this.radioRef = new WeakReference<Radio114373>(radio);
            this.itemRef = new WeakReference<AudioItem>(item);
        }

        @Override
        public final void run() {
            Radio114373 radio = this.radioRef.get();
            AudioItem item = this.itemRef.get();
            if ((radio != null) && (item != null)) {
                radio.removeDialog(Radio114373.loadingTrackInfoDialog);
                Toast.makeText(radio, R.string.unable_to_open_the_file, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Inner class with an explicit activity field that must be set before execute. It brings the
     * cache records of this list in line with the cache settings, the files on disk and the player
     * state.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio114373 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // changed records whether any cache record was altered, so onPostExecute redraws only
            // when needed.
            boolean changed = false;
            // Without a list or a bound cache service there is nothing to check and the result is
            // false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                final boolean keepCached = CacheSettings.isCacheEnabled();
                final boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The item playing from this playlist is not touched by the cache checks.
                    boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in for the
                    // current one; isCurrent only counts together with isSame below.
                    final AudioItem current = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    // isCancelled is checked for each item, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; (i < size) && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.isItemKnown(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // If the keep disk files feature is not enabled, or if the disk file
                                    // is missing, clear the keep flag.
                                    if (!(keepCached && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        // A cached record keeps its flag only while keeping is
                                        // enabled and the file exists; otherwise the flag is
                                        // cleared.
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If the keep disk files feature is enabled and the disk file
                                    // exists, set the keep flag.
                                    if (keepCached && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // A finished download becomes cached when keeping is
                                        // enabled and the file exists; otherwise it goes back to
                                        // NONE.
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the same CacheItem object fetched before
                                // the updates above.
                                final CacheItem.CacheState condition = cacheItem.state;
                                // Queued downloadable, non-live items are started when auto
                                // download is enabled.
                                if (queueEnabled && (condition == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((condition == CacheItem.CacheState.PLAYING) || (condition == CacheItem.CacheState.STREAMING))
                                        && (!isSame || !isCurrent)) {
                                    // Any item marked playing or streaming that is not the current
                                    // item of this list is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change while stopped.
                            if (isSame && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audioService no item is protected, and no downloads are restarted.
                    final int size = activity.playlist.size();
                    // Without the service, only the keep flags are reconciled; no downloads are
                    // started and no play states change. Example: a cached item with its file
                    // present and keeping enabled is skipped and does not set changed.
                    for (int i = 0; (i < size) && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.isItemKnown(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (keepCached && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the boxed changed flag from doInBackground; a cancelled task or a
            // missing list view skips the redraw.
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    static final class ErrorTrackInfoRunnable implements Runnable {
        final Radio114373 radio;
        final AudioItem item;

        /**
         * Holds strong references. When run, it removes the loading dialog, clears the pending
         * state and shows only the title and description.
         */
        ErrorTrackInfoRunnable(Radio114373 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            radio.removeDialog(Radio114373.loadingTrackInfoDialog);
            radio.pendingTask = null;
            radio.pendingItem = null;
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(Radio114373.trackInfoDialog);
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Holds strong references to the activity and item. On metadata it fills artist, album and
     * year, or empties them for null metadata, then shows the info dialog directly without
     * posting.
     */
    static final class MetadataTrackInfoCallback implements MetadataCallback {
        final Radio114373 radio;
        final AudioItem item;

        MetadataTrackInfoCallback(Radio114373 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onMetadata(MediaMetadata metadata) {
            radio.removeDialog(Radio114373.loadingTrackInfoDialog);
            radio.pendingTask = null;
            radio.trackInfoTitle = item.title;
            if (metadata != null) {
                radio.trackInfoArtist = metadata.artist;
                radio.trackInfoAlbum = metadata.album;
                radio.trackInfoYear = metadata.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.pendingItem = null;
            radio.showDialog(Radio114373.trackInfoDialog);
            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
        }
    }

    static final class UnableToGetInfoRunnable implements Runnable {
        final Radio114373 radio;

        /**
         * Removes the loading dialog and shows a toast; pendingTask and pendingItem are left
         * untouched.
         */
        UnableToGetInfoRunnable(Radio114373 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(Radio114373.loadingTrackInfoDialog);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
        }
    }
}
