/*
 * Shows a radio playlist, plays it through a bound AudioService, and tracks downloads through a
 * bound AudioCacheService. onCreate lays out the control bar and either asks
 * Radio114381_PlaylistManager to load or expand the playlist or builds it straight from resource
 * arrays. onStart binds both services and registers three local broadcast receivers, and onStop
 * releases them again. Playlist broadcasts replace the shared playlist field and pass it to the
 * service through syncServicePlaylist. Playback broadcasts update the title, time, seek bar and
 * buttons, and start a CacheSyncTask that brings each row's cache state into line. Context-menu
 * entries lead to ringtone setting with permission steps, sharing, a track-info dialog, and cache
 * actions.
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

import com.mivorio.dev516441.app488490.Playlist.RepeatMode;
import com.mivorio.dev516441.app488490.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio114381 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * isToolbarEnabled returns this flag, and nothing in this class assigns it, so the toolbar is
     * reported as enabled unless other code changes the static.
     */
    private static boolean enabled = true;

    /**
     * Ids passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on
     * them; any other id goes to the superclass.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final String EVENT_CATEGORY = "Radio";
    private static final String EVENT_FOLDER = "Radio114381";
    /**
     * Name of the shared-preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate
     * from getPreferences, which holds the scroll index and playback keys below.
     */
    private static final String PREFS_NAME = "com.mivorio.dev516441.app488490.AudioActivity";
    /**
     * Keys in the activity-private preferences written by savePlaybackState. restoreScrollPosition
     * reads back the list index.
     */
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYBACK = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    /**
     * Intent extra holding the row to play once the service and playlist are both ready. The
     * default of -1 means no specific row.
     */
    private static final String AUTO_PLAY_TRACK_INDEX = "AutoPlayTrack";
    /**
     * One file name is used for loading, saving and expanding, so all three manager actions read
     * and write the same stored playlist.
     */
    private static final String PLAYLIST_FILE = "Radio114381_playlist.json";
    private AudioService audioService;
    /**
     * serviceBinding marks a bind that has been requested but not yet connected, so onStart and
     * playTrack do not bind a second time. serviceBound becomes true only in onServiceConnected.
     */
    private boolean serviceBinding = false, serviceBound;
    /**
     * Resolved to the app-name resource in onCreate while it is still -1. The share actions use it
     * as fallback text when no track text exists.
     */
    int stationResId = -1;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Ringtone request waiting on a permission step. The type is 1, 2 or 3 and the index is a row
     * position; -1 in either means nothing is pending. Every cancel, deny or completion path
     * resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Set by applyToolbarColors. The icons and labels in the control bar are tinted with
     * toolbarColor.
     */
    private int toolbarColor = -536870913;
    private int toolbarTint = -536870913;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Current phase of the blink; the blinker runnable flips it on each tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created when the activity is constructed, which happens on the main thread, so runnables
     * posted here from fetch callbacks touch dialogs on that thread.
     */
    private final Handler handler = new Handler();

    // UI
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView timeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshItem;
    /**
     * True when refresh progress was asked for before the options menu existed.
     * onCreateOptionsMenu shows the progress then, and the flag survives recreation through the
     * saved state.
     */
    private boolean progressWhenReady;
    /**
     * Start-up auto-play request. autoPlayIndex comes from the launch intent and autoPlayPending
     * means play row 0. Whichever of onServiceConnected or refreshPlaylistView first has both a
     * playlist and a service consumes and clears them.
     */
    private int autoPlayIndex = -1;
    private boolean autoPlayPending;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * playlistExpandable is true when the track resources need expansion by the playlist manager.
     * needRefresh decides whether the options menu keeps the refresh item. Both are saved across
     * recreation.
     */
    private boolean playlistExpandable;
    private boolean needRefresh;
    private boolean retainingInstance;
    /**
     * List shown by the adapter. It can be replaced by a manager broadcast or by the service's own
     * copy when both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Texts the track-info dialog shows. showTrackInfo fills them, onPrepareDialog reads them, and
     * they are saved across recreation so a dialog that was open can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Row whose info is being fetched or is about to be. onPrepareDialog starts the fetch from it.
     * While it is non-null at creation, onCreate asks the manager for a load with max age 0.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask fetchTask;
    int trackInfoScrollY;

    private View trackInfoView;
    /**
     * URI of the last live stream whose stats came back null or empty. hasNewBadHtml compares
     * against it so that stream is not queried again. It is volatile because the fetch callback
     * writes it.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment the info dialog is shown until its OK button or cancel clears it.
     * onSaveInstanceState also records the dialog's scroll offset while it is set.
     */
    boolean showingTrackInfo;
    private int toolbarSwatch;
    /**
     * Last text passed to setTitleText. The Stopped and now-playing-text branches compare it with
     * the no_track string, and it is saved across recreation.
     */
    private String statusText;

    /**
     * Set in cacheConnection. The context-menu cache actions use the bound service when it is
     * present and otherwise fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private TrackInfoLoader cacheHandle;

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks are ignored until timeView has been found. The visibility applied is the phase
            // before the flip: with the phase false, a tick hides the time and sets the phase
            // true, and the next tick shows it again.
            if (timeView != null) {
                if (timeBlinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Lowercases the category and appends a suffix, so "Radio" gives "radio_event".
     */
    private static String getEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114381_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return enabled;
    }

    /**
     * Empty receiver; onStart registers no filter for this class.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * onStart registers this for the ringtone service's RINGTONE_SET and ERROR actions, and onStop
     * unregisters it.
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
     * Handles the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist with the saved repeat and shuffle modes, NOT_LOADED falls back to expanding the
     * resource arrays, and an ERROR whose status is ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app488490.Radio114381.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one. It is also true when the service holds no playlist at all.
                boolean sameAsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
                // constant; a missing key falls back to "OFF".
                RepeatMode repeatMode = RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                ShuffleMode shuffleMode = getDefaultPlaylistMode();
                // The loaded list is passed through the manager's static current playlist, not
                // through the broadcast. When it is null, the existing list and view stay as they
                // were.
                Playlist loadedPlaylist = Radio114381_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Saving after a load writes the list back with the repeat and shuffle modes
                    // just applied.
                    savePlaylistToFile();
                    // When the service held the old list or none, it is pointed at the new object
                    // explicitly, together with the same player-type value 3 used everywhere else
                    // in this class.
                    if (sameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // Paused here gets the same treatment as the Paused broadcast, which starts the
                    // blinker.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.Radio114381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so the manager is asked to build one from the
                // resource arrays, and the refresh progress is shown until EXPANDED or ERROR
                // arrives.
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev516441.app488490.Radio114381.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                ShuffleMode shuffleMode = getDefaultPlaylistMode();
                Playlist loadedPlaylist = Radio114381_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (sameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not an expanded list came back, so the progress never stays open
                // after an EXPANDED broadcast.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev516441.app488490.Radio114381.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app488490.Radio114381.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorPlaylistStatus = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (errorPlaylistStatus != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    // Every status other than ERROR_EXPANDING is ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorPlaylistStatus);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, carrying over the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.ensureLoaded runs before the lists are compared.
                Playlist.ensureLoaded();
                // Callers set playlist to newPlaylist first, so this compares the service's list
                // with the new one. When they match, the index search is skipped and only the
                // playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing some other playlist is left alone; the new list is not
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item the
                    // service reports as current. For example, when index 4 holds a different
                    // item, the current item is looked up in the new list, first by identity and
                    // then by URI.
                    int nowPlayingIndex = servicePlaylist.getCurrentIndex();
                    if (nowPlayingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(nowPlayingIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            nowPlayingIndex = newPlaylist.indexOf(current);
                            if (nowPlayingIndex == -1) {
                                // Fall back to finding the track by its URL.
                                nowPlayingIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            nowPlayingIndex = -1;
                        }
                    }
                    // A lookup that found nothing returns -1, which fails this test and leaves
                    // newPlaylist's own index unchanged.
                    if (newPlaylist.isValidIndex(nowPlayingIndex)) {
                        newPlaylist.setCurrentIndex(nowPlayingIndex);
                    }
                }
                // Copying the service's state lets the rows show the same playing or paused marker
                // as the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The hand-over also happens when the service had no playlist, which takes the outer
            // branch's else path.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Runs off the main thread over owner.playlist. For each row it checks the cache record
     * against the file on disk and against the service's current track, then returns true if any
     * record changed. owner must be set before execute, as AudioServiceReceiver does.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio114381 owner;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean refresh = false;
            // Without both a playlist and a bound cache service, nothing is checked and the task
            // returns false.
            if (owner.playlist != null && owner.cacheService != null) {
                // Both settings are read once per run and apply to every row.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean resumeDownloading = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // When the service plays a different list, a placeholder item stands in for
                    // the current one, so isCurrent is still computed without a null.
                    boolean serviceLoaded = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = serviceLoaded ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            // Only URIs the cache service already knows are reconciled; unknown
                            // rows are skipped apart from the current-track step below.
                            if (owner.cacheService.isItemKnown(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // A row flagged as cached keeps its flag only when caching is
                                // enabled and the named file exists. With caching off, fileExists
                                // stays false, so the flag is cleared even if the file is on disk.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (keepCached && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.cacheService.getItemPath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        refresh = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    // A finished download that is not yet flagged becomes cached
                                    // if its file exists; otherwise its state goes back to NONE.
                                    // Both outcomes ask for a redraw.
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (keepCached && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(owner.cacheService.getItemPath(cacheItem.fileName));
                                            fileExists = file.exists();
                                        }
                                        if (fileExists) {
                                            owner.cacheService.setItemFlag(uri, true);
                                        } else {
                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        refresh = true;
                                    }
                                }
                                // The state is read again from the same cacheItem object fetched
                                // before the updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued rows restart their download unless
                                // they are live streams or not downloadable.
                                if (resumeDownloading && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!serviceLoaded || !isCurrent) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped service leaves the
                            // record as it is.
                            if (isCurrent && serviceLoaded) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    refresh = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached-file reconciliation runs; no play states
                    // are changed.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.isItemKnown(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean hasFile = false;
                                    if (keepCached && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.cacheService.getItemPath(cacheItem.fileName));
                                        hasFile = file.exists();
                                    }
                                    if (!hasFile) {
                                        owner.cacheService.setItemFlag(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = false;
                                    if (keepCached && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.cacheService.getItemPath(cacheItem.fileName));
                                        hasFile = file.exists();
                                    }
                                    if (hasFile) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            // Returned boxed, and onPostExecute unboxes it as a Boolean.
            return refresh;
        }

        @Override
        protected void onPostExecute(Object result) {
            // onStop cancels the task, so a cancelled run does not redraw a list the activity has
            // stopped showing.
            if (!isCancelled()) {
                boolean needRefresh = (Boolean) result;
                if (needRefresh && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    // Refresh to clear any out of date state.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder holding a reference to the service;
            // later steps check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();

            // A service already paused on this list starts the blink straight away, as the Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // The hand-over needs both the activity's list and the service. Without a list,
            // refreshPlaylistView later consumes the auto-play request.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet, so give it this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service is playing the same playlist, continue with the service's copy.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object means later index and state changes made
                        // through the service show up directly in the adapter.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Auto-play may start only if the service is stopped, or is paused on a different
                // playlist. A service paused on this same list is left paused.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A row from the launch intent wins over the default start at row 0. Both requests
                // are cleared even when canStart is false, so they never fire later.
                if (autoPlayIndex >= 0) {
                    if (canStart) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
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
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * Registered in onStart for the state, position, now-playing-text, track and error broadcasts,
     * and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Events only matter while the service is playing this activity's playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the now-playing text, switches to the pause button, stops
                    // the blink with the time visible, and resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // seekBar is looked up again because onStop sets it to null. The title is
                    // cleared unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayControls(false);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayControls(true);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows the play button and starts blinking the elapsed time until the
                    // next Preparing, Stopped or Playing state stops it.
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The rows' cache states follow the player.
                cacheTask = new CacheSyncTask();
                cacheTask.owner = Radio114381.this;
                cacheTask.execute();
                // recyclerView is assigned in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The extra defaults to 0, so a broadcast without a position shows the start
                    // of the track.
                    int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String positionText = TimeFormatter.format(position);
                    setTimeText(positionText);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    String positionText = TimeFormatter.format(position);
                    setTimeText(positionText);
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string. While the service is
                // stopped, a real text is replaced by an empty one unless the title already shows
                // no_track, matching the Stopped branch.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTitleText(nowPlayingText);
            } else if (!"com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTitleText(errorText);
                }
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache data file is switched first, then entries are preloaded from a name built
            // from EVENT_FOLDER, here "Radio114381" + "_" + "cache.dat", giving
            // "Radio114381_cache.dat".
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            String cacheFileName = "audio_cache.dat";
            cacheService.switchCurrentFile(cacheFileName);
            String resourceName = EVENT_FOLDER + "_" + "cache.dat";
            cacheService.preloadCache(resourceName);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheService keeps its last reference; the actions that use it check only for null.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The SAVE intent carries only the file name, so the list is handed to the manager through
     * setCurrentPlaylist just before the service is started.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.mivorio.dev516441.app488490.Radio114381.PlaylistManager.action.SAVE", null, this, Radio114381_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio114381_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 a list gives when no row is bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(EVENT_CATEGORY, "Play", EVENT_FOLDER);
    }

    /**
     * A single Toast is created lazily and reused, with its text replaced on each call. Null or
     * empty texts show nothing.
     */
    private void showToast(String text) {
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
     * The mode goes to both the activity's list and the service's list and is saved under
     * PLAYLIST_MODE, which getDefaultPlaylistMode reads first. commit writes synchronously.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and the activity's list gets it directly. It is
     * saved under REPEAT_MODE, which the playlist receiver and the repeat indicator read back.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int bodyTextColor) {
        // A swatch of -1 means no colour, so the control bar keeps its background; the text
        // colours are still applied.
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColors(bodyTextColor);
    }

    private void applyToolbarColors(int bodyTextColor) {
        // A body colour of -1 means the toolbar theme's text colour is used. If the theme
        // attribute does not resolve, toolbarColor keeps its previous value.
        if (bodyTextColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context attrValues = ThemeUtils.getThemedContext(this, resId);
                bodyTextColor = ThemeUtils.getTextColor(attrValues);
                toolbarColor = bodyTextColor;
            }
        } else {
            toolbarColor = bodyTextColor;
        }
        toolbarTint = toolbarColor;
        // The tint starts as toolbarColor and is replaced by the theme's accent colour, with
        // toolbarColor as that lookup's fallback, when the attribute resolves.
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context attrValues = ThemeUtils.getThemedContext(this, resId);
            toolbarTint = ThemeUtils.getAccentColor(attrValues, toolbarColor);
        }

        // SRC_IN replaces each icon's colour while keeping its shape.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(toolbarColor);
        }
        TextView timeLabel = (TextView) findViewById(R.id.time_current);
        if (timeLabel != null) {
            timeLabel.setTextColor(toolbarColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected decodes both. The info entry is added only when the row has an item,
     * and the ringtone entry only when the device has telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share line for an item. For example, title "Song", album "A" and year "1999" with
     * no artist give "Song (A, 1999)"; a remote item then gets a space and its URI appended.
     * Without a title the URI alone is used, and the result is always wrapped by the listening_to
     * format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    String titleFragment = title;
                    titleFragment = titleFragment + " (";
                    if (hasAlbum) {
                        titleFragment = titleFragment + album;
                        if (hasArtist) {
                            titleFragment = titleFragment + ", " + artist;
                        }
                        if (hasYear) {
                            titleFragment = titleFragment + ", " + year;
                        }
                    } else if (hasArtist) {
                        titleFragment = titleFragment + artist;
                        if (hasYear) {
                            titleFragment = titleFragment + ", " + year;
                        }
                    } else if (hasYear) {
                        titleFragment = titleFragment + year;
                    }
                    titleFragment = titleFragment + ")";
                    title = titleFragment;
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Every key written here is read back in onCreate.
        super.onSaveInstanceState(savedState);

        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedState.putString("LastBad7Html", lastBadHtml);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is shown, because trackInfoView
        // belongs to that dialog.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefresh);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll index and playback state are saved on every pause, so they are stored even if
        // the activity is later killed.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and the service reference dropped; unbinding has already happened
        // in onStop.
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called by the fetch listeners with the item and its stats, or with StreamInfo.empty() when
     * there are none. Fetch state clears at once, and the dialog changes are posted to the handler
     * so they run on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
        fetchTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutcast;
                    // StreamInfo.empty() is compared by identity, so only that exact instance
                    // counts as having no stats.
                    if (trackInfo != null && trackInfo != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // The stream's song title is added below a blank line. For example,
                        // "Station" becomes "Station", two line separators, then "Now Song".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status shows the online text, followed on separate lines by
                        // current and unique listeners, peak listeners, max listeners and bitrate.
                        shoutcast = (trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // The stream path has no artist, album or year, so those sections are emptied
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog starts at the top instead of at an offset saved for an
                    // earlier track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    String resultType;
                    // For streams whose stats came back empty, the callback records the URI as bad
                    // before calling here, so the event is logged with "Invalid".
                    if (hasNewBadHtml(item.uri)) {
                        resultType = "Valid 7.html";
                    } else {
                        resultType = "Invalid 7.html";
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", resultType);
                }
            });
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Used as a gate by the receivers, the controls and the auto-play checks: service events count
     * only while the service holds this same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private ShuffleMode getDefaultPlaylistMode() {
        // The order chosen from the menu (setShuffleMode) comes first.
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // A stored name must match a ShuffleMode constant, or valueOf throws. With no stored name,
        // the mode comes from the activity's list, then the service, then SEQUENTIAL.
        ShuffleMode mode = storedMode != null ? ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Reads the activity-private preferences written by savePlaybackState, defaulting to
            // row 0.
            int listIndex = prefs.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is stored as 0. Nothing is saved before the
            // layout manager exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYBACK, playlist.playbackState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager is treated as telephony present; only PHONE_TYPE_NONE counts
        // as none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // A stream whose 7.html stats already failed is not asked again.
    private boolean hasNewBadHtml(String url) {
        // A null URL counts as not new, so no stats fetch starts for it.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below Android 6.0 there is no runtime check, so writing settings is reported as
            // allowed.
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        // The pending values are stored first so the dialog listeners and the permission result
        // know what to set.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        int checkPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkPermission != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the user confirms first; OK requests the
            // permission, and Cancel or dismissal clears the pending request.
            boolean showPermissionRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showPermissionRequest) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The ringtone type, 1, 2 or 3, doubles as the permission request
                                // code, and onRequestPermissionsResult maps it back to a
                                // RingtoneManager type.
                                ActivityCompat.requestPermissions(Radio114381.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, positiveButtonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // With storage permission already granted, the type is mapped straight to a
            // RingtoneManager constant and the pending request is cleared.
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
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // Stored before the dialog so onActivityResult can continue the request after the settings
        // screen returns.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen for this package's settings-write permission;
                        // the result arrives in onActivityResult with request code 50.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, buttonListener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument. Dismissing
        // the dialog goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and telephony when the type is a phone ringtone. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ringtoneItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (ringtoneItem != null) {
                    if (ringtoneItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // SetRingtoneService gets the item, the playlist folder and the
                        // RingtoneManager type, and reports back through the broadcasts
                        // SetRingtoneReceiver listens for.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        ringtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelStringId;
        // Only the three RingtoneManager types have labels; any other value throws. The callers in
        // this class pass only those three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelStringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelStringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelStringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelStringId);
    }

    private void setTimeText(String text) {
        // Looked up lazily because the view may not exist on first use.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    private void setTitleText(String text) {
        // statusText is recorded even when the view cannot be found, so the text is kept in the
        // saved state either way.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the activity's list before the service receives it, so the
            // adapter marks the chosen row.
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        // The item comes from the adapter. Without an adapter or an item at that index, nothing is
        // sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);
            startService(intent);
            // updateNowPlayingUi sets the title only while titleView is null, so clearing it makes
            // the next refresh show the new track's text.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // If not yet bound, the play intent also binds, and onServiceConnected refreshes
                // the UI once the service connects.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as its click and context-menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114381));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // This runs only with both a playlist and a service; otherwise onServiceConnected
            // consumes the auto-play request later.
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays when the service reports stopped, or when it is paused on a different
                // playlist. autoPlayIndex is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                // If nothing is playing or paused we'll start from the beginning.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Reached only after an auto-play check ran, so a request is never tried twice.
            autoPlayPending = false;
        }
    }

    private void loadPlaylistFromResources() {
        Intent playlistIntent = new Intent("com.mivorio.dev516441.app488490.Radio114381.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio114381_PlaylistManager.class);

        // The expander supplies only the path, modes and owner here. The manager's current
        // playlist is set to this shell before the EXPAND request runs.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // With EVENT_FOLDER "Radio114381" the path becomes "Radio114381/radio_playlist_32".
        expander.path = EVENT_FOLDER + "/" + "radio_playlist_32";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getDefaultPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio114381_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114381_track_files);
        playlistIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114381_track_titles);
        playlistIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114381_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114381_track_types);
        playlistIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager saves the expanded list to PLAYLIST_FILE and answers with PLAYLIST_EXPANDED,
        // which installs it and hides the progress.
        playlistIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshProgress();
    }

    private void updateNowPlayingUi() {
        // Nothing is updated unless the service plays this list, so another activity's playback is
        // not shown here.
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean hasTrack = audioService.hasCurrentTrack();
            if (hasTrack) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 from the service is shown as "0:00".
                String positionText = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(positionText);
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        // Removing the pending ticker first keeps only one copy queued on
                        // timeView.
                        timeView.removeCallbacks(progressTicker);
                        timeView.postDelayed(progressTicker, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * While playing, the ticker reschedules itself every 1000 ms on the seek bar, or on timeView
     * when there is no seek bar. onStop removes it from both views.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String positionText = TimeFormatter.format(position);
                        setTimeText(positionText);
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String positionText = TimeFormatter.format(position);
                        setTimeText(positionText);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    private void showRefreshProgress() {
        // We have to wait until the options menu is created before we can actually show
        // the progress.
        boolean waitForPrepare;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            waitForPrepare = false;
        } else {
            waitForPrepare = true;
        }
        // Kept set while refreshItem is missing, so onCreateOptionsMenu can show the progress once
        // the menu exists.
        progressWhenReady = waitForPrepare;
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag also stops a later onCreateOptionsMenu from showing progress that is
        // no longer wanted.
        progressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon, or removed entirely.
        if (showShareAction) {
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

        // The refresh item exists only when the playlist is expandable; otherwise refreshItem
        // stays null and the progress calls do nothing.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                // The menu now exists, so the pending refresh progress can be shown.
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner goes into the same container onCreate loads it into.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll index and playback state are saved before the reload replaces the
                // list.
                savePlaybackState();
                loadPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", EVENT_FOLDER);
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String nowPlaying = "";
                // The text comes from the service's current track, skipping the no_track text,
                // with a remote item's URI appended. Without a service track it comes from the
                // list's current row, and as a last resort the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, stationResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items, including the two shuffle entries, fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 matches the settings-write screen opened in requestWriteSettingsPermission. On
        // success the pending request continues, and it may still ask for storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone types used as request codes. A grant sets the sound for
        // the pending row; a denial does nothing further.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, including codes handled by the
        // superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio114381_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The bindings and receivers are released in the reverse of onStart, so the next onStart
        // binds and registers again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (timeView != null) {
            timeView.removeCallbacks(progressTicker);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressTicker);
        }
        // The cached views are dropped so the next lookups find them again, and the null titleView
        // makes updateNowPlayingUi set the title.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The preferred player type is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The serviceBinding guard stops a second bind while the first is still connecting.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound holds bindService's return value, so a failed bind leaves it false and
            // the next onStart tries again.
            cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if onStop released it, so a receiver is never
        // registered twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114381.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114381.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114381.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
        // If the service has not connected yet, this does nothing, and onServiceConnected
        // refreshes the UI instead.
        updateNowPlayingUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart, ads are refreshed only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Must be set here because onStart registers every receiver through it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio114381_activity_title);

        ViewStub музыканелейки = (ViewStub) findViewById(R.id.music_controls);
        if (музыканелейки != null) {
            музыканелейки.setLayoutResource(R.layout.radio_controls);
            музыканелейки.setInflatedId(View.NO_ID);
            View view = музыканелейки.inflate();
            if (view == null) {
                музыканелейки.setVisibility(View.GONE);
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

        // The layout manager is kept in a field because the scroll save and restore read it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationResId == -1) {
            stationResId = AppUtils.getAppNameResId(this);
        }

        // Restores everything onSaveInstanceState wrote, and redisplays the saved title.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingItem = icicle.getParcelable("GettingTrackInfo");
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefresh = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        // Launch extras are read only on a fresh start, so recreation does not auto-play again.
        if (intent != null && icicle == null) {
            autoPlayIndex = intent.getIntExtra(AUTO_PLAY_TRACK_INDEX, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch not opened from a notification asks to start at row 0 once the service
        // and list are ready; a notification launch leaves the current playback alone.
        autoPlayPending = (icicle == null && !fromNotification);

        // If the manager is already loading, no second request is sent. The expandable flag is
        // recomputed only on a fresh start, and progress is shown while it expands.
        if (Radio114381_PlaylistManager.isLoading(this)) {
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio114381_track_types, R.array.Radio114381_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio114381_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio114381_track_types, R.array.Radio114381_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Max age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. While track info is
                // shown or pending, 0 is passed instead.
                long ttl = ((showingTrackInfo || pendingItem != null) ? 0 : 24 * 60 * 60 * 1000);
                Intent loadPlaylistIntent = new Intent("com.mivorio.dev516441.app488490.Radio114381.PlaylistManager.action.LOAD", null, this, Radio114381_PlaylistManager.class);
                loadPlaylistIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
                loadPlaylistIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
                startService(loadPlaylistIntent);
            } else {
                // A list that needs no expansion is built straight from the resource arrays and
                // shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = EVENT_FOLDER + "/" + "radio_playlist_32";
                expander = expander.fromResources(this, R.array.Radio114381_track_files, R.array.Radio114381_track_titles,
                        R.array.Radio114381_track_descriptions, R.array.Radio114381_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getDefaultPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the text and icon colours come from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView != null) {
            int viewId = clickedView.getId();
            if (viewId == R.id.play) {
                // Play hands the activity's list to the service and plays its current index, or 0
                // when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(EVENT_CATEGORY, "Play", EVENT_FOLDER);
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
                // With the service on this list, previous and next go through it; otherwise only
                // the local index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle toggle starts from the stored mode, then the list's, the service's,
                // or SEQUENTIAL, and flips between SEQUENTIAL and SHUFFLE.
                ShuffleMode shuffleMode = getDefaultPlaylistMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    String shuffleText = getString(R.string.audio_shuffle_is_on);
                    shuffleMode = ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, shuffleText);
                } else {
                    String shuffleText = getString(R.string.audio_shuffle_is_off);
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, shuffleText);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the saved mode.
                RepeatMode repeatMode = RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                String repeatText;
                switch (repeatMode) {
                    case OFF:
                        repeatText = getString(R.string.repeating_current_song);
                        repeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, repeatText);
                        break;
                    case ONE_TRACK:
                        repeatText = getString(R.string.repeating_all_songs);
                        repeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, repeatText);
                        break;
                    case ALL_TRACKS:
                        repeatText = getString(R.string.repeat_is_off);
                        repeatMode = RepeatMode.OFF;
                        setRepeatMode(repeatMode, repeatText);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;

        // The item id is the row position set in onCreateItemContextMenu; -1 means an entry that
        // did not come from that menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: { // SET_RINGTONE:
                if (canSetRingtone) {
                    // The settings-write permission is checked before storage permission; without
                    // it the user is first sent to the system screen.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: { // SET_NOTIFICATION:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: { // SET_ALARM:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4: { // SHARE_TRACK:
                if (canShare) {
                    int errorResId = 0;

                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, stationResId));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            startActivity(intent);
                        } else {
                            errorResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorResId = R.string.error_no_playlist;
                    }
                    if (errorResId != 0) {
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 6: { // SHOW_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // pendingItem is set before showDialog, because onPrepareDialog starts the
                        // fetch from it.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so intents for different rows are not merged into one.
                        int requestCode = RequestCodes.next();
                        Playlist queuePlaylist = this.playlist;
                        String queueTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                        if (queuePlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", queuePlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114381_PlaylistManager.getActionPrefix());
                        if (queueTitle != null && !queueTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", queueTitle);
                        }
                        // The play intent also carries a PendingIntent for loading the playlist
                        // file, along with the playlist id and the manager's action prefix.
                        Intent loadPlaylistIntent = Radio114381_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE);
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent queueIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (queueIntent != null) {
                            // A bound cache service downloads the file and then fires the play
                            // intent. Otherwise a DOWNLOAD intent with autoplay carries the same
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, queueIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", queueIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent(EVENT_CATEGORY, "Play", EVENT_FOLDER);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    // Download only, with no autoplay; live streams and rows that cannot be
                    // downloaded are skipped.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download needs the bound cache service; without it the entry does
                // nothing.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: { // PLAY_TRACK:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(EVENT_CATEGORY, "Play", EVENT_FOLDER);
                break;
            }
            case 16: { // PAUSE_TRACK:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this playlist and the
                    // position is its current track.
                    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isActive) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: { // STOP_TRACK:
                if (audioService != null && playlist != null) {
                    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isActive) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: { // RESET_TRACK:
                if (audioService != null && playlist != null) {
                    // The row's saved progress is reset to 0 whether or not it is playing; only
                    // the active row also stops the service.
                    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean needRefresh = false;
                    if (isActive) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        needRefresh = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            needRefresh = true;
                        }
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter cacheAdapter = recyclerView.getAdapter();
                        if (cacheAdapter != null) {
                            // Refresh to clear any out of date state.
                            cacheAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // DELETE_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Without a bound cache service, the delete goes through a DELETE intent
                        // to AudioCacheService.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a fetch runs cancels the task, clears the pending row and
                // removes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (fetchTask != null) {
                            fetchTask.cancel(true);
                            fetchTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                // Other ids go to the superclass.
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                // Runs each time the dialog is shown. Each section, artist, album, year, stats and
                // description, is hidden with its heading and divider when its text is empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied in a posted runnable, after
                                // the text has been laid out.
                                scrollView.post(new Runnable() {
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // A live stream whose URI has not failed before gets a stream-stats fetch. A
                    // known-bad URI skips the fetch and shows the dialog at once with empty stats.
                    if (audioItem.type.isLiveStream()) {
                        if (hasNewBadHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            StreamInfoTask.Callback shoutcastListener = new StreamInfoTask.Callback() {
                                @Override
                                public void onStreamInfo(StreamInfo trackInfo) {
                                    // A null or empty result marks the URI as bad, so the next
                                    // request for it skips the fetch.
                                    if (trackInfo == null || trackInfo == StreamInfo.empty()) {
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, trackInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                }
                            };
                            StreamInfoTask shoutcastInfoTask = new StreamInfoTask(shoutcastListener);
                            fetchTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        MetadataCallback audioListener = new Radio114381_MediaMetadataCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask audioInfoTask = new AssetInfoTask(audioListener);
                            fetchTask = audioInfoTask;
                            try {
                                String url = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets are opened relative to the playlist folder. For example,
                                // folder "radio" and URI "a.mp3" give "radio/a.mp3"; a null or
                                // empty folder uses the URI alone.
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                audioInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the progress dialog removal is posted to the handler.
                                e.printStackTrace();
                                fetchTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset, non-stream items are read from their URL.
                            UrlInfoTask audioInfoTask = new UrlInfoTask(audioListener);
                            fetchTask = audioInfoTask;
                            audioInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed and the failure is
                    // logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    private void updatePlayControls(boolean active) {
        // The pause button shows only when asked to and when the service plays this list; in every
        // other case the play button shows. The stop button is not changed.
        boolean isPlaying = (active && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
