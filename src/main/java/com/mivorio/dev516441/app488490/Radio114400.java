/*
 * Runs a radio playlist screen. It lists tracks in a RecyclerView and turns row taps, context menu
 * picks and the play, pause, stop, previous, next, shuffle and repeat controls into intents or
 * calls on a bound AudioService, while a bound AudioCacheService handles downloads. The playlist
 * is either built at once from resource arrays or loaded and expanded by
 * Radio114400_PlaylistManager, whose answers return as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver keeps the title, time, seek bar and buttons in
 * step with the player. onStart binds both services and registers the receivers, and onStop saves
 * the playlist, unbinds and unregisters, so the connections and receivers live between those two
 * calls. Ringtone, notification and alarm requests pass through a write-settings screen and a
 * storage permission request, carried between callbacks in pendingRingtoneType and
 * pendingItemIndex, while track info is fetched under dialog 3 and shown in dialog 2.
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
 * Acts as the click listener for its own control buttons, and as the row click and row context
 * menu listener for PlaylistAdapter; refreshPlaylistAdapter hands this instance to the adapter it
 * creates.
 */
public class Radio114400 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Category for the analytics events sent from this screen; getEventName derives its lowercase
     * event name from it.
     */
    private static final String EVENT_CATEGORY = "Radio";

    /**
     * Static, so every instance of the screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils.getAppNameResId, and both share
     * paths pass it to AppUtils.getAppName for their fallback message.
     */
    int appIndex = -1;
    private int controlsBackgroundColor;
    /**
     * One file name serves the load in onCreate, the expand and save requests, and the load intent
     * nested in the cache-and-play PendingIntent, so all of them read and write the same stored
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio114400_playlist.json";
    /**
     * Values 1 to 3 serve twice: as the requestType handed to setRingtoneWithPermission and
     * requestWriteSettingsPermission, and as the request code of the storage permission request,
     * so onRequestPermissionsResult can tell which sound type was asked for.
     */
    private static final int REQUEST_WRITE_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_PERMISSION_FOR_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request when a result with this code returns.
     */
    private static final int REQUEST_WRITE_SETTINGS_FROM_CONTEXT_MENU = 50;

    /**
     * Context menu items carry the action in their group id and the row position in their item id.
     * onCreateItemContextMenu adds the ringtone, notification, alarm, share and track info groups;
     * onContextItemSelected also dispatches the play, pause, stop and cache groups.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE_ADD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_CACHE_RESET = 18;
    private static final int MENU_GROUP_CACHE_REMOVE = 19;

    /**
     * The sound request waiting on a permission: a requestType from 1 to 3 and the row it targets.
     * -1 in both means nothing is pending, and each way out of the permission flows resets both to
     * -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    private AudioService audioService; // Service object for controlling playback
    private AudioCacheService audioCacheService; // Service object for controlling cache
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colors; applyThemeColor replaces textColor from the toolbar theme or the toolbar
     * swatch, and derives toolbarColor from it.
     */
    private int textColor = 0xDFFFFFFF;
    private int toolbarColor = 0xDFFFFFFF;


    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so
     * onSaveInstanceState can store it and onCreate can put it back on screen.
     */
    private String statusText;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared in onStop, so onStart does not bind a
     * second time while an earlier bind is still waiting for onServiceConnected.
     */
    private boolean serviceBindRequested = false;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; onCreate passes it as the maximum age of the
     * stored playlist unless track info was on screen.
     */
    private static final long AUTO_REFRESH_TIME = 24 * 60 * 60 * 1000; // maximum playlist age before it is reloaded
    /**
     * Holds the return value of bindService in onStart, so it is true as soon as the bind is
     * accepted, before cacheConnection has delivered the service.
     */
    private boolean cacheServiceBound = false;
    private AudioServiceReceiver audioServiceReceiver; // service broadcast receiver
    private SetRingtoneReceiver setRingtoneReceiver;   // broadcast receiver
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Cached title view. playTrack and onStop set it to null, which forces a fresh lookup and also
     * makes updatePlaybackState rewrite the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily in the STATE_CHANGED and POSITION_CHANGED handlers and set to null in
     * onStop; while it is null, progressUpdater posts itself on currentTimeView instead.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private Playlist playlist;
    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
     * reads its scroll view to store trackInfoScrollY.
     */
    View trackInfoView;
    int trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be visible: set by showTrackInfo, cleared by the dialog's OK
     * and cancel handlers, and saved in the instance state, where onCreate uses it to request the
     * stored playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Text for the sections of dialog 2, written by showTrackInfo and saved and restored with the
     * instance state so the dialog can be filled again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private TrackInfoLoader cacheSession;
    /**
     * The most recent CacheSyncTask; each STATE_CHANGED broadcast starts a new one and replaces
     * this reference, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;


    AudioItem trackInfoItem; // audio item that we are getting track info from
    /**
     * The running metadata fetch; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask infoTask;
    volatile String lastBadHtml; // variable for detecting 7.html errors we have seen before

    private boolean playlistExpandable; // playlist is built by expanding its track files
    /**
     * True only for a fresh launch that did not come from a notification; the first time a
     * playlist and the service are both available, row 0 may start and the flag is cleared.
     */
    private boolean needsInitialPlay;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The refresh menu item, kept only when needRefreshAction is true; it is null before the menu
     * exists, which is why showRefreshAction falls back to startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh spinner request made before the menu existed; onCreateOptionsMenu starts
     * the spinner once the item is found. Saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Set in onCreate when the playlist is expandable, so the options menu keeps its refresh item;
     * saved in the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configurationChanging;

    /**
     * Toggles currentTimeView on each tick while this playlist is paused; it is started from
     * onServiceConnected, the Paused state and a loaded playlist, and stopped on the other states
     * and in onStop.
     */
    private BlinkTimer blinkHelper;
    /**
     * Visibility used on the next blink tick, flipped after each tick.
     */
    private boolean blinkVisible;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from fetch callbacks run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation seen in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Row to play, taken from the launch intent's AutoPlayTrack extra on a fresh start; -1 means
     * none. It is used once, by refreshPlaylistAdapter or onServiceConnected, whichever first has
     * both a playlist and the service, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The blink runnable reads currentTimeView at each tick, so it does nothing until the time
     * view has been found, and each tick flips blinkVisible for the next one.
     */
    public Radio114400() {
        super();
        blinkHelper = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Lowercases the category and appends a suffix: "Radio" becomes "radio_event".
     */
    private static String getEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114400_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
    }

    /**
     * True only when the service is bound and its playlist is the same as the one shown here;
     * broadcast handling, button visibility and the routing of previous and next all hinge on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null
                && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position goes
     * to playTrack, which itself returns when the adapter has no item there.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        Analytics.trackEvent(EVENT_CATEGORY, "Play", "Radio114400");
    }

    /**
     * Each menu item records the row position as its item id and the action as its group id, which
     * onContextItemSelected reads back. Nothing is added for an invalid position. A null item gets
     * the generic header and no track info entry, and the ringtone entry also needs hasTelephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 is not one of this screen's rows, so it goes to the superclass. The enable flags
     * are checked again here before acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        if (menuItem.getItemId() == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int track = menuItem.getItemId();

        switch (menuItem.getGroupId()) {
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    performShare(track);
                }
                break;
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Where writing system settings is already allowed, the request goes straight
                    // to the storage permission step; otherwise a dialog offers the system
                    // settings screen, and onActivityResult picks the request up again on return.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_PERMISSION_FOR_RINGTONE, track);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_FOR_RINGTONE, track);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION_SOUND, track);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION_SOUND, track);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_PERMISSION_FOR_ALARM_SOUND, track);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_FOR_ALARM_SOUND, track);
                    }
                }
                break;
            case MENU_GROUP_TRACK_INFO:
                // Storing the item and showing dialog 3 is the whole request: onPrepareDialog
                // reads trackInfoItem and starts the fetch that fits the item.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null) {
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Both play groups start the chosen row the same way, through playTrack.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_STREAM:
                playTrack(track);

                Analytics.trackEvent(EVENT_CATEGORY, "Play", "Radio114400");
                break;
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when this screen's playlist is the one in the
                    // service and the chosen row is its current track; otherwise the selection
                    // does nothing but is still reported as handled.
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
                    if (playing) {
                        // Each command sent from this screen first sets the service's playerType
                        // to 3 and turns its auto-play off.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, Radio114400.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, Radio114400.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case MENU_GROUP_CACHE_RESET:
                // Resets the row's cached progress to 0, stopping playback first when the row is
                // the one playing. If the row is not playing and the cache service is not bound,
                // nothing changes and the list is not redrawn.
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
                    boolean refreshList = false;
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(track), 0);
                        }
                        refreshList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(track), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Downloads the track into the cache and plays it once the download completes. The
            // play request travels as a PendingIntent, so the service can start playback later
            // without this screen still existing. Each PendingIntent gets a fresh request code
            // from RequestCodes.next(). With flags 0, getService() hands back an existing
            // PendingIntent whenever the request code and intent match, and extras are not part of
            // that match. Reusing a code would therefore deliver the first track index and title
            // for every later request.
            case MENU_GROUP_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) { // no cache for live streams
                        int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String itemTitle = item.title;

                        Intent intent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", track);
                        intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114400_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", itemTitle);
                        }
                        Intent loadIntentAutoPlay = Radio114400_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // The load request gets a request code of its own, separate from the play
                        // PendingIntent's, and travels inside the play intent, so whoever fires
                        // that intent also holds a way to ask the playlist manager to load
                        // PLAYLIST_FILENAME.
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntentAutoPlay, 0);
                        intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

                        // A null PendingIntent ends in the unable-to-start-audio-service toast,
                        // and nothing is downloaded.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same URI,
                            // auto-play flag and PendingIntent go as extras of a DOWNLOAD intent
                            // that starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }

                            Analytics.trackEvent(EVENT_CATEGORY, "Play", "Radio114400");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues the download without playing: a direct downloadFile call when bound, or a
            // DOWNLOAD intent with AUTOPLAY false and no PendingIntent when not. Live streams and
            // items that are not downloadable are skipped.
            case MENU_GROUP_CACHE_ADD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) { // no cache for live streams
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.downloadFile(item.uri);
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly when the cache service is bound, or through a
            // DELETE intent that starts it.
            case MENU_GROUP_CACHE_REMOVE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null) {
                        Intent cacheIntent = null;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            cacheIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", item.uri);
                        }
                        if (cacheIntent != null) {
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case MENU_GROUP_CACHE_CANCEL:
                // Cancelling needs the bound service; without it the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(track);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Any other group goes to the superclass; every group handled above reports true, even
            // when its checks made it do nothing.
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Order matters: the control layout is inflated before the buttons are looked up, the
     * RecyclerView and its layout manager exist before any adapter is attached, and saved state is
     * read before the playlist request so the requested maximum age can depend on whether track
     * info was showing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio114400_activity_title);

        {
            // Replaces the stub with the radio controls layout; with NO_ID as the inflated id, the
            // inflated root keeps the id from its own layout. If inflation yields no view, the
            // stub is hidden.
            ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setLayoutResource(R.layout.radio_controls);
                musicControls.setInflatedId(View.NO_ID);
                if (musicControls.inflate() == null) {
                    musicControls.setVisibility(View.GONE);
                }
            }
            // Each button is looked up only if not already set and, when present, sends its clicks
            // to onClick.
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
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size, so it can skip
        // re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);


        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIndex == -1) {
            appIndex = AppUtils.getAppNameResId(this);
        }

        // True when the saved state shows dialog 2 was open or a metadata fetch was under way;
        // either makes onCreate request the stored playlist with a maximum age of 0 instead of one
        // day.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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
            // The saved title is shown at once, before the service has connected.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start; after recreation autoPlayTrack stays -1
        // and fromNotification stays false.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch without the fromNotification extra gives true; a launch with it, or any
        // recreation, gives false, so playback already running is left alone.
        needsInitialPlay = savedInstanceState == null && !fromNotification;

        final Playlist.PlaylistSource loadMode = Playlist.PlaylistSource.AUTOMATIC;
        // When the manager is not already loading: an expandable playlist is requested
        // asynchronously and arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
        // while any other playlist is built right here from the four resource arrays and attached
        // at once.
        if (!Radio114400_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio114400_track_types, R.array.Radio114400_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = showingTrackInfo || trackInfoPending ? 0 : AUTO_REFRESH_TIME;
                Intent expandIntent = new Intent("com.mivorio.dev516441.app488490.Radio114400.PlaylistManager.action.LOAD",
                        null, this, Radio114400_PlaylistManager.class);
                expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(expandIntent);
            } else {
                // Synchronous path: the expander reads files, titles, descriptions and types from
                // resources, takes the stored or current shuffle order, and build() yields the
                // playlist that refreshPlaylistAdapter attaches.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio114400/radio_playlist_42";
                expander = expander.fromResources(this, R.array.Radio114400_track_files, R.array.Radio114400_track_titles, R.array.Radio114400_track_descriptions, R.array.Radio114400_track_types);
                expander.source = loadMode;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // A load is already running, so no new request is made. On a fresh start both flags
            // are derived from the resources; after recreation the saved values stay. The spinner
            // is shown only while the manager is expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio114400_track_types, R.array.Radio114400_track_files);
            }

            if (Radio114400_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the text color from the toolbar theme;
        // onToolbarSwatchReady may call it again with a swatch color.
        applyThemeColor(-1);
    }

    /**
     * From API 23 the system tracks whether this app may write system settings; on older versions
     * the code treats the permission as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Storage step of a sound request: records the type and row, then checks the storage
     * permission. Without it, either a rationale dialog leads to the request or the request is
     * made at once, both with the requestType as request code so onRequestPermissionsResult knows
     * the sound type. With it, the type is mapped to a RingtoneManager type and setMediaAsSound
     * runs immediately.
     */
    private void setRingtoneWithPermission(int requestType, int trackIndex) {
        pendingRingtoneType = requestType;
        pendingItemIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // showPermissionDialog passes this listener for both buttons, so
                                // the button id decides: OK requests the permission with the
                                // pending type as request code, and any other button drops the
                                // pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio114400.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog without a button also drops the pending
                            // request.
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // 1, 2 and 3 map to ringtone, notification and alarm; any other value sets nothing,
            // and the pending state is cleared either way.
            switch (requestType) {
                case REQUEST_WRITE_PERMISSION_FOR_RINGTONE:
                    setMediaAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION_SOUND:
                    setMediaAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_PERMISSION_FOR_ALARM_SOUND:
                    setMediaAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * An inputColor of -1 means no color was given, so the text color is read from the toolbar
     * theme when that theme attribute resolves; any other value is used as it is.
     */
    private void applyThemeColor(int inputColor) {
        if (inputColor != -1) {
            textColor = inputColor;
        } else {
            final int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }

        // toolbarColor starts as the text color and becomes the theme's accent color when the
        // toolbar theme resolves, with the text color passed as the fallback.
        toolbarColor = textColor;
        final int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
        }

        // SRC_IN keeps each icon's shape but paints it entirely in textColor; the title and time
        // text take the same color, and views missing from the layout are skipped.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(textColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the key "material".
        return parentHelper.isReachable(this, "material");
    }
    /**
     * Called when a fetch finishes. trackInfoItem and infoTask are cleared first, so a later
     * recreation does not start the fetch again; the dialog work is then posted to handler so it
     * runs on the main thread, where it closes progress dialog 3, fills the dialog 2 fields and
     * shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String context;
                    // StreamInfo.empty() is compared by reference, so only that shared empty
                    // object counts as no data. With data, a non-empty song title goes under the
                    // item title after two line separators, e.g. "Station" and "Song" give
                    // Station, a blank line, then Song; the status block lists online or offline
                    // (status != 0 means online), listeners, peak, maximum and bitrate, one per
                    // line.
                    if (info != null && info != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + nl + nl + info.getSongTitle()
                                : item.title;
                        context =
                                getString(info.status != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        context = "";
                    }
                    trackInfoShoutcast = context;
                    // These entries carry no artist, album or year here, so those fields are
                    // emptied and onPrepareDialog hides their sections; the scroll position starts
                    // at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label depends on isNewBadHtml for the item's URI.
                    Analytics.trackEvent(EVENT_CATEGORY, "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }
    /**
     * Expands the refresh item's action view when the menu exists; otherwise
     * startProgressWhenReady makes onCreateOptionsMenu do it once the item is found.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Collapses the action view and cancels any deferred request, so a menu created later does not
     * show the spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Checks in order, each failure ending in a toast: external storage mounted, a playlist
     * present, a valid row with an item, not a live stream, and for the ringtone type a device
     * with telephony. Only then does SetRingtoneService get the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setMediaAsSound(final int itemIndex, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String title = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, title, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(ringtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Counts a device as having telephony unless TelephonyManager reports PHONE_TYPE_NONE; when
     * the manager is unavailable the answer is true.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Runs from CacheSyncTask's background thread. False when the cache service is not bound or
     * the name is null or empty; otherwise checks the file at the path the service gives for that
     * name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * The playlist's current index is set before the item lookup, so it moves even when the
     * adapter has no item there and nothing plays. The item comes from the adapter, not the
     * playlist, and nothing is sent while the service has not connected.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;

        if (item == null) {
            return;
        }

        // The service gets this playlist before the play intent, so the TRACK_INDEX extra refers
        // to these rows.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, Radio114400.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);

            // Clearing the cached title view makes the next updatePlaybackState rewrite the title
            // from the service.
            trackTitleView = null;

            // With a service object but no live binding, as after onServiceDisconnected, the same
            // play intent is used to bind again and onServiceConnected refreshes the UI; when
            // bound, the UI is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Service is already bound
                updatePlaybackState();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and the callers here pass only the three types handled.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A shell playlist
     * with the same path, order and owner as in onCreate is handed over through setCurrentPlaylist
     * before the service starts, and the intent carries the ids of the four arrays rather than
     * their contents, with SAVE_AFTER_EXPANDING set. The spinner stays until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev516441.app488490.Radio114400.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio114400_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio114400/radio_playlist_42";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio114400_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114400_track_files);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114400_track_titles);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114400_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114400_track_types);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the scroll position. With a playlist and a bound service it then settles auto-play once: a
     * pending autoPlayTrack wins over the initial play of row 0, and either plays only if the
     * service is stopped, or paused on another playlist. E.g. the service paused on this same
     * playlist starts nothing, yet the request is consumed.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_radio114400));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist != null && audioService != null) {
            if ((autoPlayTrack >= 0)) {
                boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !alreadyPlaying) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // No launch request is pending, so the flags stay as they are.
                if (!needsInitialPlay) {
                    return;
                }
                boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !alreadyPlaying) {
                    playTrack(0);
                }
            }
            needsInitialPlay = false;
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE; separate from getPreferences, which keeps this
     * activity's scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The order chosen from the menu (setShuffleMode) comes first.
        String storedOrder = getPrefs().getString("PLAYLIST_MODE", null);
        // A stored name that is not a ShuffleMode constant makes valueOf throw. Without a stored
        // order, the playlist's own order is used, then the service's, then SEQUENTIAL.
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
     * Reads the row saved by saveListState from this activity's own preferences, scrolling to 0,
     * the top, when none was saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when there is none (RecyclerView.NO_POSITION),
     * plus the playlist's playback state name and current index. commit writes synchronously, so
     * the values are stored before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from the static setCurrentPlaylist slot, so it is set before
     * the SAVE intent starts the service; swapping the two steps could save whatever playlist was
     * in the slot before.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev516441.app488490.Radio114400.PlaylistManager.action.SAVE",
                null, this, Radio114400_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio114400_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Looks the time view up lazily and drops the text when the layout has none.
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
     * Runs once per second while the service is playing, posting itself on the seek bar when one
     * is cached and on the time view otherwise, and stops rescheduling once playback stops. A
     * position of -1 shows 0:00. onStop removes it from both views because either may hold the
     * pending run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                final int songPosition = audioService.getPosition();
                if (songPosition != -1) {
                    seekBar.setProgress(songPosition);
                    setCurrentTimeText(TimeFormatter.format(songPosition));
                } else {
                    seekBar.setProgress(songPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                final int songPosition = audioService.getPosition();
                if (songPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(songPosition));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Takes the service from the binder, refreshes the controls and resumes blinking if this
     * playlist is paused. It then reconciles playlists: a non-empty service playlist that is the
     * same as this one replaces the local instance, so rows show the service's position; a missing
     * or empty one is replaced by this screen's; a different non-empty playlist is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;
            updatePlaybackState();
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {

                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter switches to the service's instance as well, so rows and
                        // service share one playlist object.
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Same rule as in refreshPlaylistAdapter: stopped, or paused on another playlist.
                // E.g. the service paused on this playlist gives false, so neither autoPlayTrack
                // nor row 0 starts, but both requests are consumed.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if ((autoPlayTrack >= 0)) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsInitialPlay = false;
                } else if (needsInitialPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    needsInitialPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is switched to the shared cache file and then preloads
     * this screen's own cache data, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheServiceBound = true;

            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio114400_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and cacheSession; audioCacheService keeps its last value.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each broadcast is ignored unless the service is playing this screen's playlist.
     * STATE_CHANGED updates controls, time, seek bar and blinking for the new state and then
     * refreshes the rows' cache states; POSITION_CHANGED moves the seek bar and time;
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = broadcastIntent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                broadcastIntent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
                // A missing or unknown state string makes valueOf throw, so the sender must put a
                // PlaybackState name in the STATE extra.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A new track is starting: its title is shown, pause replaces play, blinking
                    // stops with the time visible, and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayControls(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop, unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackState();
                        updatePlayControls(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused keeps the position and blinks the time until another state or onStop
                    // stops the timer.
                    case Paused:
                        updatePlayControls(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }

                // The rows' cache states follow the player.
                cacheTask = new CacheSyncTask();
                // The task reads activity fields from its background thread, so the reference is
                // set before execute; each state change starts a new task and replaces cacheTask.
                cacheTask.activity = Radio114400.this;
                cacheTask.execute();

                // refresh view to pick up download status
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is nulled in onStop and looked up again here.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The position comes in the SEEK_POSITION extra, 0 when missing, and
                    // TimeFormatter turns it into the time text.
                    final int position = broadcastIntent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    final int position = broadcastIntent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // show default text if empty
                String text = broadcastIntent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Non-empty text arriving while the service is stopped is replaced by an empty
                    // title, unless the title already shows the no-track text; e.g. a station name
                    // sent after a stop is not shown.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title line; without one the
                // broadcast changes nothing.
                String errorMessage = broadcastIntent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded playlist takes the repeat mode from
     * preferences, OFF by default, and the current shuffle order, takes over the service's
     * position, replaces the rows, is saved, and becomes the service's playlist when the service
     * had none or had the old one. A missing stored playlist falls back to expandPlaylist. An
     * expanded playlist is handled the same way without the save and then hides the spinner. Of
     * the error statuses, only ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.Radio114400.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean switchToNewPlaylist = false;

                // Decided before the local playlist is replaced, because it compares the service's
                // playlist with the old one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    switchToNewPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode playOrder = getPlaylistMode();

                Playlist downloadedPlaylist = Radio114400_PlaylistManager.getCurrentPlaylist();
                if (downloadedPlaylist != null) {
                    playlist = downloadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    // syncPlaylists copies the service's current index and playback state into the
                    // new playlist before the adapter shows it.
                    syncPlaylists(playlist);

                    refreshPlaylistAdapter();
                    // Writes the loaded playlist back to PLAYLIST_FILENAME with the modes just
                    // applied.
                    savePlaylist();

                    if (switchToNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackState();

                    // A playlist that is paused in the service resumes the time blink once it is
                    // shown here.
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.Radio114400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored playlist, so it is rebuilt from resources; the answer returns
                // as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app488490.Radio114400.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean switchToNewPlaylist = false;

                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    switchToNewPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode playOrder = getPlaylistMode();

                Playlist downloadedPlaylist = Radio114400_PlaylistManager.getCurrentPlaylist();
                if (downloadedPlaylist != null) {
                    playlist = downloadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    syncPlaylists(playlist);

                    refreshPlaylistAdapter();

                    if (switchToNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hidden whether or not the manager provided a playlist, so the spinner ends with
                // the expand request.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev516441.app488490.Radio114400.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.Radio114400.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's position and playback state into destination. Callers have already
     * made destination the screen's playlist, so the matches check compares the service's playlist
     * with it. A non-matching playlist that is not the same playlist ends the method without
     * touching the service; otherwise destination takes the playback state and becomes the
     * service's playlist.
     */
    private void syncPlaylists(Playlist destination) {
        if (audioService != null && destination != null) {
            Playlist sourcePlaylist = audioService.getPlaylist();

            if (sourcePlaylist != null) {
                Playlist.ensureLoaded();
                if (!sourcePlaylist.matches(this.playlist)) {
                    if (!sourcePlaylist.isSamePlaylist(destination)) {
                        return;
                    }
                    // The service's index is kept when its item there is the service's current
                    // item. Otherwise the current item is searched in destination, first as an
                    // item and then by URI. E.g. a service index of -1 with the current item at
                    // row 7 of destination gives 7; an item found by neither search gives -1,
                    // which isValidIndex rejects, leaving destination's index as it was.
                    int currentTrackIndex = sourcePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(sourcePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = destination.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = destination.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    if (destination.isValidIndex(currentTrackIndex)) {
                        destination.setCurrentIndex(currentTrackIndex);
                    }
                }

                destination.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(destination);
            audioService.playerType = 3;
        }
    }
    /**
     * Does nothing unless the service is playing this playlist. With a current track, it rewrites
     * the title only when the cached title view was cleared, shows the position and restarts
     * progressUpdater; removing the callback first keeps a single update chain running. The
     * buttons are updated whether or not there is a track.
     */
    private void updatePlaybackState() {
        if (audioService == null || !isPlaylistPlaying()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            final int songPosition = audioService.getPosition();
            if (songPosition != -1) {
                setCurrentTimeText(TimeFormatter.format(songPosition));
            } else {
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }

        updatePlayControls(audioService.isPlaying());
    }

    /**
     * statusText changes even when the layout has no title view, so the saved state matches what
     * was requested.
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
     * One Toast is reused, so a new message replaces the one showing instead of queueing. Null or
     * empty text shows nothing, which is the case for the options menu items that pass null.
     */
    private void showToast(final String text) {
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
     * Pause shows only when audio plays and the service is on this playlist; otherwise play shows.
     * The stop button is not touched.
     */
    private void updatePlayControls(boolean audioPlaying) {
        final boolean playing = audioPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Play hands the service this playlist and starts its current row, or row 0 without a
     * playlist; play, pause and stop do nothing until the service has connected. Previous and next
     * go to the service when it is playing this playlist; otherwise they move only the local
     * cursor and redraw the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);

                startService(intent);

                Analytics.trackEvent(EVENT_CATEGORY, "Play", "Radio114400");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The stored mode decides the next one; with no stored value the cycle starts from
            // OFF, so the first tap selects ONE_TRACK.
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
                default:
                    break;
            }
        }
    }

    /**
     * Applies the order to the local and the service playlist and stores its name, which
     * getPlaylistMode reads first, so later rebuilds of the playlist keep it.
     */
    private void setShuffleMode(Playlist.ShuffleMode playOrder, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = playOrder;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playOrder;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        showToast(toastMessage);
    }

    /**
     * The service gets the mode through setRepeatMode and the local playlist directly; the stored
     * name is read by the repeat indicator and when a loaded or expanded playlist arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        showToast(toastMessage);
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. The refresh item is
     * kept only for manager-built playlists, and a spinner requested before the menu existed is
     * started now through showRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Share builds its text from the service when it has a current track: the listening-to text
     * with the now-playing title, unless empty or the no-track text, followed by the URI of a
     * remote item. Otherwise the playlist's current row goes through getNowPlayingText, and an
     * empty result falls back to the app name. Refresh saves the scroll position before asking for
     * a rebuild.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.share: {
                String message = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    message = getNowPlayingText(item);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                handled = true;
                break;
            }
            case R.id.refresh: {
                saveListState();
                expandPlaylist();

                Analytics.trackEvent(EVENT_CATEGORY, "Refresh", "Radio114400");
                Analytics.trackEvent(EVENT_CATEGORY, "Refresh", null);
                handled = true;
                break;
            }
            // The item only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The repeat menu items need a playlist; without one they report unhandled, so the
            // superclass sees them.
            case R.id.repeat_mode_all:
                if (playlist != null) {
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
            // The shuffle items apply the order but report unhandled, so
            // super.onOptionsItemSelected also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds the title with album, artist and year in parentheses, comma-separated and skipping
     * empty ones, then the URI for a remote item. E.g. title "Song", album "A", artist "B" gives
     * "Song (A, B)"; an item without a title gives its URI. The result is always wrapped in the
     * listening-to string, even for a null item.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String itemText = audioItem.title;
            if (itemText != null && itemText.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    itemText = itemText + " (";
                    if (hasAlbum) {
                        itemText = itemText + album;
                        if (hasArtist) {
                            itemText = itemText + ", " + artist;
                        }
                        if (hasYear) {
                            itemText = itemText + ", " + year;
                        }
                    } else if (hasArtist) {
                        itemText = itemText + artist;
                        if (hasYear) {
                            itemText = itemText + ", " + year;
                        }
                    } else if (hasYear) {
                        itemText = itemText + year;
                    }
                    itemText = itemText + ")";
                }
                if (audioItem.isRemote()) {
                    if (itemText.length() > 0) {
                        itemText = itemText + " ";
                    }
                    itemText = itemText + audioItem.uri;
                }

                nowPlaying = itemText;
            } else {
                String fileUrl = audioItem.uri;
                if (fileUrl != null && fileUrl.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch and removes the
     * dialog, so the next showDialog(3) builds and prepares a fresh one. Dialog 2 inflates the
     * track info layout into trackInfoView for onPrepareDialog, and both of its exits clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * One listener serves both buttons and switches on the button id; dismissal by back or an
     * outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * For dialog 2, fills each section from the trackInfo fields and hides the heading, line and
     * text of any empty one; nothing happens unless showingTrackInfo is set and the view exists.
     * The description comes last because an empty one returns early.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            String title;
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                title = trackInfoTitle;
                // An empty title falls back to the no-title string.
                if (title == null || title.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                }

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
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
                return;
            }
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
                    // Posted so the scroll happens after the new text is laid out;
                    // trackInfoScrollY is 0 for fresh results and the saved offset after
                    // recreation.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch that fits the item. Live streams use StreamInfoTask,
            // assets use AssetInfoTask, and everything else uses UrlInfoTask. trackInfoItem stays set while the fetch runs, so a recreated
            // activity restores it and starts the fetch again.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream URI equal to lastBadHtml skips the fetch and shows empty stream
                    // info right away.
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.Callback callback = new Radio114400_TrackInfoLoadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = item;

                    MetadataCallback callback = new Radio114400_MediaMetadataCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;

                        try {
                            // Asset tracks are opened under the playlist folder when one is set:
                            // folder "radio" and URI "a.mp3" open "radio/a.mp3", while a null or
                            // empty folder leaves the URI as it is. An IOException clears the
                            // fetch state and closes the progress dialog through the handler.
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask task = new UrlInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item, the progress dialog is removed on a later handler pass, after this
                // prepare call returns, and the failure is reported to analytics.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }

                Analytics.trackEvent(EVENT_CATEGORY, "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The fetch item is saved only while a fetch is pending; the scroll offset is read from the
     * live view and stored only while dialog 2 shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

    /**
     * True only for a non-null URL that differs from lastBadHtml; a null URL gives false, and
     * while lastBadHtml is null every non-null URL counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the scroll position on each pause so restoreListIndex can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        configurationChanging = false;
    }

    /**
     * Marks a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only screens with a manager-built playlist refresh their ads when restarted.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 as background color means no swatch, so the controls keep their background; the text
     * color is passed on, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Binds the audio service with a START intent unless a bind is done or pending, binds the
     * cache service, registers the three local receivers once each, and refreshes the controls.
     * Local broadcasts reach only receivers in this process.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {

            serviceBindRequested = true;

            Intent startIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // A refused bind leaves the flag false, so the next onStart tries again.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The null check keeps a receiver from being registered twice; onStop unregisters it and
        // sets the field back to null.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            final AudioServiceReceiver receiver = new AudioServiceReceiver();
            audioServiceReceiver = receiver;
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            final SetRingtoneReceiver receiver = new SetRingtoneReceiver();
            setRingtoneReceiver = receiver;
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114400.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114400.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114400.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114400.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            final PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();
            playlistManagerReceiver = receiver;
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackState();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync, stops
     * the blink with the time left visible, unbinds both services and unregisters the receivers so
     * no broadcast reaches a stopped screen, removes pending progress updates from both views, and
     * drops cached views that the next start looks up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio114400_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // onServiceConnected starts the timer again after the next onStart if still paused.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        // Hiding the spinner also clears any deferred spinner request.
        hideRefreshAction();
    }

    /**
     * Cancels a running metadata fetch and drops the fetch item and the service reference before
     * the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Back from the system write-settings screen: if the permission is now held, the pending
     * request continues to the storage permission step; if not, it is dropped. Every result is
     * also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_FROM_CONTEXT_MENU:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each of the three codes sets the matching sound type for pendingItemIndex when the first
     * result is granted, and does nothing on refusal. The pending request is cleared after any
     * code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case REQUEST_WRITE_PERMISSION_FOR_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_PERMISSION_FOR_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * First step when writing system settings is not allowed: stores the pending request and asks
     * whether to open the system write-settings screen for this app's package, which returns
     * through onActivityResult with REQUEST_WRITE_SETTINGS_FROM_CONTEXT_MENU. Any other button, or
     * a dismissal, drops the request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRingtoneType = requestType;
        pendingItemIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_FROM_CONTEXT_MENU);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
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
                }
        );
    }

    /**
     * Shares one row: its getNowPlayingText result goes out as plain text through ACTION_SEND,
     * with a toast instead when there is no playlist or no item at that row.
     */
    private void performShare(int itemIndex) {
        Intent intent = null;
        if (playlist != null) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                String message = getNowPlayingText(item);
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appIndex));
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

        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and,
     * when the audio service is bound, with the current playback. It reads playlist and service
     * state through the activity field, checks isCancelled between rows, and reports whether any
     * record changed so onPostExecute redraws only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio114400 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean didChange = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // clean up resources that become unavailable
                boolean persistCache = CacheSettings.isCacheEnabled();
                boolean preloadCache = CacheSettings.isAutoDownloadEnabled();

                // fix up items that have been deleted from Cache folder
                int index;

                // With the audio service bound, each row is compared with the service's current
                // item while it plays this playlist, and with AudioItem.empty() otherwise.
                if (activity.audioService != null) {
                    boolean playingNow = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingNow ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUrl = item.uri;

                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // For a row the cache knows: a cached flag without its file is
                            // cleared, and a DOWNLOADED record without the flag is flagged when
                            // the file exists and reset to NONE when it does not. With persistence
                            // off, exists is always false, so every cached flag is cleared and
                            // every DOWNLOADED record is reset.
                            if (activity.audioCacheService.isItemKnown(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.cached) {
                                    final boolean exists = persistCache && activity.cacheFileExists(cacheItem.fileName);

                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        didChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean exists = persistCache && activity.cacheFileExists(cacheItem.fileName);

                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    didChange = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With auto-download on, QUEUED rows that are downloadable and not
                                // live streams are downloaded again; PLAYING or STREAMING records
                                // of rows other than the service's current one are set to STOPPED.
                                if (preloadCache && status == CacheItem.CacheState.QUEUED) {
                                    // resume queued downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream()) { // no cache for live streams
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingNow || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    didChange = true;
                                }
                            }

                            // The current row's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged in any other
                            // state, where continue also skips the change flag.
                            if (playingNow && isCurrentItem) {
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    status = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(itemUrl, status);
                                didChange = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; a row whose record
                    // already agrees with the disk is skipped by continue and does not count as a
                    // change.
                    final int count = activity.playlist.size();
                    for (index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUrl = item.uri;

                            if (activity.audioCacheService.isItemKnown(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.cached) {
                                    final boolean exists = persistCache && activity.cacheFileExists(cacheItem.fileName);

                                    if (exists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(itemUrl, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean exists = persistCache && activity.cacheFileExists(cacheItem.fileName);

                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                didChange = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return didChange;
        }

        @Override
        protected final void onPostExecute(Boolean didChange) {
            // A cancelled task, or one that changed nothing, leaves the list alone.
            if (!isCancelled() && didChange && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() { }
    }
}
