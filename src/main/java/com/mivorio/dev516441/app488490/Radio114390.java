/*
 * Shows a fixed radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService while an AudioCacheService tracks each row's download and
 * playback state. onCreate either builds the playlist from resource arrays or asks
 * Radio114390_PlaylistManager to load it, and PlaylistManagerReceiver installs the result, hands
 * it to the service with attachPlaylist and redraws through refreshPlaylistView. The two
 * ServiceConnections and the local broadcast receivers are set up in onStart and torn down in
 * onStop, and AudioServiceReceiver keeps the title, time label, buttons and cache states in step
 * with the player. Row context menus set a track as a ringtone, notification or alarm sound
 * through a permission chain held in pendingRequestCode and pendingRingtoneType, share a
 * description, or show track info through the progress dialog (id 3) and then the info dialog (id
 * 2).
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
 * Listens for its own transport button clicks and, through PlaylistAdapter's two listener
 * interfaces, for row taps and row context menus; refreshPlaylistView passes this activity to the
 * adapter for all three roles.
 */
public class Radio114390 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the "material"
     * parent can be reached from here.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private static boolean defaultEnabled = true;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getAppNameResId, and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int sourceId = -1;

    private int toolbarColor;
    /**
     * Holds the sound request kind (1 ringtone, 2 notification, 3 alarm, matching the context menu
     * groups) while a permission dialog, the system settings screen or a runtime permission
     * request is pending; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the playlist row index passed as item; it travels with
     * pendingRequestCode and is reset to -1 together with it whenever a request finishes or is
     * cancelled.
     */
    private int pendingRingtoneType = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and the title and time labels; applyThemeColor
     * replaces this starting value.
     */
    private int themeColor = -536870913;
    /**
     * Starts equal to themeColor inside applyThemeColor and is then replaced by the accent colour
     * of the toolbar theme when that attribute resolves.
     */
    private int toolbarThemeColor = -536870913;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView; onSaveInstanceState captures it from the live
     * view and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields feed the info dialog in onPrepareDialog, where a null or empty value
     * hides that section; they are saved and restored through the instance state so the dialog can
     * be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row item whose info is being fetched: context menu group 6 sets it before showDialog(3),
     * onPrepareDialog reads it to start a lookup, and it is saved as "GettingTrackInfo" so
     * onCreate knows a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled and in onDestroy;
     * showTrackInfo and the metadata callbacks clear it once results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * The live-stream location whose last lookup failed with code -1 or -3; volatile so the write
     * made in TrackInfoCallback.onError is visible to isUnseenHtml on whichever thread reads it
     * next.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment results are stored until the info dialog's OK or cancel; onCreate uses
     * it to force a zero cache age when reloading the playlist.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader cacheObserver;
    /**
     * The most recent CacheSyncTask; AudioServiceReceiver replaces it on every state change and
     * onStop cancels it.
     */
    private Radio114390.CacheSyncTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu has not been built yet or needRefresh removed
     * the item.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can expand
     * the refresh action once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources; it
     * drives saving in onStop and ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    /**
     * True between onServiceConnected and onStop or a disconnect; playTrack and onStart consult it
     * before binding again.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind request that has been issued but not yet connected, so onStart does not issue a
     * second bind; onStop resets it with serviceBound.
     */
    private boolean bindRequestedFlag = false;
    /**
     * These four flags gate both the context menu entries in onCreateItemContextMenu and the
     * matching handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Asks for track 0 to start once both a playlist and the service are available; true only on a
     * fresh launch not started from a notification, and cleared after the first attempt.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Phase of the blinking time label; flipped by the blink timer's runnable after each
     * visibility change.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launch intent's "AutoPlayTrack" extra, -1 for none; when set it
     * takes priority over autoPlayPending and is consumed on the first attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService: on connect it stores the service, refreshes the now-playing UI,
     * reconciles the activity's playlist with the service's, and performs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Unwraps the service from the ServiceBinder's serviceRef; the later checks on
            // audioService cover a null result from get().
            Radio114390.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio114390.this.serviceBound = true;
            // Runs before the playlist reconciliation, so the UI first reflects whatever the
            // service is already playing.
            Radio114390.this.updateNowPlaying();
            // Resumes the blinking time label if the service is paused on this playlist, matching
            // what the Paused broadcast does while connected.
            if (Radio114390.this.audioService != null && Radio114390.this.isPlayingCurrentPlaylist()
                    && Radio114390.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Radio114390.this.blinkTimer != null) {
                    Radio114390.this.blinkTimer.start();
                }
            }
            // Three cases: the service holds the same non-empty playlist, so the activity adopts
            // the service's object and both share index and state; the service has no or an empty
            // playlist, so it is given this one; or it holds a different non-empty playlist, which
            // is left untouched.
            if (Radio114390.this.playlist != null && Radio114390.this.audioService != null) {
                Playlist servicePlaylist = Radio114390.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio114390.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio114390.this.playlist = servicePlaylist;
                        Radio114390.this.audioService.playerType = 3;
                        Radio114390.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio114390.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it takes the activity's playlist without
                    // starting playback.
                    Radio114390.this.audioService.setPlaylist(Radio114390.this.playlist);
                    Radio114390.this.audioService.playerType = 3;
                    Radio114390.this.audioService.setAutoPlay(false);
                }
                // && binds tighter than ||, so this reads stopped, or paused on a different
                // playlist; a service paused on this same playlist is never restarted by autoplay.
                boolean canStart = Radio114390.this.audioService.isStopped() || Radio114390.this.audioService.isPaused() && !Radio114390.this.playlist.isSamePlaylist(Radio114390.this.audioService.getPlaylist());
                // An explicit autoPlayTrack wins, and both autoplay requests are cleared whether
                // or not playback could start, so a refused request is not retried later.
                if (Radio114390.this.autoPlayTrack >= 0) {
                    if (canStart) {
                        Radio114390.this.playTrack(Radio114390.this.autoPlayTrack);
                    }
                    Radio114390.this.autoPlayTrack = -1;
                    Radio114390.this.autoPlayPending = false;
                    return;
                }
                // Without an explicit track, a fresh launch starts from row 0, under the same
                // canStart condition.
                if (Radio114390.this.autoPlayPending) {
                    if (canStart) {
                        Radio114390.this.playTrack(0);
                    }
                    Radio114390.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            Radio114390.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; the cache service reference is what CacheSyncTask and
     * several context menu actions use directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio114390.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio114390.this.cacheBound = true;
            // Passes the shared cache file name and then this activity's own cache file name to
            // the service as soon as it connects.
            Radio114390.this.cacheService.switchCurrentFile("audio_cache.dat");
            Radio114390.this.cacheService.preloadCache("Radio114390_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio114390.this.cacheBound = false;
            Radio114390.this.cacheObserver = null;
        }
    };
    // Toggles the elapsed-time label on and off while the timer runs
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // When blinkOn is true the label becomes visible, otherwise invisible, and then the
            // flag flips, so successive ticks alternate; code that stops the timer sets the label
            // back to VISIBLE itself.
            if (Radio114390.this.timeView != null) {
                Radio114390.this.timeView.setVisibility(Radio114390.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Radio114390.this.blinkOn = !Radio114390.this.blinkOn;
            }

        }
    });
    /**
     * Refreshes the elapsed time once a second while the service plays; it reschedules itself only
     * while isPlaying is true, so a pause or stop ends the loop and updateNowPlaying starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(Radio114390.this.audioService != null) {
                int position;
                // The callback is posted on the seek bar when one has been looked up, otherwise on
                // the time label; onStop removes it from both views.
                if(Radio114390.this.seekBar != null) {
                    position = Radio114390.this.audioService.getPosition();
                    // A position of -1 means the service has none, shown as "0:00"; the seek bar
                    // still receives the raw value.
                    if(position != -1) {
                        Radio114390.this.seekBar.setProgress(position);
                        Radio114390.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio114390.this.seekBar.setProgress(position);
                        Radio114390.this.setTimeText("0:00");
                    }

                    if(Radio114390.this.audioService.isPlaying()) {
                        Radio114390.this.seekBar.postDelayed(Radio114390.this.progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar only the label is updated, and the next run is posted on
                    // timeView.
                    position = Radio114390.this.audioService.getPosition();
                    if(position != -1) {
                        Radio114390.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio114390.this.setTimeText("0:00");
                    }

                    if(Radio114390.this.audioService.isPlaying()) {
                        Radio114390.this.timeView.postDelayed(Radio114390.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Builds the "listening to" text for sharing: the title, then any of artist, album and year in
     * parentheses separated by commas, then the uri for remote items; with no title the uri alone
     * is used.
     */
    private String describeTrack(AudioItem item) {
        String trackTitle = "";
        if(item != null) {
            String title = item.title;
            // Example: title "Song", no artist, album "Live", year "1999" gives "Song (Live,
            // 1999)"; with no artist, album or year the title stands alone without parentheses.
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                trackTitle = title;
                String trackDetail;
                // The parentheses are added only when at least one detail is present, and the
                // first present detail is written without a leading comma.
                if(hasArtist || hasAlbum || hasYear) {
                    trackDetail = title + " (";
                    if(hasArtist) {
                        trackDetail = trackDetail + artist;
                        if(hasAlbum) {
                            trackDetail = trackDetail + ", " + album;
                        }

                        if(hasYear) {
                            trackDetail = trackDetail + ", " + year;
                        }
                    } else {
                        if(hasAlbum) {
                            trackDetail = trackDetail + album;
                            if(hasYear) {
                                trackDetail = trackDetail + ", " + year;
                            }
                        } else if(hasYear) {
                            trackDetail = trackDetail + year;
                        }
                    }

                    trackDetail = trackDetail + ")";
                    trackTitle = trackDetail;
                }

                // A remote item appends its uri after a single space, for example "Song (Live) "
                // followed by the uri.
                if(item.isRemote()) {
                    trackDetail = "";
                    if(trackTitle.length() > 0) {
                        trackDetail = trackTitle + " ";
                    }

                    trackTitle = trackDetail + item.uri;
                }
            } else {
                // With a missing title the uri is used instead, and remote or not makes no
                // difference on this path.
                String path = item.uri;
                if(path != null && path.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        // A null item still yields the listening_to string, formatted with an empty track title.
        return this.getString(R.string.listening_to, new Object[]{trackTitle});
    }

    /**
     * Entry point for setting a row as ringtone, notification or alarm sound once settings may be
     * written; storage permission is checked here, and the request continues in the dialog, in
     * onRequestPermissionsResult, or immediately.
     */
    private void setRingtoneWithPermission(int permType, int item) {
        this.pendingRequestCode = permType;
        this.pendingRingtoneType = item;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when storage write
        // permission is missing.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The system reports that an explanation should be shown first, so a dialog asks
            // before the real request; declining clears the pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons: -1 is the positive button, which
                        // requests the permission with the stored request code, and -2 or anything
                        // else abandons the request.
                        switch(which) {
                            case -1:
                                ActivityCompat.requestPermissions(Radio114390.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio114390.this.pendingRequestCode);
                                return;
                            default:
                                Radio114390.this.pendingRequestCode = -1;
                                Radio114390.this.pendingRingtoneType = -1;
                                return;
                            case -2:
                                Radio114390.this.pendingRequestCode = -1;
                                Radio114390.this.pendingRingtoneType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio114390.this.pendingRequestCode = -1;
                        Radio114390.this.pendingRingtoneType = -1;
                    }
                });
            } else {
                // permType doubles as the request code, so onRequestPermissionsResult can map 1, 2
                // and 3 back to the right sound type.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permType);
            }
        } else {
            // Maps the request kind to the sound type understood by setTrackAsSound and
            // soundTypeName: 1 stays 1, 2 stays 2, and 3 becomes 4 for the alarm.
            switch(permType) {
                case 1:
                    this.setTrackAsSound(item, 1);
                    break;
                case 2:
                    this.setTrackAsSound(item, 2);
                    break;
                case 3:
                    this.setTrackAsSound(item, 4);
                    break;
                default:
                    break;
            }

            // The request was handled at once, so nothing is left pending.
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }

    }

    /**
     * Stores live-stream results for the info dialog and swaps the progress dialog for it; the
     * work is posted to the handler, so it runs on the main thread even when a callback arrives
     * elsewhere.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clearing these first means a later cancel of the progress dialog finds no task to
        // cancel.
        this.infoTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog rather than dismissing it, so the next
                    // showDialog(3) creates a fresh one and onPrepareDialog starts a new lookup.
                    Radio114390.this.removeDialog(3);
                    String title;
                    // The empty marker is compared by identity, so StreamInfo.empty() leads to the
                    // title-only branch.
                    if(info != null && info != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        title = "";
                        // The song title follows the item title after two line separators, for
                        // example "Station", a blank line, then "Tune".
                        if(info.getSongTitle().length() > 0) {
                            title = item.title + separator + separator + info.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        Radio114390.this.trackInfoTitle = title;
                        // The title variable is reused for the stream text: online or offline,
                        // then lines for current and unique listeners, peak, maximum and bitrate.
                        title = Radio114390.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        title = title + separator + Radio114390.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)});
                        title = title + separator + Radio114390.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)});
                        title = title + separator + Radio114390.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)});
                        title = title + separator + Radio114390.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                        Radio114390.this.trackInfoShoutcast = title;
                    } else {
                        Radio114390.this.trackInfoTitle = item.title;
                        Radio114390.this.trackInfoShoutcast = "";
                    }

                    // Live streams carry no artist, album or year, so these sections of the info
                    // dialog are hidden.
                    title = "";
                    Radio114390.this.trackInfoArtist = title;
                    Radio114390.this.trackInfoAlbum = title;
                    Radio114390.this.trackInfoYear = title;
                    Radio114390.this.trackInfoDescription = item.description;
                    Radio114390.this.trackInfoScrollY = 0;
                    Radio114390.this.showingTrackInfo = true;
                    Radio114390.this.showDialog(2);
                    // The analytics label records whether this stream's location differs from the
                    // last one that failed.
                    Analytics.trackEvent("Radio", "Show Track Info", Radio114390.this.isUnseenHtml(item.uri)?"Valid 7.html":"Invalid 7.html");
                }
            });
        }

    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist (which may
     * be the same object), then persists it as "PLAYLIST_MODE" so getPlaylistMode returns it from
     * then on.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        // The service's playlist is updated separately because it may be a different object from
        // the local one.
        Playlist sp = null;
        if(this.audioService != null) {
            sp = this.audioService.getPlaylist();
        }

        if(sp != null) {
            sp.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null) {
                // Stored by enum name, which getPlaylistMode reads back with valueOf; commit
                // writes synchronously before the toast appears.
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * Applies a repeat mode through the service and to the local playlist, then stores it as
     * "REPEAT_MODE", which the repeat indicator cycles through and PlaylistManagerReceiver applies
     * to each loaded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null) {
                // The enum name is what onClick and PlaylistManagerReceiver parse back with
                // valueOf, defaulting to "OFF".
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * Shows an OK and Cancel dialog whose two buttons share one listener, so callers tell them
     * apart by the button constant; dismissing by back or outside touch goes to cancelListener
     * instead.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows exactly one of play and pause: pause when playbackActive is true and the service is
     * playing this playlist, play otherwise; the buttons are looked up lazily in case onCreate
     * found none.
     */
    private void updatePlayPauseButtons(boolean playbackActive) {
        // Playback of another playlist counts as not playing here, so this screen offers play.
        boolean playing = playbackActive && this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playing) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playing) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * True when the location is non-null and differs from the last failed one; a null location
     * returns false, which sends a live stream straight to the empty-info path.
     */
    private boolean isUnseenHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Hands a freshly loaded playlist to the service while carrying over the service's current
     * track and playback state, so replacing the list does not lose the playing position.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if(current != null) {
                Playlist.ensureLoaded();
                // matches is checked against the old local playlist. While the service still
                // holds that object, the index carry-over is skipped.
                if(!current.matches(this.playlist)) {
                    // When the service plays a different playlist, nothing is handed over and the
                    // service keeps its own.
                    if(!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's stored index is trusted only if the item at that index is the
                    // one the service reports as current; otherwise the current item is searched
                    // for in the new list, first by item and then by uri.
                    int index = current.getCurrentIndex();
                    // Example: the service's index is 4 but its current item now sits at row 2 of
                    // the new list, so indexOf finds 2 and that becomes the new current index.
                    if(index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that was not found (-1) is not applied, and the new list keeps its
                    // own current index.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the playback state lets the new playlist report paused or playing like
                // the one it replaces.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // Reached both after reconciliation and when the service had no playlist at all.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }

    }

    /**
     * Explains and then requests the right to change system settings, which setting a ringtone
     * needs from API 23; the request resumes in onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int permType, int item) {
        this.pendingRequestCode = permType;
        this.pendingRingtoneType = item;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // -1 is the positive button; every other button clears the pending request.
                switch(which) {
                    case -1:
                        // Opens the system screen for this package's write-settings permission;
                        // the result returns to onActivityResult under request code 50.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                        Radio114390.this.startActivityForResult(intent, 50);
                        break;
                    case -2:
                    default:
                        Radio114390.this.pendingRequestCode = -1;
                        Radio114390.this.pendingRingtoneType = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio114390.this.pendingRequestCode = -1;
                Radio114390.this.pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Reuses one Toast, so a new message replaces one still on screen instead of queueing behind
     * it; a null or empty message is ignored.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            // Created with an empty text and length 0 (Toast.LENGTH_SHORT); setText supplies the
            // message each time.
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if(this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }

    }

    /**
     * Tints the control icons and labels; -1 means no colour was supplied, so the text colour of
     * the toolbar theme attribute is used if it resolves, otherwise the previous themeColor stays.
     */
    private void applyThemeColor(int themePrimary) {
        // onCreate calls this with -1 before any swatch is known, and onToolbarSwatchReady calls
        // it again with the supplied theme colour.
        if(themePrimary == -1) {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(themeAttr != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            this.themeColor = themePrimary;
        }

        // The accent of the toolbar theme replaces this copy when the attribute resolves;
        // otherwise it stays equal to themeColor.
        this.toolbarThemeColor = this.themeColor;
        int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(toolbarThemeAttr != 0) {
            this.toolbarThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), this.themeColor);
        }

        // Each view is looked up again here, so a missing view is skipped instead of failing.
        ImageView btn = (ImageView)this.findViewById(R.id.play);
        if(btn != null) {
            btn.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView)this.findViewById(R.id.pause);
        if(btn != null) {
            btn.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)this.findViewById(R.id.track_title);
        if(text != null) {
            text.setTextColor(this.themeColor);
        }

        text = (TextView)this.findViewById(R.id.time_current);
        if(text != null) {
            text.setTextColor(this.themeColor);
        }

        btn = (ImageView)this.findViewById(R.id.stop);
        if(btn != null) {
            btn.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Asks SetRingtoneService to install a playlist row as ringtone (1), notification (2) or alarm
     * (4) sound, after checking in turn for mounted storage, a playlist, a valid row, a non-live
     * track and, for a ringtone, telephony; each failure shows a long toast.
     */
    private void setTrackAsSound(int item, int soundType) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem track = null;
                if(this.playlist.isValidIndex(item)) {
                    track = this.playlist.getItem(item);
                }

                if(track != null) {
                    // A live stream has no file to install, so the toast names the sound type that
                    // could not be set.
                    if(track.type.isLiveStream()) {
                        String typeName = this.soundTypeName(soundType);
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{typeName}), 1).show();
                    } else {
                        // Only the ringtone needs telephony; notification and alarm sounds go
                        // ahead on devices without a phone.
                        if(!this.hasTelephony() && soundType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        } else {
                            // The service receives the item, the playlist folder and the sound
                            // type as extras; its result or error comes back as a local broadcast
                            // handled by SetRingtoneReceiver.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", track);
                            serviceIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", soundType);
                            this.startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            String msg = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.soundTypeName(soundType)});
            Toast.makeText(this, msg, 1).show();
        }

    }

    /**
     * Looks the time label up lazily so it works before and after onStop clears views; nothing
     * happens if the layout has no such view.
     */
    private void setTimeText(String text) {
        if(this.timeView == null) {
            this.timeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeView != null) {
            this.timeView.setText(text);
        }

    }

    /**
     * Starts a row: marks it current on the local playlist, sends the service a play intent
     * carrying the index, and binds if no connection exists yet; with no service nothing is sent.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // The track is taken from the adapter, so a row the adapter cannot supply is not played
        // even though the playlist index was already moved.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem track = null;
        if(adapter != null) {
            track = adapter.getItem(trackIndex);
        }

        // The playlist is handed over before the play intent, so the service resolves TRACK_INDEX
        // against this list.
        if(track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // updateNowPlaying sets the title only when titleView is null, so clearing it forces
            // the title to be refreshed from the service.
            this.titleView = null;
            // The play intent doubles as the bind intent; onServiceConnected then refreshes the
            // UI.
            if(!this.serviceBound) {
                this.bindRequestedFlag = true;
                this.bindService(intent, this.audioConnection, 1);
            } else {
                this.updateNowPlaying();
            }
        }

    }

    /**
     * Records the text in statusText as well, which is saved in instance state and compared
     * against no_track when playback stops.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    /**
     * Returns the display name of a sound type for toasts: 1 ringtone, 2 notification sound, 4
     * alarm sound.
     */
    private String soundTypeName(int type) {
        int id = 0;
        switch(type) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            // 3 and any unknown value throw IllegalArgumentException; setRingtoneWithPermission
            // and onRequestPermissionsResult turn request kind 3 into 4 before reaching here.
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            case 4:
                id = R.string.alarm_sound;
        }

        return this.getString(id);
    }

    /**
     * Yields "radio_event" by lower-casing "Radio" and appending the suffix.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio114390_activity_title);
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
     * The parent activity class names come from the string array resource activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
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
     * Before API 23 there is no runtime settings permission, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
    }

    /**
     * Treats a missing TelephonyManager as having telephony; otherwise a phone type of 0
     * (PHONE_TYPE_NONE) means the device cannot use a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        // Example: a tablet without a radio reports 0 and gets false, so the ringtone entry is
        // left out of the context menu.
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays: a
     * skeleton playlist is stored as the manager's current one, and an EXPAND intent names the
     * arrays, the JSON file and that the result should be saved.
     */
    private void requestPlaylistLoad() {
        Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114390.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio114390_PlaylistManager.class);
        // The skeleton carries the path, source, modes and owner class; PlaylistManagerReceiver
        // later overwrites its repeat and shuffle modes from preferences.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio114390/radio_playlist_36";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        // Repeat is set to OFF here, but the stored "REPEAT_MODE" replaces it once the expanded
        // playlist arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // The playlist is passed through a static on the manager rather than in the intent; the
        // intent carries only resource ids and options.
        Radio114390_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114390_track_files);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114390_track_titles);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114390_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114390_track_types);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114390_playlist.json");
        // Saving after expansion is why PLAYLIST_EXPANDED, unlike PLAYLIST_LOADED, does not call
        // savePlaylist.
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Pushes the current playlist into the RecyclerView, restores the saved scroll position, then
     * runs any pending autoplay once the service is connected.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            // The adapter is created once; later calls only swap its playlist, keeping the
            // listeners and row layout.
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio114390));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // The scroll position comes from the value saveListState stored in onPause or before a
            // refresh.
            this.restoreListPosition();
            if(this.playlist != null && this.audioService != null) {
                Playlist servicePlaylist;
                boolean samePlaylist;
                if(this.autoPlayTrack >= 0) {
                    servicePlaylist = this.audioService.getPlaylist();
                    samePlaylist = this.playlist.isSamePlaylist(servicePlaylist);
                    // Autoplay happens only while the service is stopped, or paused on another
                    // playlist; otherwise the request is dropped. autoPlayTrack is consumed either
                    // way.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else if(this.autoPlayPending) {
                    servicePlaylist = this.audioService.getPlaylist();
                    samePlaylist = this.playlist.isSamePlaylist(servicePlaylist);
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                // Cleared whenever both playlist and service exist, even after the autoPlayTrack
                // path, so a fresh launch autoplays at most once.
                this.autoPlayPending = false;
            }
        }

    }

    /**
     * A named preferences file shared by the shuffle and repeat settings; the list position uses
     * the separate per-activity file from getPreferences.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", 0);
    }

    /**
     * Returns the stored shuffle mode or, when none is stored, the local playlist's, then the
     * service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The order chosen from the menu (setPlaylistMode) comes first.
        String storedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
        // constant.
        Playlist.ShuffleMode mode = (storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null);
        // With no stored choice, a playlist that exists locally wins over the service even when
        // their modes differ.
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Scrolls the list to the row index stored under "listIndex", or to row 0 when none has been
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state name and current
     * index, in the activity-private preferences.
     */
    private void saveListState() {
        if(this.layoutManager != null) {
            int firstVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example one taller than the screen, so
            // the top row is stored instead.
            if(firstVisibleItemPosition == -1) {
                firstVisibleItemPosition = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if(ed != null) {
                    ed.putInt("listIndex", firstVisibleItemPosition);
                    // Playback state and current track are stored only when a playlist exists;
                    // commit writes synchronously.
                    if(this.playlist != null) {
                        ed.putString("playerState", this.playlist.playbackState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }

    }

    /**
     * True when the service is connected and reports its playlist as the same as this activity's;
     * most UI updates and the receiver depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Starts the refresh progress immediately if the menu item exists, otherwise records the
     * request so onCreateOptionsMenu can start it.
     */
    private void showRefreshAction() {
        boolean waiting = true;
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            waiting = false;
        }

        this.startProgressWhenReady = waiting;
    }

    private void hideRefreshAction() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Refreshes the title, time label and buttons from the service, but only when the service is
     * playing this activity's playlist.
     */
    private void updateNowPlaying() {
        if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if(this.audioService.hasCurrentTrack()) {
                // The title is refreshed from the service only after a caller cleared titleView,
                // which playTrack and onStop do; otherwise broadcasts keep it current.
                if(this.titleView == null) {
                    this.setTitleText(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                this.setTimeText(position != -1?TimeFormatter.format(position):"0:00");
                // Removing before posting keeps a single pending progressUpdater, so repeated
                // calls do not speed up the one-second loop.
                if(this.audioService.isPlaying() && this.timeView != null) {
                    this.timeView.removeCallbacks(this.progressUpdater);
                    this.timeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Asks the playlist manager to write the activity's playlist to its JSON file; the playlist
     * travels through the manager's static current playlist rather than the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114390.PlaylistManager.action.SAVE", (Uri)null, this, Radio114390_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114390_playlist.json");
        // Set before startService so the service finds this playlist when it handles SAVE.
        Radio114390_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * A tap on a row plays it; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if(position >= 0) {
            this.playTrack(position);
            Radio114390.getAnalyticsEvent();
            this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio114390");
        }

    }

    /**
     * Builds a row's context menu: the group id selects the action and the item id carries the row
     * index, which onContextItemSelected reads back from both.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int v) {
        if(this.playlist != null && this.playlist.isValidIndex(v)) {
            AudioItem item = this.playlist.getItem(v);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info, offered only when the row resolves to an item.
                menu.add(6, v, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone needs both the permission flag and telephony; notification, alarm and
            // share depend on their flags alone.
            if(this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, v, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, v, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, v, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, v, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Request code 50 returns from the system write-settings screen; a granted permission resumes
     * the stored sound request and a refusal drops it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                // Both pending values must still be set, since a cancelled dialog has already
                // reset them to -1.
                if(this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                // Without the permission the pending request is discarded, so no later callback
                // acts on it.
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and indicators: play, pause and stop go to the service as
     * intents, previous and next go to the service when it plays this playlist and otherwise only
     * move the local selection, and the indicators toggle shuffle or cycle repeat.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            int trackIndex;
            Intent i;
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    i = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    // Play resumes from the playlist's current index, or 0 when there is no
                    // playlist.
                    trackIndex = this.playlist != null?this.playlist.getCurrentIndex():0;
                    i.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                    this.startService(i);
                    Radio114390.getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio114390");
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    i = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(i);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    i = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(i);
                }
            } else if(id == R.id.prev) {
                // When the service is not playing this playlist, previous and next move the
                // highlighted row locally and redraw without starting playback.
                if(this.isPlayingCurrentPlaylist()) {
                    i = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(i);
                } else if(this.playlist != null) {
                    // Without a playlist the button shows the no-playlist toast instead.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingCurrentPlaylist()) {
                    i = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(i);
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else {
                String msg;
                if(id == R.id.indicator_shuffle) {
                    // Toggle between the two shuffle modes based on getPlaylistMode, announcing
                    // the new state in a toast.
                    if(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        msg = this.getString(R.string.audio_shuffle_is_on);
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, msg);
                    } else {
                        msg = this.getString(R.string.audio_shuffle_is_off);
                        this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
                    }
                } else if(id == R.id.indicator_repeat) {
                    // Cycles the stored mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF; an
                    // unset preference counts as OFF, so the first tap repeats the current song.
                    Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(this.getPrefs().getString("REPEAT_MODE", "OFF"));
                    switch(mode) {
                        case OFF:
                            msg = this.getString(R.string.repeating_current_song);
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                            break;
                        case ONE_TRACK:
                            msg = this.getString(R.string.repeating_all_songs);
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                            break;
                        case ALL_TRACKS:
                            msg = this.getString(R.string.repeat_is_off);
                            this.setRepeatMode(Playlist.RepeatMode.OFF, msg);
                    }
                }
            }
        }

    }

    /**
     * Carries out a context menu action; the item id is the row index, -1 falls through to the
     * superclass, and groups without a handler here also go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int v = item.getItemId();
        // Groups 12, 16, 17 and 19 may only build an intent here; the intent is started after the
        // switch.
        if(v != -1) {
            Intent intent = null;
            AudioItem track;
            switch(item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm first need the write-settings right; with
                    // it the storage permission chain runs, without it the explanation dialog
                    // opens first.
                    if(this.ringtoneAllowed) {
                        if(this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, v);
                        } else {
                            this.requestWriteSettingsPermission(1, v);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationAllowed) {
                        if(this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, v);
                        } else {
                            this.requestWriteSettingsPermission(2, v);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmAllowed) {
                        if(this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, v);
                        } else {
                            this.requestWriteSettingsPermission(3, v);
                        }
                    }
                    break;
                case 4:
                    if(this.shareAllowed) {
                        Intent shareIntent = null;
                        AudioItem selected;
                        String shareText;
                        // Share builds a plain-text SEND intent from describeTrack, falling back
                        // to the app name when the description is empty.
                        if(this.playlist != null) {
                            selected = this.playlist.getItem(v);
                            if(selected != null) {
                                shareText = this.describeTrack(selected);
                                // describeTrack wraps its text in listening_to, so this fallback
                                // covers an empty formatted result.
                                if(shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.sourceId)});
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(item);
                // Track info: remembers the row and opens the progress dialog, whose
                // onPrepareDialog starts the lookup.
                case 6:
                    if(this.playlist != null) {
                        track = this.playlist.getItem(v);
                        if(track != null) {
                            this.pendingItem = track;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Downloads a row and plays it when the download finishes: the cache service
                // receives a PendingIntent that will start AudioService with the row index,
                // playlist id and a way to reload the playlist.
                case 11:
                    if(this.playlist != null) {
                        track = this.playlist.getItem(v);
                        if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(); PendingIntents that differ only in extras would
                            // otherwise be treated as the same one.
                            int requestCode = RequestCodes.next();
                            PendingIntent autoplayPendingIntent = null;
                            Playlist currentPlaylist = this.playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", (Uri)null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", v);
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114390_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
                            }

                            // The load intent lets the play request reload the saved playlist
                            // JSON, so playback can start even if the activity's playlist is gone.
                            Intent loadIntent = Radio114390_PlaylistManager.createLoadIntent(this, "Radio114390_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            // Flags 0 means an existing matching PendingIntent is reused as it is
                            // rather than updated.
                            autoplayPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(autoplayPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY set.
                                if(this.cacheService != null) {
                                    this.cacheService.download(track.uri, false, true, autoplayPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                    this.startService(downloadIntent);
                                }

                                Radio114390.getAnalyticsEvent();
                                this.getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio114390");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        track = this.playlist.getItem(v);
                        // Plain download without autoplay, limited to downloadable rows that are
                        // not live streams.
                        if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.downloadFile(track.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs a bound cache service; without one the action
                    // does nothing.
                    if(this.playlist != null && this.cacheService != null) {
                        track = this.playlist.getItem(v);
                        if(track != null) {
                            this.cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both just play the row.
                    this.playTrack(v);
                    Radio114390.getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio114390");
                    break;
                case 16:
                    // Pause and stop are only sent when the row is the service's current track on
                    // this playlist; otherwise no intent is built.
                    if(this.audioService != null && this.playlist != null) {
                        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        // Pause and stop act only when this is the service's playlist and the row
                        // is its current track.
                        if(samePlaylist && this.playlist.isCurrentIndex(v)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                        }
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null) {
                        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if(samePlaylist && this.playlist.isCurrentIndex(v)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                        }
                    }
                    break;
                case 18:
                    // Resets a row's stored progress to 0: the current track is first stopped
                    // directly on the service, and any other row just has its progress reset when
                    // the cache service is bound.
                    if(this.audioService != null && this.playlist != null) {
                        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        boolean refreshList = false;
                        if(samePlaylist && this.playlist.isCurrentIndex(v)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            // Stops through the service object itself rather than with an intent,
                            // so the reset that follows applies to a stopped player.
                            this.audioService.stopPlayback();
                            if(this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(v), 0);
                            }
                            refreshList = true;
                        } else if(this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(v), 0);
                            refreshList = true;
                        }

                        if(refreshList) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        track = this.playlist.getItem(v);
                        if(track != null) {
                            if(this.cacheService != null) {
                                this.cacheService.deleteCachedFile(track.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", track.uri);
                            }
                        }
                    }
            }

            // Sends the intent built by the pause, stop, download or delete cases, which covers
            // the paths where the cache service was not bound.
            if(intent != null) {
                this.startService(intent);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the controls and list, restores the saved dialog and status state, reads any
     * autoplay request, and starts the playlist either from the manager or directly from
     * resources; services and receivers are attached later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio114390_activity_title);
        // The controls layout is inflated into the music_controls stub; if inflation yields no
        // view the stub is hidden.
        ViewStub vs = (ViewStub)this.findViewById(R.id.music_controls);
        if(vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
            vs.setInflatedId(-1);
            View v = vs.inflate();
            if(v == null) {
                vs.setVisibility(8);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once; a value already set is kept.
        if(this.sourceId == -1) {
            this.sourceId = AppUtils.getAppNameResId(this);
        }

        boolean autoLoadPlaylist = false;
        // The restored values mirror the keys written by onSaveInstanceState; a restored pending
        // item means a lookup was running when the activity was destroyed.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Forces a zero cache age below, so the playlist is reloaded without waiting for a
            // stale-age decision.
            if(this.pendingItem != null) {
                autoLoadPlaylist = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent i = this.getIntent();
        // The launch intent is read only on a fresh start, so rotation does not repeat an
        // autoplay.
        if(i != null && savedInstanceState == null) {
            this.autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }

        // Example: launched from a notification, fromNotification is true and nothing autoplays; a
        // plain fresh launch sets this flag.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is not already loading, a new load starts here; otherwise the result of
        // the running load will arrive as a broadcast.
        if(!Radio114390_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio114390_track_types, R.array.Radio114390_track_files);
            if(this.playlistExpandable) {
                this.needRefresh = true;
                // 86400000 ms is one day; while the info dialog is showing or a lookup was pending
                // the age is 0.
                long maxAge = !this.showingTrackInfo && !autoLoadPlaylist?86400000L:0L;
                Intent loadIntent = new Intent("com.mivorio.dev516441.app488490.Radio114390.PlaylistManager.action.LOAD", (Uri)null, this, Radio114390_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114390_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(loadIntent);
            } else {
                // A playlist that cannot be expanded is built synchronously from the resource
                // arrays and shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio114390/radio_playlist_36";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio114390_track_files, R.array.Radio114390_track_titles, R.array.Radio114390_track_descriptions, R.array.Radio114390_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // During a running load the flags are recomputed only on a fresh start; after
            // recreation the restored values stand.
            if(savedInstanceState == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio114390_track_types, R.array.Radio114390_track_files);
            }

            // A running expansion shows the refresh progress again, or defers it until the menu
            // exists.
            if(Radio114390_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys control media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the colour from the toolbar theme until a swatch
        // arrives.
        this.applyThemeColor(-1);
    }

    /**
     * Creates the two managed dialogs: 2 shows track info from the trackInfo fields, 3 is the
     * progress dialog whose preparation starts the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Object dialog;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its sections and scroll view.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Radio114390.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio114390.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Indeterminate, since the lookup reports no progress.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(this.getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes the dialog, so the next
                        // showDialog(3) creates a new one; with no task running the cancel does
                        // nothing more.
                        if(Radio114390.this.infoTask != null) {
                            Radio114390.this.infoTask.cancel(true);
                            Radio114390.this.infoTask = null;
                            Radio114390.this.pendingItem = null;
                            Radio114390.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return (Dialog)dialog;
    }

    /**
     * Inflates the options menu, shows share as an always-visible action (2 is
     * SHOW_AS_ACTION_ALWAYS) or removes it, and keeps the refresh item only when needRefresh is
     * set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The icon is set here so share appears as a toolbar icon rather than overflow text.
        if(this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A refresh requested before the menu existed starts its progress now.
        if(this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and the blink timer and drops the service reference; unbinding
     * has already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        if(this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; retVal stays false for items not handled here and for the shuffle
     * items, so those also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode mode;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                retVal = true;
                Toast.makeText(this, R.string.no_current_track, 1).show();
                break;
            // The list position is saved first so the rebuilt list can scroll back to it.
            case R.id.refresh:
                retVal = true;
                this.saveListState();
                this.requestPlaylistLoad();
                Radio114390.getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio114390");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            case R.id.share:
                retVal = true;
                String shareText;
                // Share prefers the service's now-playing text, dropping it when it is empty or
                // just the no_track text, and adds the uri of a remote current item.
                if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                    shareText = this.audioService.getNowPlayingText();
                    // Example: now-playing text "Tune" becomes the listening_to text with "Tune",
                    // then the remote uri follows after a space.
                    if(shareText != null && shareText.length() > 0 && !shareText.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{shareText});
                    } else {
                        shareText = "";
                    }

                    AudioItem current = this.audioService.getCurrentItem();
                    // A remote item with no usable now-playing text shares its uri alone.
                    if(current != null && current.isRemote()) {
                        String prefix = "";
                        if(shareText.length() > 0) {
                            prefix = shareText + " ";
                        }

                        shareText = prefix + current.uri;
                    }
                } else {
                    // Without a current service track, the playlist's current row is described
                    // instead; no current row gives an empty text.
                    if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        shareText = this.describeTrack(this.playlist.getCurrentItem());
                    }
                    else{
                        shareText = "";
                    }
                }

                // An empty result falls back to the listening_to text with the app's name.
                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.sourceId)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistMode(shuffleMode, null);
                break;
            case R.id.stop:
                retVal = true;
                if(this.audioService != null) {
                    Intent i = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(i);
                }
                break;
            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(mode, null);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(mode, null);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(mode, null);
                    retVal = true;
                }
        }

        return retVal || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingConfig = false;
    }

    /**
     * Fills the managed dialogs each time they are shown: for 2 it copies the trackInfo fields
     * into the view, for 3 it starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Skipped when the flag is already cleared or the dialog's view has not been inflated.
        if(id == 2) {
            // Each of the five sections below (artist, album, year, stream, description) shows its
            // heading, divider line and text when its value is non-empty and hides all three
            // (GONE) otherwise.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView music = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(music != null) {
                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank line.
                    music.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                View musicHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View musicLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView musicText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // visibility 0 is VISIBLE and 8 is GONE, so hidden sections take no space.
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(musicHeading != null) {
                        musicHeading.setVisibility(0);
                    }

                    if(musicLine != null) {
                        musicLine.setVisibility(0);
                    }

                    if(musicText != null) {
                        musicText.setText(this.trackInfoArtist);
                        musicText.setVisibility(0);
                    }
                } else {
                    if(musicHeading != null) {
                        musicHeading.setVisibility(8);
                    }

                    if(musicLine != null) {
                        musicLine.setVisibility(8);
                    }

                    if(musicText != null) {
                        musicText.setVisibility(8);
                    }
                }

                musicHeading = this.trackInfoView.findViewById(R.id.album_heading);
                musicLine = this.trackInfoView.findViewById(R.id.album_line);
                musicText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(musicHeading != null) {
                        musicHeading.setVisibility(0);
                    }

                    if(musicLine != null) {
                        musicLine.setVisibility(0);
                    }

                    if(musicText != null) {
                        musicText.setText(this.trackInfoAlbum);
                        musicText.setVisibility(0);
                    }
                } else {
                    if(musicHeading != null) {
                        musicHeading.setVisibility(8);
                    }

                    if(musicLine != null) {
                        musicLine.setVisibility(8);
                    }

                    if(musicText != null) {
                        musicText.setVisibility(8);
                    }
                }

                musicHeading = this.trackInfoView.findViewById(R.id.year_heading);
                musicLine = this.trackInfoView.findViewById(R.id.year_line);
                musicText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(musicHeading != null) {
                        musicHeading.setVisibility(0);
                    }

                    if(musicLine != null) {
                        musicLine.setVisibility(0);
                    }

                    if(musicText != null) {
                        musicText.setText(this.trackInfoYear);
                        musicText.setVisibility(0);
                    }
                } else {
                    if(musicHeading != null) {
                        musicHeading.setVisibility(8);
                    }

                    if(musicLine != null) {
                        musicLine.setVisibility(8);
                    }

                    if(musicText != null) {
                        musicText.setVisibility(8);
                    }
                }

                // The stream section holds the online status and listener lines built in
                // showTrackInfo.
                musicHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                musicLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                musicText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(musicHeading != null) {
                        musicHeading.setVisibility(0);
                    }

                    if(musicLine != null) {
                        musicLine.setVisibility(0);
                    }

                    if(musicText != null) {
                        musicText.setText(this.trackInfoShoutcast);
                        musicText.setVisibility(0);
                    }
                } else {
                    if(musicHeading != null) {
                        musicHeading.setVisibility(8);
                    }

                    if(musicLine != null) {
                        musicLine.setVisibility(8);
                    }

                    if(musicText != null) {
                        musicText.setVisibility(8);
                    }
                }

                musicHeading = this.trackInfoView.findViewById(R.id.description_heading);
                musicLine = this.trackInfoView.findViewById(R.id.description_line);
                musicText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                // Only the description restores a scroll offset, because it is the section likely
                // to be long.
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(musicHeading != null) {
                        musicHeading.setVisibility(0);
                    }

                    if(musicLine != null) {
                        musicLine.setVisibility(0);
                    }

                    if(musicText != null) {
                        musicText.setText(this.trackInfoDescription);
                        musicText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the scroll happens after layout, when the ScrollView knows
                            // its content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio114390.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(musicHeading != null) {
                        musicHeading.setVisibility(8);
                    }

                    if(musicLine != null) {
                        musicLine.setVisibility(8);
                    }

                    if(musicText != null) {
                        musicText.setVisibility(8);
                    }
                }
            }
        } else if(id == 3) {
            // Dialog 3 starts the lookup. Live streams use StreamInfoTask unless their location
            // failed last time; local assets use AssetInfoTask; anything else uses UrlInfoTask.
            // Every path ends in showTrackInfo or MediaMetadataCallback, and both replace dialog 3
            // with dialog 2.
            final AudioItem item = this.pendingItem;
            // With no pending item there is nothing to look up, so the progress dialog is removed
            // on the next message loop pass.
            if(item != null) {
                // A live stream whose location failed last time shows the empty-info dialog at
                // once instead of querying again.
                if(item.type.isLiveStream()) {
                    if(this.isUnseenHtml(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoCallback streamListener = new TrackInfoCallback(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        // showTrackInfo treats the empty marker as no stream data and shows the
                        // title alone.
                        this.showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    MediaMetadataCallback listener = new MediaMetadataCallback(this, item);
                    // Assets are opened from the APK, under the playlist folder when one is set.
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.infoTask = assetTask;

                        try {
                            String location = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String filename = location;
                            // Example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; an empty
                            // or null folder leaves the uri as it is.
                            if(folder != null && !"".equals(folder)) {
                                filename = folder + "/" + location;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filename)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task is discarded and the
                            // title-only dialog is posted instead.
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio114390.this.showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Anything that is neither a live stream nor an asset is read through its
                        // uri.
                        UrlInfoTask urlTask = new UrlInfoTask(listener);
                        this.infoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // The dialog is removed through the handler, so it is not removed while it is
                // still being prepared.
                if(this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Radio114390.this.removeDialog(3);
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
     * Request codes 1 to 3 are the request kinds passed by setRingtoneWithPermission; a grant (0
     * is PERMISSION_GRANTED) sets the stored row as the matching sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // An empty grantResults array, as happens when the request is interrupted, counts
                // as a refusal.
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared for every request code, granted or not.
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Refreshes the ads when the activity restarts with an expandable playlist.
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
     * Sets the flag before returning the superclass value; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the values onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is captured only while the info dialog is up; otherwise the key
        // is not written and onCreate restores 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        // These are written even when null; onCreate then restores null, which hides the matching
        // sections.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to both services and registers the three local receivers when needed, then refreshes
     * the now-playing UI; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Reloads the player type preference on each start.
        this.streamType = PodcastPreferences.getPlayerType(this);
        // Both flags must be false, so a bind still in progress is not requested twice.
        if(!this.serviceBound && !this.bindRequestedFlag) {
            this.bindRequestedFlag = true;
            Intent intent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, 1);
        }

        // The value bindService returns is stored immediately, before onServiceConnected sets it
        // again, so a failed bind leaves it false and the next onStart tries again.
        if(!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", (Uri)null, this, AudioCacheService.class), this.cacheConnection, 1);
        }

        // Each receiver is registered once per start, since onStop unregisters it and sets it back
        // to null.
        if(this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114390.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev516441.app488490.Radio114390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev516441.app488490.Radio114390.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev516441.app488490.Radio114390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev516441.app488490.Radio114390.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // Runs with whatever connection exists; a service connected later refreshes the UI again
        // from onServiceConnected.
        this.updateNowPlaying();
    }

    /**
     * Saves the playlist if needed, cancels background work, unbinds both services, unregisters
     * receivers and stops the progress loop, so nothing touches the views while the activity is
     * stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        // A save already in progress is not repeated; a non-expandable playlist is never saved
        // here.
        if(this.playlistExpandable && !Radio114390_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // The bind request flag is reset with the bound flag, so the next onStart binds again.
        if(this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequestedFlag = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The progress loop may be posted on either view, so both are cleared.
        if(this.timeView != null) {
            this.timeView.removeCallbacks(this.progressUpdater);
        }
        if(this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }

        // Cleared views are looked up again on next use, and a null titleView lets
        // updateNowPlaying refresh the title.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * Colours the controls bar with a swatch taken from the toolbar image, then re-tints the
     * controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themePrimary) {
        // -1 means no swatch, so the bar keeps its current background.
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(themePrimary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the shared audio_main layout; the radio controls are inflated into its stub in
     * onCreate.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    // Reconciles the cache service's item states with the playlist and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read while the task runs in the background.
         */
        Radio114390 activity;

        CacheSyncTask(Radio114390 activity) {
            this.activity = activity;
        }

        /**
         * Walks the playlist in the background, correcting the cache service's view of each row,
         * and returns true when any row changed so onPostExecute redraws the list.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if(this.activity.playlist != null && this.activity.cacheService != null) {
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isQueueEnabled = CacheSettings.isAutoDownloadEnabled();
                AudioItem current;
                if(this.activity.audioService != null) {
                    // With the service bound, player state feeds in as well. The service's current
                    // item counts only when this is the service's playlist; otherwise items are
                    // compared against AudioItem.empty().
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    if(isCurrentPlaylist) {
                        current = this.activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    // Cancellation is checked before each row, so onStop stops the walk between
                    // rows.
                    int count = this.activity.playlist.size();
                    for(int index = 0; index < count; ++index) {
                        if(this.isCancelled()) {
                            break;
                        }

                        AudioItem item = this.activity.playlist.getItem(index);
                        if(item != null) {
                            String location = item.uri;
                            boolean isCurrentItem = item.isSameAs(current);
                            CacheItem.CacheState status;
                            // Rows the cache service does not know are skipped, except that the
                            // current row still gets its playing state below.
                            if(this.activity.cacheService.isItemKnown(location)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(location);
                                // A row flagged as cached whose file is missing, or any cached row
                                // when the cache is disabled, loses its cached flag.
                                if(cacheItem.cached) {
                                    boolean fileExists = false;
                                    if(isCacheEnabled && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = this.activity.cacheService.getItemPath(cacheItem.fileName);
                                        if((new File(path)).exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if(!fileExists) {
                                        this.activity.cacheService.setItemFlag(location, false);
                                        result = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED row gets the cached flag if its file exists and
                                    // is reset to NONE if not; either way the row counts as
                                    // changed.
                                    boolean fileExists = false;
                                    if(isCacheEnabled && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = this.activity.cacheService.getItemPath(cacheItem.fileName);
                                        if((new File(path)).exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    // Example: a downloaded file deleted outside the app fails the
                                    // exists check, so the row returns to NONE and the list
                                    // redraws.
                                    if(fileExists) {
                                        this.activity.cacheService.setItemFlag(location, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                // The state read from the cache item decides whether a queued
                                // download resumes or a stale playing marker is stopped.
                                status = cacheItem.state;
                                // With auto-download enabled, queued rows that can be downloaded
                                // and are not live streams start downloading.
                                if(isQueueEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track on this playlist is corrected to
                                    // STOPPED.
                                    this.activity.cacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current row takes the player's state: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and unchanged while stopped.
                            if(isCurrentPlaylist && isCurrentItem) {
                                boolean isPlaying = this.activity.audioService.isPlaying();
                                if(isPlaying) {
                                    boolean isStreaming = this.activity.audioService.isStreaming();
                                    if(isStreaming) {
                                        status = CacheItem.CacheState.STREAMING;
                                        this.activity.cacheService.setItemStatus(location, status);
                                        result = true;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                        this.activity.cacheService.setItemStatus(location, status);
                                        result = true;
                                    }
                                } else if(this.activity.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                    this.activity.cacheService.setItemStatus(location, status);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; queued downloads and
                    // playing states are left as they are.
                    int count = this.activity.playlist.size();
                    for(int index = 0; index < count; ++index) {
                        if(this.isCancelled()) {
                            break;
                        }

                        AudioItem item = this.activity.playlist.getItem(index);
                        if(item != null) {
                            String location = item.uri;
                            if(this.activity.cacheService.isItemKnown(location)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(location);
                                if(cacheItem.cached) {
                                    boolean fileExists = false;
                                    if(isCacheEnabled && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = this.activity.cacheService.getItemPath(cacheItem.fileName);
                                        if((new File(path)).exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if(!fileExists) {
                                        this.activity.cacheService.setItemFlag(location, false);
                                        result = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if(isCacheEnabled && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = this.activity.cacheService.getItemPath(cacheItem.fileName);
                                        if((new File(path)).exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if(fileExists) {
                                        this.activity.cacheService.setItemFlag(location, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean bResult = (Boolean)result;
            // The result is unboxed from the Boolean returned by doInBackground.
            if(!this.isCancelled() && bResult && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's playlist, a failed load triggers an expansion, and an expansion error ends the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev516441.app488490.Radio114390.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced below, so it compares the service's
                // playlist with the old one; true when the service is bound and has no playlist or
                // the same playlist.
                boolean sameAsCurrent = Radio114390.this.audioService != null && (Radio114390.this.audioService.getPlaylist() == null || Radio114390.this.audioService.getPlaylist().isSamePlaylist(Radio114390.this.playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(Radio114390.this.getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffle = Radio114390.this.getPlaylistMode();
                // The loaded playlist is read from the manager's static current playlist, not from
                // the intent.
                Playlist loadedPlaylist = Radio114390_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Radio114390.this.playlist = loadedPlaylist;
                    // Every load takes the repeat mode chosen from the menu (OFF until one is) and
                    // the shuffle mode from getPlaylistMode.
                    Radio114390.this.playlist.repeatMode = repeat;
                    Radio114390.this.playlist.shuffleMode = shuffle;
                    Radio114390.this.attachPlaylist(Radio114390.this.playlist);
                    Radio114390.this.refreshPlaylistView();
                    // A loaded playlist is saved back to the JSON file once modes and index have
                    // been applied.
                    Radio114390.this.savePlaylist();
                    // A service that had this playlist, or none, takes the new object directly,
                    // even when attachPlaylist returned early.
                    if(sameAsCurrent) {
                        Radio114390.this.audioService.setPlaylist(Radio114390.this.playlist);
                        Radio114390.this.audioService.playerType = 3;
                    }

                    Radio114390.this.updateNowPlaying();
                    if(Radio114390.this.audioService != null && Radio114390.this.isPlayingCurrentPlaylist()
                            && Radio114390.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(Radio114390.this.blinkTimer != null) {
                            Radio114390.this.blinkTimer.start();
                        }
                    }
                }
            } else if("com.mivorio.dev516441.app488490.Radio114390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is rebuilt from resources
                // through the manager.
                Radio114390.this.requestPlaylistLoad();
            } else if("com.mivorio.dev516441.app488490.Radio114390.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the same steps as a load, but without saving, because
                // requestPlaylistLoad asked the manager to save after expanding.
                boolean sameAsCurrent = Radio114390.this.audioService != null && (Radio114390.this.audioService.getPlaylist() == null || Radio114390.this.audioService.getPlaylist().isSamePlaylist(Radio114390.this.playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(Radio114390.this.getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffle = Radio114390.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio114390_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    Radio114390.this.playlist = expandedPlaylist;
                    Radio114390.this.playlist.repeatMode = repeat;
                    Radio114390.this.playlist.shuffleMode = shuffle;
                    Radio114390.this.attachPlaylist(Radio114390.this.playlist);
                    Radio114390.this.refreshPlaylistView();
                    if(sameAsCurrent) {
                        Radio114390.this.audioService.setPlaylist(Radio114390.this.playlist);
                        Radio114390.this.audioService.playerType = 3;
                    }
                }

                // Runs even when no expanded playlist came back, so the refresh progress always
                // stops on this broadcast.
                Radio114390.this.hideRefreshAction();
            } else if("com.mivorio.dev516441.app488490.Radio114390.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if("com.mivorio.dev516441.app488490.Radio114390.PlaylistManager.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if(msg != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name; only ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(msg);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Radio114390.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates for the title, time label, seek bar and
     * buttons; broadcasts are ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getAction();
            // Broadcasts about another playlist change nothing, so this screen keeps showing its
            // own selection.
            if(Radio114390.this.isPlayingCurrentPlaylist()) {
                int seekPosition;
                if("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(msg)) {
                    String state = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                    seekPosition = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
                    // The state name is parsed with valueOf, which throws for a null or unknown
                    // name.
                    AudioService.PlaybackState pb = AudioService.PlaybackState.valueOf(state);
                    switch(pb) {
                        default:
                            break;
                        case Preparing:
                            if(Radio114390.this.audioService != null) {
                                Radio114390.this.setTitleText(Radio114390.this.audioService.getNowPlayingText());
                            }

                            Radio114390.this.updatePlayPauseButtons(true);
                            // Preparing and Playing stop the blink and leave the time label
                            // visible; Paused starts the blink.
                            if(Radio114390.this.blinkTimer != null && Radio114390.this.timeView != null) {
                                Radio114390.this.blinkTimer.stop();
                                Radio114390.this.timeView.setVisibility(0);
                            }

                            if(Radio114390.this.seekBar != null) {
                                Radio114390.this.seekBar.setProgress(0);
                            }

                            Radio114390.this.setTimeText("0:00");
                            break;
                        case Playing:
                            Radio114390.this.updateNowPlaying();
                            Radio114390.this.updatePlayPauseButtons(true);
                            if(Radio114390.this.blinkTimer != null && Radio114390.this.timeView != null) {
                                Radio114390.this.blinkTimer.stop();
                                Radio114390.this.timeView.setVisibility(0);
                            }
                            break;
                        case Paused:
                            // Paused shows the play button, so the same button resumes playback.
                            Radio114390.this.updatePlayPauseButtons(false);
                            if(Radio114390.this.blinkTimer != null) {
                                Radio114390.this.blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            // The seek bar is looked up lazily here and in the position handler,
                            // which then moves the progress loop onto it.
                            if(Radio114390.this.seekBar == null) {
                                Radio114390.this.seekBar = (SeekBar)Radio114390.this.findViewById(R.id.seekbar);
                            }

                            if(Radio114390.this.seekBar != null) {
                                Radio114390.this.seekBar.setProgress(0);
                            }

                            Radio114390.this.setTimeText("0:00");
                            Radio114390.this.updatePlayPauseButtons(false);
                            if(Radio114390.this.blinkTimer != null && Radio114390.this.timeView != null) {
                                Radio114390.this.blinkTimer.stop();
                                Radio114390.this.timeView.setVisibility(0);
                            }

                            // The title is cleared on stop unless it already shows the no_track
                            // text.
                            if(Radio114390.this.statusText != null && !Radio114390.this.statusText.equals(Radio114390.this.getString(R.string.no_track))) {
                                Radio114390.this.setTitleText("");
                            }
                    }

                    // The rows' cache states follow the player.
                    Radio114390.this.cacheTask = new CacheSyncTask(Radio114390.this);
                    Radio114390.this.cacheTask.execute();

                    // The adapter redraws immediately with the current states, and again when the
                    // sync task reports changes.
                    RecyclerView.Adapter adapter = Radio114390.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(msg)) {
                    // Position updates set the seek bar and time label directly; a missing
                    // SEEK_POSITION extra reads as 0.
                    if(Radio114390.this.seekBar == null) {
                        Radio114390.this.seekBar = (SeekBar)Radio114390.this.findViewById(R.id.seekbar);
                    }

                    if(Radio114390.this.seekBar != null) {
                        seekPosition = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                        Radio114390.this.seekBar.setProgress(seekPosition);
                        Radio114390.this.setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekPosition = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                        Radio114390.this.setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(msg)) {
                    String text = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                    // A blank now-playing text is replaced with no_track.
                    if(text == null || text.length() == 0) {
                        text = Radio114390.this.getString(R.string.no_track);
                    } else if(Radio114390.this.audioService != null && Radio114390.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio114390.this.statusText != null && !Radio114390.this.statusText.equals(Radio114390.this.getString(R.string.no_track))) {
                        // While stopped, a new text blanks the title unless it already shows
                        // no_track, matching the Stopped case.
                        text = "";
                    }

                    Radio114390.this.setTitleText(text);
                } else if(!"com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(msg) && "com.mivorio.dev516441.app488490.broadcast.ERROR".equals(msg)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Radio114390.this.setTitleText(errorMessage);
                    }
                }
            }

        }
    }

    /**
     * Receives the live-stream lookup result for one item: data goes to showTrackInfo, and the two
     * listed error codes record the location in lastBadHtml.
     */
    static final class TrackInfoCallback implements StreamInfoTask.Callback {
    	final Radio114390 radio;
    	final AudioItem item;

    	TrackInfoCallback(Radio114390 activity, AudioItem i) {
    		radio = activity;
    		item = i;
    	}

    	@Override
    	public final void onStreamInfo(StreamInfo streamInfo) {
    		// showTrackInfo posts its work to the activity's handler, so the dialog change happens
    		// on the main thread.
    		radio.showTrackInfo(item, streamInfo);
    	}

    	@Override
    	public final void onError(String url, int code) {
    		// Only these two codes keep the url
    		if(code == -3 || code == -1) {
    			radio.lastBadHtml = url;
    		}
    	}

    }

    /**
     * Receives file metadata for a non-live item: replaces the progress dialog with the info
     * dialog filled with the item's title and description plus any artist, album and year.
     */
    static final class MediaMetadataCallback implements MetadataCallback {
    	final Radio114390 radio;
    	final AudioItem item;

    	MediaMetadataCallback(Radio114390 activity, AudioItem i) {
    		radio = activity;
    		item = i;
    	}

    	@Override
    	public final void onMetadata(MediaMetadata metadata) {
    		radio.removeDialog(3); // progress dialog
    		radio.infoTask = null;
    		radio.trackInfoTitle = item.title;

    		// Null metadata leaves the three sections empty, so onPrepareDialog hides them.
    		if(metadata != null) {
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
    		radio.showDialog(2); // track info dialog
    		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    	}

    }

    /**
     * Shows the info dialog with just the title and description, clearing the lookup state first;
     * the analytics label marks an asset that could not be opened.
     */
    static final class FallbackTrackInfoTask implements Runnable {
    	final Radio114390 radio;
    	final AudioItem item;

    	FallbackTrackInfoTask(Radio114390 activity, AudioItem i) {
    		radio = activity;
    		item = i;
    	}

    	@Override
    	public final void run() {
    		radio.removeDialog(3); // progress dialog
    		radio.infoTask = null;
    		radio.pendingItem = null;
    		radio.trackInfoTitle = item.title;
    		radio.trackInfoArtist = "";
    		radio.trackInfoAlbum = "";
    		radio.trackInfoYear = "";
    		radio.trackInfoShoutcast = "";
    		radio.trackInfoDescription = item.description;
    		radio.trackInfoScrollY = 0;
    		radio.showingTrackInfo = true;
    		radio.showDialog(2); // track info dialog
    		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    	}

    }

    /**
     * Removes the progress dialog and shows a long toast saying the track info could not be
     * fetched.
     */
    static final class TrackInfoErrorToast implements Runnable {
    	final Radio114390 radio;

    	TrackInfoErrorToast(Radio114390 parent) {
    		radio = parent;
    	}

    	@Override
    	public final void run() {
    		radio.removeDialog(3); // progress dialog
    		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}

    }
}
