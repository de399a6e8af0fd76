/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService while an AudioCacheService tracks downloaded files. The playlist is
 * either built at once from resource arrays in onCreate or, when it is expandable, loaded or
 * expanded by Radio114324_PlaylistManager, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. Service connections and receivers are set up in onStart and released in
 * onStop. Each state broadcast from the audio service updates the title, time text and buttons and
 * starts a CacheSyncTask that brings each row's cache state in line with the files and the player.
 * Track info goes from a context menu item to a progress dialog, a background task, a callback and
 * finally the info dialog. Setting a ringtone first asks for write-settings access, then storage
 * permission, keeping the request in pending fields between steps.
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
import android.support.v4.content.LocalBroadcastManager;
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

public class Radio114324 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * One checker is shared by every instance of this activity, since the field is static;
     * isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114324_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, so changing the parent list
        // needs no code change here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * Request codes 1 to 3 pick the ringtone type in requestStoragePermission and
	 * onRequestPermissionsResult. The context menu uses group ids 1 to 3 for the same three
	 * actions, but only these constants travel as permission request codes.
	 */
	private static final int RINGTONE_REQUEST_CODE = 1;
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;
    /**
     * Sent with startActivityForResult to the write-settings screen and checked in
     * onActivityResult; it must differ from the three permission request codes above.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * The same file name is handed to the playlist manager for loading in onCreate, for expanding
	 * in reloadPlaylist, for saving in savePlaylist and for the load intent attached to a
	 * download-then-play request.
	 */
	private static final String PLAYLIST_FILE_NAME = "Radio114324_playlist.json";
	/**
	 * Names the shared preferences that hold the shuffle and repeat modes; the list scroll
	 * position goes to getPreferences instead, which is a separate file private to this activity.
	 */
	private static final String STATE_PREFERENCES_NAME = "com.mivorio.dev516441.app488490.AudioActivity";
	/**
	 * Passed to preloadCache once the cache service connects, after switchCurrentFile has been
	 * called with its own file name.
	 */
	private static final String CACHE_FILENAME = "Radio114324_cache.dat";

    /**
     * True when the resource arrays say the playlist must be expanded by the playlist manager. It
     * keeps the refresh menu item, makes onStop save the playlist and onRestart refresh ads, and
     * is saved in the instance state.
     */
    private boolean playlistExpandable = false;

    /**
     * Scroll offset of the info dialog's ScrollView; read from the view in onSaveInstanceState
     * while the dialog shows and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo or one of the callbacks and read by
     * onPrepareDialog; an empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info fetch is running; onSaveInstanceState stores it under
     * "GettingTrackInfo" so onCreate knows a fetch was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Created while the activity is constructed, so its posts run on the main thread;
     * showTrackInfo and the progress dialog code post through it to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the info dialog's fields for a live stream from the item and the fetched stream info.
     * The work is posted to the handler, so a call from a task callback still shows dialogs on the
     * main thread. The task and item are cleared first, so a state save from now on no longer
     * records a fetch in progress.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (Radio114324.this.handler != null) {
            Radio114324.this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // are never up together.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    {
                        String shoutcast = "";
                        // With no info or the empty StreamInfo, only the item title is used and
                        // the shoutcast text stays empty, which hides that section in
                        // onPrepareDialog.
                        if (info != null && info != StreamInfo.empty()) {
                            String eol = System.getProperty("line.separator");
                            // Example: item title "Jazz" and song title "Blue" give "Jazz", a
                            // blank line, then "Blue"; an empty song title gives just "Jazz".
                            if (info.getSongTitle().length() > 0) {
                                trackInfoTitle =
                                    item.title + eol +
                                    eol +
                                    info.getSongTitle();
                            } else {
                                trackInfoTitle =
                                    item.title;
                            }
                            // Five lines: status, current and unique listeners, peak, maximum and
                            // bitrate. A status of 0 reads as offline and any other value as
                            // online.
                            shoutcast =
                                getString(info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = shoutcast;
                        // A stream has no artist, album or year here, so the three sections are
                        // hidden by emptying their strings.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        // The description comes from the playlist item, not from the stream info.
                        trackInfoDescription = item.description;
                    }
                    // The scroll offset is reset so the new dialog opens at its top rather than at
                    // the offset of an earlier one.
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // view only while it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    // The analytics label depends on whether the item's uri differs from the last
                    // url whose fetch failed.
                    Analytics.trackEvent("Radio", "Show Track Info",
                        isNewTrackInfoUrl(item.uri)
                            ? "Valid 7.html"
                            : "Invalid 7.html");
                }});
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs when AudioService binds: stores the service, refreshes the controls, restarts blinking
     * for a paused track of this playlist, lines up the service's playlist with this one and
     * carries out any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service is taken from the binder's serviceRef; the null checks below allow for
            // get() returning null.
            Radio114324.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Radio114324.this.audioBound = true;
            updatePlaybackUi();
            // Blinking time text marks a paused track, so it restarts only when the service is
            // paused on this activity's playlist.
            if (Radio114324.this.audioService != null &&
                isPlayingCurrentPlaylist() &&
                Radio114324.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Radio114324.this.blinkHelper != null) {
                    Radio114324.this.blinkHelper.start();
                }
            }

            // With no playlist yet, the manager is still loading and the auto-play flags stay set;
            // setupAdapter acts on them once the playlist arrives.
            if (Radio114324.this.playlist != null && Radio114324.this.audioService != null) {
                Playlist servicePlaylist = Radio114324.this.audioService.getPlaylist();
                // When the service already holds a non-empty copy of the same playlist, that
                // instance is adopted and given to the adapter, so both sides share one current
                // index and state.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio114324.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio114324.this.playlist = servicePlaylist;
                        // Each setPlaylist call in this activity is followed by playerType = 3,
                        // and this adopted playlist gets the same value.
                        Radio114324.this.audioService.playerType = 3;
                        Radio114324.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Radio114324.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio114324.this.audioService.setPlaylist(Radio114324.this.playlist);
                    Radio114324.this.audioService.playerType = 3;
                    Radio114324.this.audioService.setAutoPlay(false);
                }
                // Playing is allowed only when the service is stopped, or paused on another
                // playlist; a track paused on this playlist is left for the user to resume.
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playIt = audioService.isStopped()
                    || (audioService.isPaused() && ! playingCurrentPlaylist);
                // A track index from the launch intent wins over autoPlayFirst. Both flags are
                // cleared whether or not anything played, so a later reconnect does not start
                // playback again.
                if (Radio114324.this.autoPlayTrack >= 0) {
                    if (playIt) {
                        Radio114324.this.playTrack(Radio114324.this.autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else {
                    if (Radio114324.this.autoPlayFirst) {
                        if (playIt) {
                            playTrack(0);
                        }
                        autoPlayFirst = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; the service reference itself is dropped in
            // onDestroy.
            audioBound = false;
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is asked for before the refresh menu item exists;
     * onCreateOptionsMenu applies it once the item is found. Saved across recreation.
     */
    private boolean startProgressWhenReady = false;
    /**
     * Whether the options menu keeps the refresh item; true only for an expandable playlist, and
     * saved across recreation.
     */
    private boolean needRefreshAction = false;
	/**
	 * True only on a fresh launch that did not come from the playlist notification; it makes the
	 * first track play once the service and playlist are both ready.
	 */
	private boolean autoPlayFirst;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader infoDialog;
    /**
     * One Toast is kept and reused by showToast.
     */
    private Toast toast = null;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Last text shown as the track title; setTrackTitle records it even without a view, and it is
     * saved and reshown after recreation.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra; -1 means no track was
     * asked for.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    /**
     * When the cache service binds, it is stored and told to switch to "audio_cache.dat" before
     * preloading this activity's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio114324.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheBound is also set from bindService's return in onStart, so it is true from the
            // bind request, before this connection reports.
            Radio114324.this.cacheBound = false;
            Radio114324.this.infoDialog = null;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * True while the info dialog is meant to be up; OK and cancel clear it. It is saved, and when
     * restored it makes onCreate ask the manager for a playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Resolved lazily from AppUtils; -1 means not yet looked up.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * Both colors are replaced in applyToolbarColor, which onCreate calls with -1.
     */
    private int toolbarTextColor = -536870913;
    private int secondaryColor = -536870913;
	/**
	 * audioBound is true only after onServiceConnected; bindRequested is set when bindService is
	 * issued, so onStart does not bind again while a connection is pending. onStop clears both.
	 */
	private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * With these three flags false the context menu adds no ringtone, notification or alarm
     * entries, and their handlers do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Share is on, so each row's context menu offers it.
     */
    private boolean shareEnabled = true;
    /**
     * Keeps the share action always in the toolbar; when false the item is removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Toggled by the blink runnable on each tick to flip the time text between visible and
     * invisible.
     */
    private boolean blinkState = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The latest sync task, cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Uri of the last live stream whose info fetch failed with code -1 or -3; isNewTrackInfoUrl
     * refuses to fetch it again. Saved under "LastBad7Html", and volatile so a write on one thread
     * is seen on others.
     */
    volatile String lastBadHtmlUrl;

    /**
     * Background pass over the playlist that brings each known cache record in line with the files
     * on disk and, when the audio service is bound, with what the player is doing. doInBackground
     * reports whether any record changed, and onPostExecute then refreshes the rows. The activity
     * field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Radio114324 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Both a playlist and a bound cache service are needed; without them the task changes
            // nothing and returns false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            } else {
                // The cache and auto-download settings are read once per pass, not per item.
                boolean cacheIsEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadIsEnabled = CacheSettings.isAutoDownloadEnabled();
                // With the audio service bound, the pass also sets play states and starts queued
                // downloads; without it, only the file checks in the second loop run.
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and isCurrentlyPlayingItem is only acted on together with
                    // playingCurrentPlaylist.
                    AudioItem currentItem =
                        playingCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked for each item, so onStop's cancel ends the loop at
                    // the next item.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        boolean isCurrentlyPlayingItem = item.isSameAs(currentItem);
                        // Only uris the cache already knows are reconciled; unknown items are left
                        // to the play-state step below.
                        if (activity.audioCacheService.isItemKnown(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            // A record flagged as cached keeps its flag only if the cache is on
                            // and its file exists. Example: with the cache disabled, fileExists
                            // stays 0, so every cached flag in the playlist is cleared.
                            if (cacheItem.cached) {
                                int fileExists = 0;
                                if (cacheIsEnabled) {
                                    if (activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                        if (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))
                                                .exists()) {
                                            fileExists = 1;
                                        }
                                    }
                                }
                                if (fileExists == 0) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                int fileExists = 0;
                                if (cacheIsEnabled) {
                                    if (activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                        if (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))
                                                .exists()) {
                                            fileExists = 1;
                                        }
                                    }
                                }
                                if (fileExists != 0) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                        fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // The state comes from the record fetched above. With auto-download
                            // on, queued items start downloading, but only downloadable ones that
                            // are not live streams.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (autoDownloadIsEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                       cacheState == CacheItem.CacheState.STREAMING) {
                                if (! playingCurrentPlaylist || ! isCurrentlyPlayingItem) {
                                    activity.audioCacheService.setItemStatus(
                                        fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current item is marked STREAMING, PLAYING or PAUSED from
                        // the service state. In any other state, continue skips the status write
                        // and leaves the row as it is.
                        if (playingCurrentPlaylist && isCurrentlyPlayingItem) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (!activity.audioService.isPaused()) {
                                continue;
                            } else {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(fromUri, state);
                            changed = true;
                        }
                    }
                } else {
                    // Without the audio service only the cached-flag and DOWNLOADED checks run; no
                    // play states are set and no queued downloads start.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        if (activity.audioCacheService.isItemKnown(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.cached) {
                                int fileExists = 0;
                                if (cacheIsEnabled) {
                                    if (activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                        fileExists =
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fileName))
                                                .exists()
                                                ? 1
                                                : 0;
                                    }
                                }
                                if (fileExists == 0) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                int fileExists = 0;
                                if (cacheIsEnabled) {
                                    if (activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                        fileExists =
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fileName))
                                                .exists()
                                                ? 1
                                                : 0;
                                    }
                                }
                                if (fileExists != 0) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                        fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed to Boolean and unboxed again in onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // A task cancelled after finishing its background work must not touch the views
            // either.
            if (isCancelled()) {
                return;
            }
            boolean changed = (Boolean)result;
            if (changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private BlinkTimer blinkHelper;
	/**
	 * Replaced in onStart from PodcastPreferences each time the activity becomes visible.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Display rotation read at the end of onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;

	/**
	 * Sets up the blink timer, the control bar, the list and any saved state, then obtains the
	 * playlist in one of three ways: wait for a manager load already running, ask the manager to
	 * load an expandable playlist, or build a fixed one from resources at once. Services are bound
	 * later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio114324_activity_title);
        // blinkState starts false, so the first tick hides the time text and the next shows it
        // again.
        blinkHelper = new BlinkTimer(new Runnable() {

            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    if (blinkState) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkState = !blinkState;
                }
            }
        });
        // The control bar is inflated into the music_controls stub. With NO_ID the inflated root
        // keeps whatever id its layout gives it instead of taking one from the stub; if inflation
        // returns null the stub is hidden.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only after the stub is inflated; a layout without one leaves
        // that field null and the button gets no listener.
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
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
		// it can skip relayout on updates.
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean gettingTrackInfo = false;
        // These keys match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtmlUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a fetch was running when the activity went away; below it forces
            // a fresh playlist load with a max age of 0.
            if (trackInfoItem != null) {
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
            // The restored title is shown at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean playlistNotificationClicked = false;
        final Intent launchIntent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity does not play
        // the requested track again.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            playlistNotificationClicked =
                launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch from the launcher gives true; a fresh launch from the
        // notification gives false; any recreation gives false.
        autoPlayFirst = savedInstanceState == null && !playlistNotificationClicked;
        // The manager is already loading this playlist, so no new request is sent; its
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will deliver the playlist.
        if (Radio114324_PlaylistManager.isLoading(this)) {
            // Expandability is worked out only on a fresh start; after recreation the saved values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio114324_track_types,
                        R.array.Radio114324_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio114324_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Radio114324_track_types,
                    R.array.Radio114324_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; it becomes 0 when the info dialog
                // is showing or a fetch was in progress.
                long maxAgeMillis = 1000L * 60L * 60L * 24L;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                // The manager loads the playlist file and answers with PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
                Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114324.PlaylistManager.action.LOAD",
                    null, this, Radio114324_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME",
                    PLAYLIST_FILE_NAME);
                intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAgeMillis);
                startService(intent);
            } else {
                // A playlist that needs no expansion is built here from the resource arrays and
                // shown at once; the service is normally not bound yet, so auto-play waits for
                // onServiceConnected.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio114324/radio_playlist_8";
                builder = builder.fromResources(this,
                    R.array.Radio114324_track_files,
                    R.array.Radio114324_track_titles,
                    R.array.Radio114324_track_descriptions,
                    R.array.Radio114324_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // At this point both playlist and audioService are still null, so the mode is the
                // stored preference or, when none is stored, SEQUENTIAL.
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the owner, the same value reloadPlaylist uses, so both ways of
                // building give the playlist one owner.
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                setupAdapter();
            }
        }
        // The hardware volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The banner goes into contentAdLayout; onDelayedAdLoad loads it again later.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

	/**
	 * Reads the player type, binds the audio and cache services if needed, registers the three
	 * local receivers and refreshes the controls. Everything set up here is undone in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // Both flags must be false, so a bind already in flight is not repeated before its
        // connection arrives.
        if (audioBound == false && bindRequested == false) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev516441.app488490.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound comes from bindService's result, so a failed bind leaves it false and
            // onStart tries again next time.
            cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field back to null, so registrations stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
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
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev516441.app488490.Radio114324.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114324.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114324.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Has no effect until the audio service is bound and playing this playlist.
        updatePlaybackUi();
	}

    /**
     * Ids of the managed dialogs used with showDialog and removeDialog: 2 is the info dialog and 3
     * the progress dialog shown while info is fetched.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Builds the two managed dialogs. Cancelling the progress dialog stops the fetch; the info
     * dialog's OK and cancel both end the showing state.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The task and item are cleared too, so a later state save does not record
                        // a fetch that was cancelled.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }});
                break;
            case TRACK_INFO_DIALOG_ID:
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView =
                    inflater.inflate(R.layout.audio_track_info, null);
                dialog =
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // Clearing the flag stops onCreate from treating the dialog as
                                // open after recreation, and stops onSaveInstanceState from saving
                                // its scroll offset.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, fills the kept view from the trackInfo fields. For the progress dialog,
     * starts the fetch that suits the item: stream info for live streams, or metadata from an
     * asset or a url. Each fetch's callback later fills the fields and shows the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case TRACK_INFO_DIALOG_ID:
                // Nothing is filled unless the dialog is meant to be showing and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    final View infoView = trackInfoView;

                    final TextView titleText =
                        (TextView)infoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle;
                        // A null or empty title shows the track_has_no_title string instead.
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);

                        }
                        titleText.setText(title);
                    }
                    View artistHeading =
                        infoView.findViewById(R.id.artist_heading);
                    View artistLine =
                        infoView.findViewById(R.id.artist_line);
                    TextView artistText =
                        (TextView)infoView.findViewById(R.id.artist_text);
                    // Each section has a heading, a divider line and a text; all three are hidden
                    // together when the value is null or empty and shown together otherwise.
                    // Album, year, shoutcast and description follow the same pattern.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View albumHeading =
                        infoView.findViewById(R.id.album_heading);
                    View albumLine =
                        infoView.findViewById(R.id.album_line);
                    TextView albumText =
                        (android.widget.TextView)infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View yearHeading =
                        infoView.findViewById(R.id.year_heading);
                    View yearLine =
                        infoView.findViewById(R.id.year_line);
                    TextView yearText =
                        (TextView)infoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View shoutcastHeading =
                        infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                        infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                        (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View descriptionHeading =
                        infoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                        infoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                        (TextView)infoView.findViewById(R.id.description_text);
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
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable so it runs after the
                            // text has been laid out; before layout scrollTo would have no content
                            // to move over.
                            final ScrollView scrollView =
                                (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }});
                            }
                        }
                    }
                }
                break;
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                // With no item there is nothing to fetch, so only a toast is shown and an error
                // event is logged.
                final AudioItem item = trackInfoItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Toast.makeText(Radio114324.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                            }});
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                    break;
                }
                // For a live stream, a uri that failed before is not fetched again; showTrackInfo
                // with the empty info shows just the title and description.
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfoUrl(item.uri)) {
                        // trackInfoItem is set so a state save during the fetch records it.
                        trackInfoItem = item;
                        TrackInfoDownloadListener loader = new TrackInfoDownloadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(loader);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // For other items, metadata is read by a task that reports through
                    // TrackInfoMetadataCallback.
                    trackInfoItem = item;
                    TrackInfoMetadataCallback loader = new TrackInfoMetadataCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(loader);
                        trackInfoTask = task;
                        try {
                            String assetFileName = item.uri;
                            // Example: playlist folder "radio" and uri "a.mp3" give "radio/a.mp3";
                            // a null or empty folder leaves "a.mp3".
                            String assetFolderName = playlist != null ? playlist.folder : null;
                            String assetPath =
                                assetFolderName == null ||
                                "".equals(assetFolderName)
                                ? assetFileName
                                : assetFolderName + "/" + assetFileName;
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        } catch (IOException eio) {
                            eio.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }});
                            }
                        }
                    } else {
                        // Non-asset items are read from their uri by UrlInfoTask.
                        UrlInfoTask task = new UrlInfoTask(loader);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
                break;
        }
    }

    /**
     * Returns false for a null url and for the url that last failed. Example: lastBadHtmlUrl "u1"
     * gives false for "u1" and true for "u2".
     */
    private boolean isNewTrackInfoUrl(String url) {
        if (url != null && !url.equals(lastBadHtmlUrl)) {
            return true;
        }
        return false;
    }

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Saves the track info state, the refresh flags and the title text under the keys onCreate
	 * reads back.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // The item is written only while a fetch is running; its absence tells onCreate that none
        // was.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtmlUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog shows; otherwise the
        // key is absent and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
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

    /**
     * A backgroundColor of -1 leaves the control bar's color alone; any other value also paints
     * music_controls. The text color always goes to applyToolbarColor, where -1 means taking it
     * from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    private boolean retainingInstance;

    /**
     * Marks that the activity is kept across a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Works out the text color, from the argument or from the toolbar theme when it is -1, derives
     * secondaryColor from the theme's accent, and tints the control views. Example: -1 with no
     * toolbar_theme attribute leaves toolbarTextColor at its previous value.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int toolbarTheme =
                ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor =
                    ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }
        // secondaryColor falls back to the text color and is replaced by the theme's accent when a
        // toolbar theme exists.
        secondaryColor = toolbarTextColor;
        int toolbarTheme =
            ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor =
                ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme),
                    toolbarTextColor);
        }
        ImageView playView =
            (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView =
            (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        // These locals shadow the fields of the same names, so tinting does not change which views
        // the fields cache.
        TextView trackTitleView =
            (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarTextColor);
        }
        TextView timeCurrentView =
            (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(toolbarTextColor);
        }
        ImageView stopView =
            (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

	@Override
	public void onPause() {
		super.onPause();
        // The scroll position and playback state are written on every pause, so
        // restoreScrollPosition finds them after the activity returns.
        savePlaybackState();
        retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for an expandable playlist.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

	/**
	 * Tears down in reverse of onStart: saves an expandable playlist unless the manager is already
	 * saving, cancels the sync task, unbinds both services, unregisters the receivers, stops the
	 * progress ticks and drops cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
        if (playlistExpandable) {
            if (! Radio114324_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
		// Only a completed bind is undone; bindRequested is reset with it so the next onStart
		// binds again.
		if (audioBound) {
            unbindService(audioConnection);
			audioBound = false;
            bindRequested = false;
		}
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // progressRunnable may be queued on either view, so it is removed from both.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        // With trackTitleView null, the next updatePlaybackUi writes the title again and
        // setTrackTitle looks the view up afresh.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
	}

	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	/**
	 * Cancels any running fetch and stops blinking before the activity goes; the service reference
	 * is dropped before super.onDestroy.
	 */
	@Override
	public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        audioService = null;
		super.onDestroy();
	}

    @Override
    protected void onUserLeaveHint() {}

	@Override
    protected void setContentView() {
		// Every screen of this activity uses the audio_main layout.
		setContentView(R.layout.audio_main);
    }

	@Override
    public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Keeps the share item always in the toolbar, and keeps the refresh item only when
	 * needRefreshAction is set. A refresh progress asked for before the menu existed is applied
	 * here, now that the item can be found.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            // The refresh item is kept in a field so showRefreshProgress and hideRefreshProgress
            // can expand and collapse it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Handles the toolbar and overflow items; anything not handled here goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
		switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position and playback state are saved before the playlist is replaced
                // by the expanded one.
                savePlaybackState();
                reloadPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio114324");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
			// The repeat items need a playlist; without one they fall through to the superclass.
			case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
				break;
			case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
			case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
				break;
			// The shuffle items do not need a playlist and are not marked handled, so the
			// superclass also sees them.
			case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.share:
                {
                    String playing = "";
                    // With a current track in the service, the text is the now-playing text
                    // (skipped when it equals the no_track string) plus the uri of a remote item.
                    // Otherwise the playlist's current item is used; with neither, the app name is
                    // shared.
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                            playing = getString(R.string.listening_to, title);
                        }
                        AudioItem streamItem = audioService.getCurrentItem();
                        if (streamItem != null && streamItem.isRemote()) {
                            if (playing.length() > 0) {
                                playing += " ";
                            }
                            playing += streamItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        playing = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    if (playing.length() == 0) {
                        playing =
                            getString(R.string.listening_to,
                                AppUtils.getAppName(this, appNameResId));
                    }
                    String shareString = playing;
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareString);
                    startActivity(intent);
                    handled = true;
                }
                break;
            // Stop goes through the service's stop action as a started command, not as a direct
            // call.
            case R.id.stop:
				if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
				}
                handled = true;
                break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (0 <= position) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio114324");
        }
    }

    /**
     * The group id picks the action and the item id carries the row position, which
     * onContextItemSelected reads back. Track info is offered only for a non-null item, and the
     * ringtone entry only on a device that can make calls.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isVoiceCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the item id as the row position and the group id as the action. Groups 1 to 4 and 6
     * match the entries built in onCreateItemContextMenu; groups 11 to 19 are handled here as
     * well; anything else goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean handled = false;
        if (-1 != position) {
            int group = item.getGroupId();
            switch (group) {
                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings access comes first: with it, the storage step runs at
                        // once; without it, the settings screen opens and onActivityResult
                        // continues with the storage step.
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_REQUEST_CODE, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_REQUEST_CODE, position);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareEnabled) {
                        // Shares the selected row's text, or a toast explains why there is nothing
                        // to share.
                        String playing = "";
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                playing = buildNowPlayingText(shareItem);
                                if (playing.length() == 0) {
                                    playing = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                                }
                                final String kShareMimeType = "text/plain";
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType(kShareMimeType);
                                intent.putExtra(Intent.EXTRA_TEXT, playing);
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
                    handled = true;
                    break;
                // Downloads the item and plays it when done. The PLAY intent is wrapped in a
                // PendingIntent for the cache service to send after the download, and carries a
                // pending load intent so the service can reload this playlist. Each PendingIntent
                // gets its own request code from RequestCodes.next(), because PendingIntents whose
                // intents match and share a request code are treated as the same one.
                case 11: {
                        if (playlist != null) {
                            AudioItem fallbackItem = playlist.getItem(position);
                            if (fallbackItem != null && fallbackItem.isDownloadable() && ! fallbackItem.type.isLiveStream()) {
                                int autoPlayRequestCode = RequestCodes.next();
                                Playlist pl = playlist;
                                String itemTitle = fallbackItem.title;
                                Intent fallbackPlayIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);
                                fallbackPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", position);
                                fallbackPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                                if (pl != null) {
                                    fallbackPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", pl.id);
                                }
                                fallbackPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114324_PlaylistManager.getActionPrefix());
                                if (itemTitle != null && ! itemTitle.isEmpty()) {
                                    fallbackPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", itemTitle);
                                }
                                Intent loadPlaylistIntent = Radio114324_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                                fallbackPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                                PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, fallbackPlayIntent, 0);
                                if (autoPlayIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes by a started DOWNLOAD intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(fallbackItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        final String kActionDownload = "com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD";
                                        Intent intent = new Intent(kActionDownload, null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", fallbackItem.uri);
                                        intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Radio", "Play", "Radio114324");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Downloads without playing; only downloadable items that are not live streams
                // qualify.
                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isDownloadable() && ! downloadItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                final String kActionDownload = "com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD";
                                Intent intent = new Intent(kActionDownload, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(downloadItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                // A download can only be cancelled through a bound cache service.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem cancelItem = playlist.getItem(position);
                            if (cancelItem != null) {
                                audioCacheService.cancelDownload(cancelItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio114324");
                    handled = true;
                    break;
                // Pause applies only when the row is the current track of the playlist the service
                // is playing.
                case 16:
                {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    return true;
                }
                // Stop, with the same current-track check as pause.
                case 17:
                {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    return true;
                }
                // Resets the row's saved progress to 0. For the current track of the playing
                // playlist, playback is stopped first; the rows are refreshed only when something
                // changed.
                case 18:
                    boolean updated = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    String uri = playlist.getUri(position);
                                    audioCacheService.setItemProgress(uri, 0);
                                }
                                updated = true;
                            } else {
                                if (audioCacheService != null) {
                                    String uri = playlist.getUri(position);
                                    audioCacheService.setItemProgress(uri, 0);
                                    updated = true;
                                }
                            }
                            if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached file directly when bound, otherwise through a started DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem deleteCacheItem = playlist.getItem(position);
                        if (deleteCacheItem != null) {
                            if (audioCacheService == null) {
                                final String kActionDelete = "com.mivorio.dev516441.app488490.AudioCache.action.DELETE";
                                Intent intent = new Intent(kActionDelete, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", deleteCacheItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(deleteCacheItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Only sets the item and opens the progress dialog; onPrepareDialog starts the
                // actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem trackInfoAudioItem = playlist.getItem(position);
                        if (trackInfoAudioItem != null) {
                            trackInfoItem = trackInfoAudioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
		return handled;
	}

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
     * The template playlist is handed over through the manager's static current playlist before
     * the service starts; the answer comes as PLAYLIST_EXPANDED.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114324.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio114324_PlaylistManager.class);
        // Path, source, modes and owner must match the playlist built in onCreate so both ways give
        // the same playlist identity.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio114324/radio_playlist_8";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio114324_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio114324_track_files);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio114324_track_titles);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio114324_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio114324_track_types);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter or gives it the new playlist, restores the scroll position, then runs
     * any pending auto-play. Without a bound service, auto-play stays pending for
     * onServiceConnected.
     */
    private void setupAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio114324));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            boolean playIt = false;
            // Example: autoPlayTrack 2 with the service paused on another playlist plays track 2;
            // paused on this playlist, nothing plays, but the request is still cleared.
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playIt = true;
                } else {
                    if (audioService.isPaused()) {
                        if (! playingCurrentPlaylist) {
                            playIt = true;
                        }
                    }
                }
                if (playIt) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing was asked for, so there is nothing to play.
                if (! autoPlayFirst) {
                    return;
                }
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playIt = true;
                } else {
                    if (audioService.isPaused()) {
                        if (! playingCurrentPlaylist) {
                            playIt = true;
                        }
                    }
                }
                if (playIt) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Key under which setShuffleMode stores the mode name.
     */
    private static final String PLAYLIST_MODE_PREFS_KEY = "PLAYLIST_MODE";

    private Playlist.ShuffleMode getPlaylistMode() {
        // The order chosen from the menu (setShuffleMode) comes first.
        String storedMode = getAudioPreferences().getString(PLAYLIST_MODE_PREFS_KEY, null);
        // The stored value is written with name(), so valueOf gets a matching constant name; an
        // unknown name would make valueOf throw IllegalArgumentException.
        Playlist.ShuffleMode shuffleMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        // Without a stored mode, the current playlist's mode comes next, then the service's, and
        // SEQUENTIAL last.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(STATE_PREFERENCES_NAME, MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved by savePlaybackState, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs =
            getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex =
                prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, along with the
     * playlist's playback state and current index. commit writes the values at once, before
     * onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs =
                getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Key under which setRepeatMode stores the mode name; the repeat button and the playlist
     * receivers read it with "OFF" as default.
     */
    private static final String REPEAT_MODE_PREFS_KEY = "REPEAT_MODE";

    /**
     * Applies the mode to the service and to the playlist, stores it, and shows the message when
     * one is given; the menu items pass null, so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFS_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * False when the service is not bound or there is no playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The one Toast is reused, so quick taps replace the text instead of queueing several toasts.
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
     * Handles the control bar buttons. Play, pause and stop go to the service as started commands;
     * next and previous go to the service only when it plays this playlist, and otherwise just
     * move this playlist's index.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            switch (viewId) {
                case R.id.play: {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                            // Plays the playlist's current index, or index 0 when there is no
                            // playlist.
                            int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                            startService(intent);
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio114324");
                        }
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        // The service plays something else, so only the local index moves and the
                        // rows are refreshed to show it.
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
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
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
                case R.id.indicator_shuffle:
                {
                    // Toggles between SEQUENTIAL and SHUFFLE starting from the mode
                    // getPlaylistMode reports.
                    Playlist.ShuffleMode mode = getPlaylistMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
                case R.id.indicator_repeat:
                {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the stored
                    // mode or OFF when none is stored.
                    Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString(REPEAT_MODE_PREFS_KEY, "OFF"));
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
                break;
            }
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be a different
     * object, stores it for getPlaylistMode, and shows the message when given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFS_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A missing TelephonyManager counts as capable; only a phone type of NONE counts as not.
     */
    private boolean isVoiceCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the request in the pending fields, then either sets the sound at once when storage
     * permission is held, shows the rationale dialog, or asks the system. The type parameter is
     * the row position.
     */
    private void requestStoragePermission(final int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog asks again on OK; cancel, the negative button and back all
            // clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio114324.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    }
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                            }
                        }},
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }});
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission is already held, so the sound is set now and the pending request is
            // cleared.
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    setRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
             pendingRequestCode = -1;
             pendingRequestType = -1;
        }
    }

    /**
     * -1 means no request is pending. pendingRequestType holds the row position despite its name.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Only the first grant result is checked. The pending fields are cleared after any result,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Back from the write-settings screen: if access is now granted, the storage step runs with
     * the recorded request; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (WRITE_SETTINGS_REQUEST_CODE == requestCode) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1) {
                    if (pendingRequestType != -1) {
                        requestStoragePermission(pendingRequestCode, pendingRequestType);
                    }
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Below API 23 the permission is granted at install time, so no check is needed.
        if (Build.VERSION.SDK_INT < 23) return true;
        return Settings.System.canWrite(this);
    }

    /**
     * Records the request, then explains why write-settings access is needed; OK opens the system
     * screen for this package, and the result comes back to onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRequestType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + WRITE_SETTINGS_PACKAGE_NAME));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                    }
                }},
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }});
    }

    private static final String WRITE_SETTINGS_PACKAGE_NAME = "com.mivorio.dev516441.app488490";

    /**
     * OK and Cancel share one click listener, which tells them apart by the button value it
     * receives; back and outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener okClickListener,
        DialogInterface.OnCancelListener cancelClickListener) {
        new AlertDialog.Builder(Radio114324.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okClickListener)
            .setNegativeButton(android.R.string.cancel, okClickListener)
            .setOnCancelListener(cancelClickListener)
            .create()
            .show();
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist, that the
     * position is valid, that the item is not a live stream, and, for a ringtone, that the device
     * can make calls. Only then does it start SetRingtoneService with the item, the playlist
     * folder and the type; each failed check shows a toast.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ringtoneItem = null;
                boolean ok = playlist.isValidIndex(position);
                if (ok) {
                    ringtoneItem = playlist.getItem(position);
                }
                if (ringtoneItem != null) {
                    if (ringtoneItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG).show();
                    } else if ((! isVoiceCapable()) && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, typeName),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * If the menu item does not exist yet, the flag stays set and onCreateOptionsMenu shows the
     * progress later.
     */
    private void showRefreshProgress() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            startProgressWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * The flag is cleared either way, so a pending start is dropped too.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114324.PlaylistManager.action.SAVE",
            null, this, Radio114324_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // The manager takes the playlist from its static current playlist, so it is set before the
        // service starts.
        Radio114324_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different playlist, whatever matches neither the current
        // playlist nor the new one, it is left alone. When the new playlist replaces the service's
        // one, the service's current item is found again in it and its playback state is copied
        // over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service's index is 3, but its item 3 is not the item it plays
                    // because the list changed; the playing item is then looked up in the new
                    // list, by item and then by uri, and found at 5 becomes the new index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that is not found stays -1 and is not applied.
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
     * Refreshes the title, the time text and the buttons, but only while the service plays this
     * playlist. The title is written only when trackTitleView is null, which happens after onStop
     * or playTrack. Progress ticks start when it is playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // The runnable is removed before it is posted, so repeated calls keep one tick
                    // chain instead of stacking several.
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
     * Updates the seek bar and the time text from the service's position and posts itself again
     * after 1000 ms while playing; a position of -1 shows "0:00". It uses the seek bar when there
     * is one, otherwise the time text view.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
                return;
            }
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                setTimeText(TimeFormatter.format(seekPosition));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                timeCurrentView.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * The view is looked up lazily and cached; a layout without it makes this a no-op.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // The text is recorded before any view lookup, so it is saved and restored even when no
        // title view exists.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Sets the current index, then, when the adapter has an item at that index and the service is
     * bound, hands the service this playlist and sends PLAY with the index. Clearing
     * trackTitleView makes updatePlaybackUi write the new title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem =
            (adapter != null) ? adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // If the bind is not complete, the same intent is also used to bind, and
            // onServiceConnected refreshes the controls.
            if (! audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Pause shows only while playing this activity's playlist; otherwise play shows. Example: the
     * service playing another playlist gives play visible and pause hidden.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean onCurrentPlaylist = false;
        if (playing) {
            if (isPlayingCurrentPlaylist()) {
                onCurrentPlaylist = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (onCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (onCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Handles playback broadcasts from the audio service, ignoring all of them unless it is bound
	 * and playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if (isPlayingCurrentPlaylist() == false) {
                return;
            }
            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateString);
                // Preparing and Playing show steady time text, Stopped resets the bar and time,
                // and Paused starts blinking.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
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
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            if (timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // A stopped player clears the title, unless it already shows the no_track
                        // text.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null) {
                            if (timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                }
                // The rows' cache states follow the player.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Radio114324.this;
                cacheSyncTask.execute();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up lazily; without one only the time text is updated.
                if (seekBar == null) {
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying_text = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. When the player is stopped and the
                // title already shows something other than no_track, the new text is replaced by
                // an empty title.
                if (nowPlaying_text == null || nowPlaying_text.length() == 0) {
                    nowPlaying_text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying_text = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying_text);
            } else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the track title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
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
     * Builds share text for an item, always wrapped in the listening_to string. A null item, or
     * one with neither title nor uri, still gives listening_to formatted with an empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String trackTitle = item.title;
            // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)",
            // followed by " " and the uri when it is shareable. With no title only the uri is
            // used.
            if (trackTitle != null && trackTitle.length() > 0) {
                nowPlaying = trackTitle;
                String artistName = item.artist;
                String albumName = item.album;
                String trackComment = item.year;
                boolean hasArtistName = artistName != null && artistName.length() > 0;
                boolean hasAlbumName = albumName != null && albumName.length() > 0;
                boolean hasTrackComment = trackComment != null && trackComment.length() > 0;
                if (hasArtistName || hasAlbumName || hasTrackComment) {
                    nowPlaying += " (";
                    if (hasArtistName) {
                        nowPlaying += artistName;
                        if (hasAlbumName) {
                            nowPlaying += ", " + albumName;
                        }
                        if (hasTrackComment) {
                            nowPlaying += ", " + trackComment;
                        }
                    } else {
                        if (hasAlbumName) {
                            nowPlaying += albumName;
                            if (hasTrackComment) {
                                nowPlaying += ", " + trackComment;
                            }
                        } else {
                            if (hasTrackComment) {
                                nowPlaying += trackComment;
                            }
                        }
                    }
                    nowPlaying += ")";
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces this
     * activity's one, a missing file triggers an expansion, and an expansion error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.Radio114324.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is given the new playlist below only when it exists and holds no
                // playlist or the same one.
                boolean update = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    update = false;
                }
                // The stored repeat mode and the chosen shuffle mode override whatever the loaded
                // playlist carried.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString(REPEAT_MODE_PREFS_KEY, "OFF"));
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist sourcePlaylist = Radio114324_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    // Takes the manager's playlist with the chosen repeat and shuffle modes,
                    // lines up the service, rebuilds the list (which may auto-play) and saves it
                    // back.
                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (update) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // As in onServiceConnected, a paused track of this playlist makes the time
                    // text blink.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.Radio114324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist file, the playlist is built by expansion instead.
                reloadPlaylist();
            } else if ("com.mivorio.dev516441.app488490.Radio114324.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the load case, except the playlist is not saved here, since
                // reloadPlaylist asked the manager to save after expanding, and the progress is
                // hidden even when no playlist came back.
                boolean update = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    update = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString(REPEAT_MODE_PREFS_KEY, "OFF"));
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist sourcePlaylist = Radio114324_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (update) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev516441.app488490.Radio114324.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.Radio114324.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING is acted on; other statuses leave the progress showing.
                    PlaylistStatus playlistManagerStatus = PlaylistStatus.valueOf(status);
                    switch (playlistManagerStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows the info dialog with only the title and description after an asset could not be read.
     * It touches dialogs directly, so it must run on the main thread.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Radio114324 radio;
        final AudioItem item;

        TrackInfoErrorRunnable(Radio114324 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            radio.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
            radio.trackInfoTask = null;
            radio.trackInfoItem = null;
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(TRACK_INFO_DIALOG_ID);
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Fills the info fields from metadata read for a file or asset and shows the info dialog; null
     * metadata leaves artist, album and year empty. Unlike showTrackInfo it does not post to the
     * handler, so it relies on being called on the main thread.
     */
    static final class TrackInfoMetadataCallback implements MetadataCallback {
        final Radio114324 radio;
        final AudioItem item;

        TrackInfoMetadataCallback(Radio114324 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onMetadata(MediaMetadata metadata) {
            radio.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
            radio.trackInfoTask = null;
            radio.trackInfoTitle = item.title;
            if(metadata != null) {
                radio.trackInfoArtist = metadata.artist;
                radio.trackInfoAlbum = metadata.album;
                radio.trackInfoYear = metadata.year;
            } else{
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.trackInfoItem = null;
            radio.showDialog(TRACK_INFO_DIALOG_ID);
            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Closes the progress dialog and reports that no track info could be read.
     */
    static final class UnableToGetTrackInfoRunnable implements Runnable {
        final Radio114324 radio;

        UnableToGetTrackInfoRunnable(Radio114324 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives a live stream's info task result. Success goes to showTrackInfo, which posts to the
     * main thread; an error with code -1 or -3 records the url so it is not fetched again, while
     * other codes leave lastBadHtmlUrl unchanged.
     */
    static final class TrackInfoDownloadListener implements StreamInfoTask.Callback {
        final Radio114324 radio;
        final AudioItem item;

        TrackInfoDownloadListener(Radio114324 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onStreamInfo(StreamInfo result) {
            radio.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String url, int errorCode) {
            if (errorCode == -1 || errorCode == -3) {
                radio.lastBadHtmlUrl = url;
            }
        }
    }
}
