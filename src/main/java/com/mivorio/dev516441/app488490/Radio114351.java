/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and download state through a bound AudioCacheService. onCreate
 * builds the views and either builds the playlist from resource arrays right away or asks
 * Radio114351_PlaylistManager to load the saved JSON copy. The manager answers through local
 * broadcasts and hands lists back and forth through its static setLoadedPlaylist/getLoadedPlaylist
 * holder. onStart binds both services and registers the local receivers, and onStop undoes this.
 * Pending autoplay is started by whichever of setupAdapter and onServiceConnected first runs with
 * both a playlist and a bound service. The row context menu leads to track info dialogs (filled by
 * background tasks), sharing, cache actions, and a two-step permission flow for setting a track as
 * a system sound.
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
import android.graphics.Color;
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
 * PlaylistAdapter receives this activity three times in setupAdapter: as the context, as the row
 * click listener (onItemClick) and as the context-menu builder (onCreateItemContextMenu).
 */
public class Radio114351 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Overriding methods from MivorioActivity
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array, so changing the navigation parents
        // means editing R.array.activity_000_classes, not this code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114351_activity_title);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean isParentReachable() {
        // Delegates to the single static parentChecker shared by all instances of this activity,
        // passing the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Our custom dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * While this dialog is being prepared, onPrepareDialog starts the background fetch, so each
     * showDialog call with this id launches a new info task.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Request code for the system "modify system settings" screen
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Services, bindings, pending service actions
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBinding is set before bindService is called, so a second onStart that runs before
     * onServiceConnected does not bind again. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the boolean returned by bindService in onStart. If that call fails, the flag stays
     * false and onStop does not call unbindService for the cache connection.
     */
    private boolean cacheBound = false;
    private int screenRotation = -1;
    /**
     * Created on the thread that builds the activity. Background info callbacks post through it so
     * that dialog and view work runs on the UI thread.
     */
    private final Handler handler = new Handler();
    int appNameResId = -1;
    // Parameters for context menu items
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOption = true;
    // Track info dialog
    View trackInfoView;
    int trackInfoScrollY;
    /**
     * The dialog text is held in fields rather than in the view. onSaveInstanceState saves these
     * fields and onCreate restores them, so a recreated activity shows the same content.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * A non-null value means an info fetch is in progress. onPrepareDialog reads it, the cancel
     * listener and onDestroy clear it, and it is saved as a parcelable so that the fetch can
     * restart after recreation.
     */
    AudioItem pendingTrackItem;
    private CacheSyncTask cacheSyncTask;
    TrackInfoTask infoTask;
    /**
     * hasNewHtml compares URIs against this value. It is volatile so that a write made on a
     * background thread is seen by reads on the UI thread.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    // Only show the refresh action button while loading or expanding the playlist
    private boolean playlistExpandable, autoPlayPending, retainingInstance;
    /**
     * A track index from the launching intent's AutoPlayTrack extra. -1 means none. It is reset to
     * -1 after a single autoplay attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * startProgressWhenReady records a request to show the refresh spinner that arrived before the
     * options menu existed. needRefreshAction decides whether the refresh item survives
     * onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    private MenuItem refreshItem;

    // UI components
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView, timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;
    private String statusText;
    private boolean textBlinkState = false;
    /**
     * Default tint until applyThemeColor resolves a theme color. Both defaults are a slightly
     * translucent white.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * A single Toast is reused, so a new shuffle or repeat message replaces the text of the one
     * already showing instead of queuing behind it.
     */
    private Toast toast = null;

    // These are only used when there is a request to set a track as a system sound.
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    // Submit a request to set a track as a system sound.
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // The rationale path shows a dialog first. Only its OK button requests the permission,
            // and Cancel or dismissal abandons the whole request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored field rather than the parameter. The two are
                                    // equal unless another request has overwritten the field while
                                    // the dialog was open.
                                    ActivityCompat.requestPermissions(Radio114351.this, new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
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
                    });
            } else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(Radio114351.this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else { // Permission has already been granted
            // The permission is already held, so the sound is set synchronously. Any kind other
            // than 1, 2 or 3 does nothing, but the fields are still cleared below.
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The fields are cleared for every request code, including codes passed on to the
        // superclass. A later ringtone result without a fresh requestRingtonePermission call would
        // therefore use index -1.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
            {
                if (canWriteSettings()) {
                    // Both must still be set. A Cancel in the earlier explanation dialog would
                    // already have reset them to -1.
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        requestRingtonePermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            }
            default:
                // Ignore other result codes.
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step of the flow when the app may not modify system settings. The stored kind and row
     * wait in the fields across the trip to the settings screen, which returns to onActivityResult
     * with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI names the app whose write-settings toggle the
                            // settings screen shows. It is written out literally rather than taken
                            // from getPackageName().
                            intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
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
            });
    }

    /**
     * The same click listener serves both buttons, so each listener passed here switches on which
     * button was pressed. The cancel listener covers the back key and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A static nested task, so it holds no implicit activity reference; owner must be assigned
     * before execute. Off the UI thread it walks the playlist and matches the cache service's
     * records to the files on disk and to the player's state. It returns whether any record
     * changed, and onPostExecute uses that to redraw the rows.
     */
    static final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio114351 owner;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean didWork = false;
            // Go through the items known to the cache service and make sure they're still valid.
            if (owner.playlist == null || owner.audioCacheService == null) {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.audioCacheService;
                }
            } else {
                // When caching is disabled, every fileExists test below is false. Every flagged
                // record then loses its flag, and each unflagged DOWNLOADED record is reset to
                // NONE.
                boolean keepDownloaded = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // The player state matters only when the service is playing this same list.
                    // Otherwise isCurrent is computed against AudioItem.empty().
                    boolean currentList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = currentList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int len = owner.playlist.size();
                    // isCancelled is checked on every item, so cancel(true) from onStop ends the
                    // walk between items.
                    for (int ii = 0; ii < len && ! isCancelled(); ++ii) {
                        AudioItem playItem = owner.playlist.getItem(ii);
                        if (playItem == null) {
                            continue;
                        }
                        String uri = playItem.uri;
                        boolean isCurrent = playItem.isSameAs(currentItem);
                        // Only URIs the cache service already knows are matched against disk;
                        // unknown items are left to the player-state marks further down.
                        if (owner.audioCacheService.isItemKnown(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            // A record flagged as cached whose file is missing, or whose fileName
                            // is null or empty, loses its cached flag.
                            if (cacheItem.cached) {
                                boolean fileExists = keepDownloaded
                                    && owner.audioCacheService != null ? (
                                    cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && (new File(owner.audioCacheService.getItemPath(cacheItem.fileName))).exists()
                                ) : false;
                                if (! fileExists) {
                                    owner.audioCacheService.setItemFlag(uri, false);
                                    didWork = true;
                                }
                            } else {
                                // A DOWNLOADED record without the cached flag is resolved in one
                                // of two ways. If the file is present, the flag is set; if it is
                                // missing, the state goes back to NONE. Either way the row
                                // changes, so didWork is set.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = keepDownloaded
                                        && owner.audioCacheService != null ? (
                                        cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(owner.audioCacheService.getItemPath(cacheItem.fileName))).exists()
                                    ) : false;
                                    if (fileExists) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    didWork = true;
                                }
                            }
                            // The list is set to auto queue for download
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // The state used here was read before the updates above, so an item
                            // re-marked in this pass is judged by its earlier state. A QUEUED item
                            // is downloaded only when auto-download is on.
                            if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                // Only download items that can be cached and aren't live streams.
                                if (playItem.isDownloadable() && (! playItem.type.isLiveStream())) {
                                    owner.audioCacheService.downloadFile(playItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING)
                                && (! currentList || ! isCurrent)) {
                                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                didWork = true;
                            }
                        }
                        // We're in the currently playing list:
                        if (currentList) {
                            // If this track is the current item:
                            if (isCurrent) {
                                // If it's playing:
                                if (owner.audioService.isPlaying()) {
                                    // If it's streaming:
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        didWork = true;
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        didWork = true;
                                    }
                                }
                                // If it's paused:
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    didWork = true;
                                }
                            }
                        }
                    }
                } else { // audioService == null
                    // With no bound audio service, only the disk check runs; no row gets a
                    // player-state mark.
                    int len = owner.playlist.size();
                    for (int ii = 0; ii < len && ! isCancelled(); ++ii) {
                        AudioItem playItem = owner.playlist.getItem(ii);
                        if (playItem == null) {
                            continue;
                        }
                        String uri = playItem.uri;
                        if (owner.audioCacheService.isItemKnown(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean fileExists = keepDownloaded
                                    && owner.audioCacheService != null ? (
                                    cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && (new File(owner.audioCacheService.getItemPath(cacheItem.fileName))).exists()
                                ) : false;
                                if (! fileExists) {
                                    owner.audioCacheService.setItemFlag(uri, false);
                                    didWork = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = keepDownloaded
                                        && owner.audioCacheService != null ? (
                                        cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(owner.audioCacheService.getItemPath(cacheItem.fileName))).exists()
                                    ) : false;
                                    if (fileExists) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    didWork = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean, which onPostExecute casts back. A true value means at least one
            // cache record was changed.
            return didWork;
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object result) {
            Boolean didWork = (Boolean)result;
            // The row icons are redrawn only if the task was not cancelled, some record changed,
            // and the list view exists.
            if (! isCancelled() && didWork && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get the local broadcast manager for the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio114351_activity_title);

        // Set up the media control buttons
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The controls come from the layout inflated just above. updateControls repeats the same
        // lazy lookup if these are still null.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up the list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not resize the list itself, so the RecyclerView can skip a full relayout
        // when the adapter is notified.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the share actions use it for the fallback "listening to <app
        // name>" text.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean gettingTrackInfo = false;

        // Get information saved in the instance state bundle:
        if (savedInstanceState != null) {
            // The keys here must match those written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means an info fetch was interrupted by recreation.
            // gettingTrackInfo then forces the playlist load below to use maxAge 0.
            if (pendingTrackItem != null) {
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
            // Puts the last status line back in the title view without waiting for a broadcast
            // from the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        // Get information from the intent:
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is pending only on a fresh launch that did not come from the notification. A
        // notification tap, or a restore from saved state, leaves the current playback alone.
        autoPlayPending = (savedInstanceState == null && (! fromNotification));

        // If the manager is idle, there are two paths. An expandable list is loaded from the saved
        // JSON file through the manager service; otherwise the list is built from resources here
        // and the adapter is set at once. If the manager is already busy, the activity waits for
        // its broadcast.
        if (! Radio114351_PlaylistManager.isLoading(this)) {
            boolean hasPlaylist = Playlist.isExpandable(this,
                R.array.Radio114351_track_types,
                R.array.Radio114351_track_files);
            playlistExpandable = hasPlaylist;
            if (hasPlaylist) {
                needRefreshAction = true;
                // Reload the saved playlist unless it is older than a day; while track info is
                // showing or being fetched, always reload it.
                long maxAge = 0;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    // 86,400,000 ms is 24 hours; this value is passed as the MAX_AGE_MILLISECS
                    // extra.
                    maxAge = 86400000L;
                }
                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes PlaylistManagerReceiver expand the list from resources instead.
                Intent msg = new Intent("com.mivorio.dev516441.app488490.Radio114351.PlaylistManager.action.LOAD",
                    null, this, Radio114351_PlaylistManager.class);
                msg.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME",
                    "Radio114351_playlist.json");
                msg.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(msg);
            } else {
                // Build the playlist directly from the track resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio114351/radio_playlist_21";
                // fromResources returns an expander filled from the four parallel resource arrays.
                // Its modes and owner are set before build so the resulting list carries them.
                Playlist.PlaylistExpander expanded = expander.fromResources(this,
                    R.array.Radio114351_track_files,
                    R.array.Radio114351_track_titles,
                    R.array.Radio114351_track_descriptions,
                    R.array.Radio114351_track_types);
                expanded.source = Playlist.PlaylistSource.AUTOMATIC;
                expanded.shuffleMode = defaultPlaylistMode();
                expanded.repeatMode = Playlist.RepeatMode.OFF;
                expanded.ownerClassName = getClass().getName();
                playlist = expanded.build();
                // audioService is always null this early in a new instance, so setupAdapter only
                // installs the rows here. Pending autoplay waits for onServiceConnected.
                setupAdapter();
            }
        } else {
            // The PlaylistManager will broadcast a message when it's finished loading or expanding.
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed from the resources. After recreation the
                // values restored from the bundle are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio114351_track_types,
                    R.array.Radio114351_track_files);
            }
            if (Radio114351_PlaylistManager.isExpanding(this)) {
                // If the menu does not exist yet, showRefreshAction only records the request, and
                // onCreateOptionsMenu starts the spinner later.
                showRefreshAction();
            }
        }

        // Play the music at a volume level that's independent of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the banner ad.
        LinearLayout bannerHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerHolder);

        // Remember the rotation of the screen.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is captured once, at creation.
            screenRotation = display.getRotation();
        }

        // Passing Color.WHITE selects the theme-text-color branch of applyThemeColor.
        applyThemeColor(Color.WHITE);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout bannerHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerHolder);
    }

    // A value of -1 means: take the color from the toolbar theme.
    private void applyThemeColor(int themeColor) {
        // Color.WHITE, not -1, selects the toolbar theme's text color. Any other value is used
        // directly as the accent.
        if (themeColor == Color.WHITE) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            accentColor = themeColor;
        }
        toolbarTextColor = accentColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // Derived from the themed context with accentColor as the fallback. The tints below
            // use accentColor rather than this value.
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId),
                accentColor);
        }
        ImageView fab = (ImageView) findViewById(R.id.play);
        if (fab != null) {
            // SRC_IN keeps the icon's shape but replaces all of its pixel colors with the accent.
            fab.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView fabPause = (ImageView) findViewById(R.id.pause);
        if (fabPause != null) {
            fabPause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView fabStop = (ImageView) findViewById(R.id.stop);
        if (fabStop != null) {
            fabStop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    // Send a message to the playlist manager, asking to expand the playlist from the track
    // resources.
    private void loadPlaylistFromResources() {
        Intent msg = new Intent("com.mivorio.dev516441.app488490.Radio114351.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio114351_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio114351/radio_playlist_21";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = defaultPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        // The list built here goes into the manager's static holder before the intent is sent.
        // PlaylistManagerReceiver later reads the resulting list from the same holder with
        // getLoadedPlaylist.
        Radio114351_PlaylistManager.setLoadedPlaylist(playlist);
        msg.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio114351_track_files);
        msg.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio114351_track_titles);
        msg.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio114351_track_descriptions);
        msg.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio114351_track_types);
        msg.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114351_playlist.json");
        msg.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msg);
        // Show a loading spinner.
        showRefreshAction();
    }

    // Creates the adapter if it doesn't exist yet.
    private void setupAdapter() {
        // RecyclerView is null until onCreate is finished.
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
        if (rawAdapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_radio114351));
        } else {
            PlaylistAdapter playAdapter = (PlaylistAdapter) rawAdapter;
            if (playAdapter != null) {
                playAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // If auto play is pending, and we know the track index, it takes precedence.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Play is started only when the player is stopped, or paused on a different list.
                // For example, when the service is paused in this same list, nothing is restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when the checks above skipped playback, so an explicit autoplay
                // track is tried at most once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent because the AlertDialog supplies the container; the
                // field keeps it reachable for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Clearing the flag stops onSaveInstanceState from saving a scroll
                            // position for a dialog that is closed, and stops onCreate from
                            // treating the dialog as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task, drops the pending item and removes the cached
                // dialog. The next request then builds a fresh dialog and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView heading = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (heading != null) {
                        heading.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading),
                        artistLine = trackInfoView.findViewById(R.id.artist_line);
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading),
                        albumLine = trackInfoView.findViewById(R.id.album_line);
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading),
                        yearLine = trackInfoView.findViewById(R.id.year_line);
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading),
                        shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading),
                        descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until the dialog has been laid out. An
                                // immediate scrollTo would run before the content has a height.
                                // The offset comes from a restored trackInfoScrollY, which is 0
                                // for a new dialog.
                                scrollView.post(new Runnable() {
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrackItem != null) {
                    final AudioItem trackItem = pendingTrackItem;
                    // Live streams ask the stream server for its status, except for the URI
                    // recorded in lastBadHtml. That URI gets the dialog at once with
                    // StreamInfo.empty().
                    if (trackItem.type.isLiveStream()) {
                        boolean isValidHtml = hasNewHtml(trackItem.uri);
                        if (isValidHtml) {
                            pendingTrackItem = trackItem;
                            // The listener holds this activity and the item, and reports the
                            // result back into showTrackInfo.
                            StreamInfoTask shoutcastTask = new StreamInfoTask(new Radio114351_TrackInfoLoadListener(this, trackItem));
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        // Non-stream items report their metadata through this callback. It is
                        // shared by the asset path and the URL path below.
                        final MetadataCallback urlListener = new Radio114351_MediaMetadataCallback(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(urlListener);
                            infoTask = assetTask;
                            try {
                                String uri = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "tracks" and uri "a.mp3" open "tracks/a.mp3", while a
                                // null or empty folder opens "a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                // The asset could not be opened; show what the playlist knows.
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio114351_TrackInfoErrorRunnable(this, trackItem));
                                }
                            }
                        } else {
                            UrlInfoTask urlTask = new UrlInfoTask(urlListener);
                            infoTask = urlTask;
                            urlTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // There was no track item at all:
                    if (handler != null) {
                        // The runnable holds this activity. The analytics label below marks this
                        // case as a missing AudioItem.
                        handler.post(new Radio114351_UnableToGetTrackInfoRunnable(this));
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    // Release resources that we've counted on being around while the activity was
    // resident in memory.
    @Override
    public void onDestroy() {
        // A running info task is cancelled so that its callback does not post dialogs for a
        // destroyed activity. The service connection itself was already released in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity-private file that saveListState writes through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Shuffle mode given to every new or reloaded playlist.
     */
    private Playlist.ShuffleMode defaultPlaylistMode() {
        // The order chosen from the menu (setShuffleMode) comes first.
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf needs a constant name. setShuffleMode stores mode.name(), so values written by
        // this class parse back.
        Playlist.ShuffleMode mode = (storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null),
            playerShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = playerShuffleMode;
            }
        }
        return mode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is offered, the share item is forced into the action bar with its icon.
        // Otherwise it is removed from the inflated menu.
        if (shareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A reference to the refresh item is kept so that showRefreshAction and hideRefreshAction
        // can expand and collapse it. A spinner request that arrived before the menu existed is
        // started now.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                // This screen never tracks a current track, so the goto action only shows a
                // message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                break;
            case R.id.refresh:
                handled = true;
                // The scroll row is saved before the reload so that setupAdapter can return to it
                // when the expanded list arrives.
                saveListState();
                loadPlaylistFromResources();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio114351");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                // handled stays false, so the superclass also receives this item after the mode is
                // changed and stored.
                handled = false;
                setShuffleMode(itemId == R.id.shuffle_mode_on
                    ? Playlist.ShuffleMode.SHUFFLE
                    : Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    // Maps the three menu ids to OFF, ALL_TRACKS and ONE_TRACK. The item counts as
                    // handled only when a playlist exists.
                    setRepeatMode(itemId == R.id.repeat_mode_off
                        ? Playlist.RepeatMode.OFF
                        : itemId == R.id.repeat_mode_all
                        ? Playlist.RepeatMode.ALL_TRACKS
                        : Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                handled = true;
                // The share text is built in order of preference. First comes the service's
                // now-playing text, unless it equals no_track, followed by the URI for a remote
                // item. Next comes describeItem for this list's current row. Last comes "listening
                // to <app name>".
                String desc = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    desc = describeItem(playlist.getCurrentItem());
                }
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(shareIntent);
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The mode is written into the activity's list and the service's list, which may be the same
     * object after onServiceConnected, and then persisted. defaultPlaylistMode reads the stored
     * value first on later loads.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is already in place when
                // PlaylistManagerReceiver or the indicator click reads it back.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter rather than through its playlist field. The
     * stored REPEAT_MODE is what the repeat indicator cycles from and what newly loaded lists
     * receive.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the single cached Toast gets the new text and
     * is shown again.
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

    // Save the activity state to the bundle.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes under the keys read back in onCreate. The pending item is saved only when a fetch
        // is in progress, so its absence tells onCreate that no fetch should restart.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // the bundle gets no TrackInfoScrollY key, and onCreate's default of 0 applies.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollViewAsView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollViewAsView != null) {
                    trackInfoScrollY = scrollViewAsView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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

    // Remember that the activity is about to be recreated.
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Make sure the AudioService is ready.
    @Override
    public void onStart() {
        // Binds the audio and cache services, registers the local receivers, and brings the
        // controls up to date. audioService is cleared only in onDestroy, so after a stop/start
        // cycle refreshPlaybackUi first uses the service bound earlier, before the new connection
        // arrives.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // If the audio service is not already bound, then bind to it.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            // Bind to audio service
            Intent intent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this,
                AudioService.class);
            // The extra travels with the bind intent; the same value 3 is assigned to
            // audioService.playerType throughout this class.
            intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and nulls the field again. Repeated onStart calls therefore do not
        // register twice.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114351.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114351.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114351.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Until onServiceConnected sets audioService, this returns without doing anything.
        refreshPlaybackUi();
    }

    // Save the playlist and release the service connection, receivers and views.
    @Override
    public void onStop() {
        // Saves the list, stops background work, unbinds both services, unregisters the receivers,
        // and stops the timers that refer to views. The view fields are nulled so that they are
        // looked up again after the next onStart.
        super.onStop();
        // Initiate a save of the playlist.
        if (playlistExpandable && (! Radio114351_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        // Cancel the cache sync task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Release service connections.
        if (serviceBound) {
            unbindService(playlistConnection);
            // Both flags are cleared so that the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Release receivers.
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
        if (timeCurrentView != null) {
            // progressUpdater may be queued on either view depending on whether a seek bar was
            // found, so it is removed from both.
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // onServiceConnected starts blinking again after the next onStart if still paused.
        if (blinkHelper != null) {
            if (timeCurrentView != null) {
                blinkHelper.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        // Release UI components.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    private void showRefreshAction() {
        // Before onCreateOptionsMenu has stored refreshItem, the request is only recorded.
        // onCreateOptionsMenu sees startProgressWhenReady and calls this method again.
        if (refreshItem == null) {
            startProgressWhenReady = true;
        } else { // ActionBar is ready:
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Also clears a request that is still deferred, so a menu built later does not start the
        // spinner.
        startProgressWhenReady = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for playlists that the manager loads and saves.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    // Save the changed player state.
    @Override
    public void onPause() {
        super.onPause();
        // Save the scroll position so we can come back later.
        saveListState();
        // retainingInstance is reset on every pause. onRetainCustomNonConfigurationInstance sets
        // it again when a configuration change recreates the activity.
        retainingInstance = false;
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is saved, falling back to 0 when no row is fully visible
            // (-1). For example, a list scrolled so that row 4 is the first complete row stores
            // listIndex 4.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The playback state is saved by enum name with the current index, only
                        // when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    // Once the service is bound, this helper method tells whether the service's playlist
    // is this activity's playlist.
    private boolean isPlayingCurrent() {
        // False until the service is connected and a playlist exists. The receivers, the controls
        // and prev/next all use this test to decide whether service events and actions concern
        // this list.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // At startup, bind to the service and bring the UI up to date.
    private ServiceConnection playlistConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // The service instance is taken from the binder's reference. The calls below check
            // audioService for null before using it.
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            // Initialize the UI to the player state, ready for updates.
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrent()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            // Share the playlist with the service, or adopt the service's copy if it's the same list.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service receives this activity's list. If the service already holds the
                // same list, the activity adopts the service's instance, so both share one current
                // index and state. A different list in the service is left untouched.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter is switched to the shared instance so that the rows show the
                    // service's current track.
                    PlaylistAdapter playAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playAdapter != null) {
                        playAdapter.setPlaylist(serviceList);
                    }
                }
                // Pending autoplay starts here with the same stopped/paused checks as setupAdapter.
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, a launch with AutoPlayTrack 3 into a stopped service plays row 3.
                // The same launch while this list is paused clears the request without playing.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. The audioService reference stays, and the receivers
            // keep using it until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Connect to the audio cache service and point it at its cache files.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            // The service is pointed at its shared cache file and this screen's own cache file as
            // soon as it connects.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio114351_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // pendingCacheTask is cleared along with the bound flag.
            pendingCacheTask = null;
        }
    };

    // A receiver to handle notifications to the UI, indicating a change in the state of the
    // player.
    public class AudioServiceReceiver extends BroadcastReceiver {

        // Handles these broadcasts:
        // STATE_CHANGED. Fires when the player changes state: Playing, Paused, Stopped, Preparing.
        // POSITION_CHANGED. Fires on the initial prepare or on a seek.
        // NOW_PLAYING_TEXT_CHANGED. Fires when the now playing text changes.
        // TRACK_CHANGED. Fires on the start of any track.
        // ERROR. Fires with an error message to show.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this activity's list, so
            // events from another screen's playlist do not change these controls.
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }
            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to name a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing resets the seek bar and time to zero and shows the pause button
                    // before audio starts. Playing then starts the per-second updater through
                    // refreshPlaybackUi.
                    case Preparing:
                        // This allows the player to display the initial seek bar or time field.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true); // Playing
                        if (blinkHelper != null) {
                            if (timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // Starts the seek bar & time field
                        refreshPlaybackUi();
                        updateControls(true); // Playing
                        // Stop time from blinking:
                        if (blinkHelper != null) {
                            if (timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        // Makes the time field blink
                        updateControls(false); // Not playing
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Stopped:
                        // Resets the seek bar or time field, and stops playing
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false); // Not playing
                        if (blinkHelper != null) {
                            if (timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked unless it already shows the no_track string.
                        if (statusText != null && ! statusText.
                            equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The rows' cache states follow the player.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.owner = Radio114351.this;
                cacheSyncTask.execute();
                // Refresh the list item icons.
                RecyclerView.Adapter playAdapter = recyclerView.getAdapter();
                if (playAdapter != null) {
                    playAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is nulled in onStop and looked up again here.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int thisTime = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(thisTime);
                    setTimeText(TimeFormatter.format(thisTime));
                } else {
                    // Otherwise, update the time field using the current event position
                    int thisTime = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(thisTime));
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This happens for a streaming broadcast, or when playback is stopped.
                String text = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text that arrives while the
                // player is stopped is blanked, unless the title already shows no_track. For
                // example, stopping the player after a stream title leaves the title line empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                // The error message replaces the title line; a missing message leaves the title
                // unchanged.
                String msg = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    // Broadcast receiver that is notified after attempting to activate a ringtone.
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hand a new playlist to the service. If the service plays an equal list, keep its
    // current track selected in the new list.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.ensureLoaded();
                if (! audioPlaylist.matches(playlist)) {
                    if (! audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // For example, if the service's index is 5 but its current item now sits at
                    // row 2 of the new list, row 2 becomes current. If neither lookup finds it,
                    // the index stays -1 and isValidIndex keeps the new list's own index.
                    int index = audioPlaylist.getCurrentIndex();
                    // Make sure the player points to the correct track in the new list.
                    if (index == -1 || (! AudioItem.areSame(audioPlaylist.getItem(index),
                        audioService.getCurrentItem()))) {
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
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Receiver for playlist manager broadcasts.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.Radio114351.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced below, so the test compares the service's
                // list with the list this activity was showing before the load.
                boolean transferPlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    transferPlaylist =
                        audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist);
                }
                // The stored repeat mode, default "OFF", and the shuffle order from
                // defaultPlaylistMode override whatever modes were saved inside the loaded list.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = defaultPlaylistMode();
                // The manager passes the list through a static holder. The repeat and shuffle
                // modes chosen from the menu are then applied to it.
                Playlist loadedList = Radio114351_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    setupAdapter();
                    // The list is written back straight away so that the saved file carries the
                    // modes just applied.
                    savePlaylist();
                    if (transferPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Bring the player screen up to date.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrent()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.Radio114351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is expanded from the resource arrays
                // instead, and the spinner starts.
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev516441.app488490.Radio114351.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that savePlaylist is not called here
                // because the EXPAND request carried SAVE_AFTER_EXPANDING. The spinner is hidden
                // whether or not a list was returned.
                boolean transferPlaylist = false;
                // Determine whether the new playlist should be used in the service.
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    transferPlaylist =
                        audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = defaultPlaylistMode();
                Playlist loadedList = Radio114351_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    setupAdapter();
                    if (transferPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev516441.app488490.Radio114351.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.Radio114351.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Stop the refresh spinner if expanding the playlist failed.
                String statusName = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING stops the spinner; other statuses leave the menu as it
                    // is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask pendingCacheTask;

    /**
     * Each tick flips the time text's visibility. textBlinkState starts false, so the first tick
     * makes the text invisible and the next one shows it again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(textBlinkState ? View.VISIBLE : View.INVISIBLE);
                textBlinkState = !textBlinkState;
            }
        }
    });
    /**
     * While the player is playing, this re-posts itself every 1000 ms, on the seek bar when one
     * was found and on the time text otherwise, so only one loop runs per view. It stops by itself
     * once isPlaying turns false. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else { // Only the time field, not a SeekBar, is shown
                    int time = audioService.getPosition();
                    if (time != -1) {
                        setTimeText(TimeFormatter.format(time));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play gives the service this list and starts the list's current index, or 0 with no
            // list, so the service plays what this screen shows.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio114351");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next go to the service. Otherwise
                // only the list's own cursor moves and the rows are redrawn, with no playback
                // started.
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // The toggle is based on defaultPlaylistMode, so the stored preference decides the
                // current state before the playlist field does.
                if (defaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles the stored mode from OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF.
                // The stored preference is the source, not the playlist field.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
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
            }
        }
    }

    /**
     * Puts the current list into the manager's static holder and asks the manager to write it to
     * Radio114351_playlist.json.
     */
    private void savePlaylist() {
        Intent msg = new Intent("com.mivorio.dev516441.app488490.Radio114351.PlaylistManager.action.SAVE", null, this,
            Radio114351_PlaylistManager.class);
        msg.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114351_playlist.json");
        Radio114351_PlaylistManager.setLoadedPlaylist(playlist);
        startService(msg);
    }

    /**
     * Builds "title (artist, album, year)", leaving out missing parts and their commas, and adds
     * the URI for remote items. Without a title it uses the URI alone. The result is formatted
     * into listening_to. For example, a local track with title "Song", album "LP" and year "1999"
     * gives "Song (LP, 1999)".
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist,
                    album = item.album,
                    year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0,
                    haveAlbum = album != null && album.length() > 0,
                    haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    String titleString = title + " (";
                    if (haveArtist) {
                        titleString += artist;
                        if (haveAlbum) {
                            titleString += ", " + album;
                        }
                        if (haveYear) {
                            titleString += ", " + year;
                        }
                    } else if (haveAlbum) {
                        titleString += album;
                        if (haveYear) {
                            titleString += ", " + year;
                        }
                    } else if (haveYear) {
                        titleString += year;
                    }
                    titleString += ")";
                    title = titleString;
                }
                result = title;
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    private void setTrackTitle(String text) {
        // statusText is saved in onSaveInstanceState and compared with no_track by the receiver,
        // so it is updated even when the view is not found.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static String analyticsEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void updateControls(boolean isPlaying) {
        // The pause button is shown in place of play only when the service is playing this
        // activity's list. The stop button is not changed here.
        boolean nowPlaying = isPlaying && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (nowPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (nowPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The list's current index is moved before playback starts, so the rows and any later
            // save reflect the chosen track.
            playlist.setCurrentIndex(index);
        }
        // Retrieve the Adapter from the RecyclerView
        AudioItem item;
        // The item is read through the adapter, so a row cannot start playing before setupAdapter
        // has installed one.
        PlaylistAdapter playAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playAdapter != null) {
            item = playAdapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Ask the service to play the track.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            startIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX",
                index);
            startService(startIntent);

            // Nulling the view lets refreshPlaybackUi see it as not yet looked up, so it sets the
            // title from the service's now-playing text.
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the play intent, and
            // onServiceConnected updates the UI. Otherwise the UI is updated now.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // If the service status is playing, then make sure the screen is updated with the current info
    // received from the service.
    private void refreshPlaybackUi() {
        // Does nothing unless the service is playing this list. The title is set only while
        // trackTitleView has not been looked up, so an existing title is not overwritten here.
        if (audioService != null && isPlayingCurrent()) {
            if (audioService.hasCurrentTrack()){
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                setTimeText((time != -1) ? TimeFormatter.format(time) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Any queued tick is removed before a new one is posted, so repeated calls do
                    // not create parallel one-second loops.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    @Override
    public void onItemClick(int item) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (item < 0) {
            return;
        }
        playTrack(item);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio114351");
    }

    private static boolean isStorageMounted() {
        String extStorState =
            Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as usable; a read-only mount or a missing card returns false.
        return Environment.MEDIA_MOUNTED.equals(extStorState);
    }

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;
    private boolean hasPhoneService() {
        TelephonyManager phoneService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a phone. Only PHONE_TYPE_NONE, as on
        // devices with no cellular radio, returns false, which hides and blocks the ringtone
        // option.
        return phoneService == null || phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    private boolean canWriteSettings() {
        // From API 23 the user grants write-settings access at runtime, so it is checked. Earlier
        // versions have no runtime check, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    // Shows the track info dialog for a stream on the UI thread.
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Artist, album and year stay empty for streams, so onPrepareDialog hides
                    // those three sections.
                    String title = "", artist = "", album = "", year = "", description = item.description,
                        webDescription = "";
                    if (info == null || info == StreamInfo.empty()) {
                        title = item.title;
                    } else {
                        String cr = System.getProperty("line.separator");
                        // With a song title, the heading becomes the station title, two line
                        // breaks and the song. For example "Station\n\nArtist - Song". Without one
                        // it is the station title alone.
                        title = info.getSongTitle().length() > 0
                            ? item.title + cr + cr + info.getSongTitle() : item.title;
                        // Get the metadata web info.
                        webDescription += getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + cr;
                        webDescription += getString(
                            R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.uniqueListeners) + cr;
                        webDescription += getString(R.string.metadata_peak_listeners,
                            info.peakListeners) + cr;
                        webDescription += getString(R.string.metadata_max_listeners,
                            info.maxListeners) + cr;
                        webDescription += getString(R.string.metadata_bitrate,
                            info.bitrate);
                    }
                    trackInfoTitle = title;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = webDescription;
                    trackInfoDescription = description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Send stats to analytics:
                    boolean isValidHtml = hasNewHtml(item.uri);
                    Analytics.trackEvent("Radio", "Show Track Info",
                        isValidHtml ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private boolean hasNewHtml(String uri) {
        // True for any non-null URI other than the one recorded in lastBadHtml.
        return uri != null && ! uri.equals(lastBadHtml);
    }

    /**
     * The checks run in order: storage mounted, playlist present, valid index, not a live stream,
     * and a phone radio for the ringtone type only. Each failure shows a message and returns. On
     * success SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setRingtone(int index, int type) {
        // External storage is needed to save the sound.
        if (! isStorageMounted()) {
            String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    int msgId = R.string.unable_to_set_ringtone_on_wifi;
                    Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                int msgId = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
            }
        } else {
            int msgId = R.string.error_no_playlist;
            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other value throws. Every caller
     * in this class passes one of those three constants.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    // Called when the context menu for a list item is being built.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int item) {
        if (playlist != null) {
            if (playlist.isValidIndex(item)) {
                AudioItem audioItem = playlist.getItem(item);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, item, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Create all of the selectable item lines that the user will see.
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(1, item, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, item, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, item, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, item, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist row index that onCreateItemContextMenu stored; -1 is passed
        // to the superclass.
        int itemId = item.getItemId();
        int groupId;
        AudioItem audioItem;
        if (itemId != -1) {
            switch (groupId = item.getGroupId()) {
                case 1: {
                    if (this.ringtoneEnabled) {
                        // Write-settings access is obtained first. The storage-permission step
                        // follows at once when access is already granted, or from onActivityResult
                        // after the settings screen.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                case 4: {
                    Intent shareIntent = null;
                    if (this.shareEnabled) {
                        // The chosen row is described with describeItem, falling back to
                        // "listening to <app name>" when the text is empty.
                        if (this.playlist != null) {
                            AudioItem playItem = this.playlist.getItem(itemId);
                            if (playItem != null) {
                                String nowPlaying = this.describeItem(playItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = this.getString(R.string.listening_to,
                                        AppUtils.getAppName(this, this.appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                int msgId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int msgId = R.string.error_no_playlist;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Set before showDialog because onPrepareDialog reads it to start the
                            // fetch.
                            this.pendingTrackItem = audioItem;
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            // The play intent and the playlist reload intent each get a separate
                            // request code from RequestCodes.next. PendingIntents with different
                            // request codes are not merged, so earlier ones are not replaced.
                            int cacheReceiverId = RequestCodes.next();
                            Playlist tempPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                            if (tempPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID",
                                    tempPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio114351_PlaylistManager.getActionPrefix());
                            if (title != null && ! title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio114351_PlaylistManager.createLoadIntent(this,
                                "Radio114351_playlist.json");
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // The cache service fires this PendingIntent, which starts
                            // AudioService on the chosen row with the playlist id and title. When
                            // the cache service is not bound, the same PendingIntent travels in a
                            // DOWNLOAD intent with AUTOPLAY set.
                            PendingIntent cachePendingIntent = PendingIntent.getService(this, cacheReceiverId, playIntent, 0);
                            if (cachePendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true, cachePendingIntent);
                                } else { // audioCacheService == null
                                    Intent playUriIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                    playUriIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                    playUriIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                    playUriIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT",
                                        cachePendingIntent);
                                    startService(playUriIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio114351");
                            } else {
                                int msgId = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    Intent cacheIntent = null;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        // Downloads only, with AUTOPLAY false. The bound service is called
                        // directly, and otherwise a DOWNLOAD intent is sent to the cache service.
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(audioItem.uri);
                                break;
                            }
                            cacheIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                            break;
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; without it the selection is
                    // consumed and nothing happens.
                    if (this.playlist == null || this.audioCacheService == null) break;
                    AudioItem items = this.playlist.getItem(itemId);
                    if (items == null) break;
                    this.audioCacheService.cancelDownload(items.uri);
                    break;
                }
                case 19: {
                    Intent deleteCacheIntent = null;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem == null) break;
                        // Deletes through the bound service, or otherwise through a DELETE intent
                        // for the cache service.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                            break;
                        }
                        deleteCacheIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE",
                            null, this.getApplicationContext(), AudioCacheService.class);
                        deleteCacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                        startService(deleteCacheIntent);
                        break;
                    }
                    break;
                }
                case 16: {
                    Intent playPauseIntent = null;
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        // Pause, and stop in the next case, apply only to the row that is the
                        // current track of the list the service is playing.
                        if (!isCurrent || !this.playlist.isCurrentIndex(itemId)) break;
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        playPauseIntent = new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass());
                        startService(playPauseIntent);
                        break;
                    }
                    break;
                }
                case 17: {
                    Intent stopIntent = null;
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if (!isCurrent || !this.playlist.isCurrentIndex(itemId)) break;
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        stopIntent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                        startService(stopIntent);
                        break;
                    }
                    break;
                }
                case 18: {
                    boolean needRefresh = false;
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        // For the current row the player is stopped and the saved progress reset
                        // to 0. For any other row only the progress is reset, which needs the
                        // cache service. The rows are redrawn only when something changed.
                        if (isCurrent && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            needRefresh = true;
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            }
                        } else {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                needRefresh = true;
                            }
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    // Both groups start the row through playTrack, the same path as a row tap.
                    this.playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio114351");
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Every handled group is consumed here, including groups whose checks failed and did
            // nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }
}
