/*
 * Shows one radio playlist as a list with player controls, plays it through a bound AudioService
 * and mirrors per-track cache state from a bound AudioCacheService. onCreate either builds the
 * playlist from resource arrays at once or asks Radio114319_PlaylistManager to load or expand it,
 * and that result comes back as a local broadcast. onStart binds both services and registers the
 * receivers, and onStop undoes each step. Track details are fetched by background tasks behind
 * managed dialogs 3 and 2. Context-menu actions reach setAsSound through write-settings and
 * storage permission steps that keep their request in pendingRequestType and pendingRequestCode.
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
 * Acts as its own click listener for the play, pause and stop buttons. It is also the item and
 * context-menu listener of the PlaylistAdapter, which refreshList creates with this activity
 * passed for all three roles.
 */
public class Radio114319 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Bundle key under which onSaveInstanceState stores lastBadHtml and onCreate reads it back.
     */
    private final static String lastBad7HtmlKey = "LastBad7Html";

    private static boolean enabled = true;
    /**
     * Shared by every instance because it is static; isParentReachable queries it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    // View references
    protected RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    // State
    boolean showingTrackInfo;

    /**
     * Set by showRefreshAction when refresh progress is requested before refreshMenuItem exists.
     * onCreateOptionsMenu then starts the progress, which clears it again. It survives recreation
     * under "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false. It becomes true when the playlist turns out to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true, onStop saves
     * the playlist file and onRestart refreshes the ad.
     */
    private boolean playlistExpandable;

    // Data members
    int appNameResId = -1;
    /**
     * Item whose details dialog 3 is fetching. It is set before showDialog(3) and read by
     * onPrepareDialog(3). It is cleared when showTrackInfo runs or the progress is cancelled. It
     * is saved as "GettingTrackInfo" so a recreated activity can pick the fetch up again.
     */
    AudioItem pendingTrackItem;
    /**
     * The info task in flight. onDestroy and a cancel of dialog 3 cancel it, and showTrackInfo
     * clears it when a result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * A live stream whose uri equals this value makes isNewHtml false, so onPrepareDialog(3) shows
     * empty stream info without starting a task. The field is volatile so a write from another
     * thread is seen by the UI thread. It is carried across recreation in the bundle.
     */
    volatile String lastBadHtml;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private TrackInfoLoader cacheProgressTracker;
    /**
     * Text shown by dialog 2. showTrackInfo fills these fields, onPrepareDialog renders them
     * section by section, and they are saved and restored with the instance state so the dialog
     * can be rebuilt after recreation. trackInfoScrollY is the description scroll offset, captured
     * only while the dialog is showing.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. onCreate
     * restores it from "StatusText". It is compared with the no_track string before the title is
     * blanked on a stop.
     */
    private String statusText;
    private TextView currentTimeView;
    private View trackInfoView;
    /**
     * Permission flow state: the type selects the sound kind and the code is the playlist
     * position. Both are -1 when no request is pending. They carry the user's choice across the
     * write-settings screen (request 50) and the runtime permission callback, which only reports
     * the type.
     */
    private int pendingRequestType = -1;
    private int pendingRequestCode = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Created lazily once and then reused, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Auto-play requests from a fresh launch. autoPlayTrack (-1 for none) is the index from the
     * launching intent's "AutoPlayTrack" extra and wins over autoPlayPending, which asks for track
     * 0. Whichever of onServiceConnected and refreshList first has both a playlist and the service
     * consumes them, so each request is acted on at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * Most recent CacheSyncTask. AudioServiceReceiver replaces it on every state change, and
     * onStop cancels the one it holds.
     */
    private CacheSyncTask cacheTask;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    private int toolbarColor;
    /**
     * Icon and text color of the player controls, and the derived hint color. Both start as white
     * with alpha 0xDF, and applyToolbarTheme replaces them from the theme or the toolbar swatch.
     */
    private int toolbarThemeColor = 0xDFFFFFFF;
    private int toolbarHintColor = 0xDFFFFFFF;

    /**
     * Refresh item found in onCreateOptionsMenu. It is null before the menu exists or when the
     * refresh item was removed, and in that case showRefreshAction only records the request.
     */
    private MenuItem refreshMenuItem;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * serviceBinding marks a bindService call whose connection has not arrived yet, so onStart
     * does not start a second bind while one is pending. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gate the context-menu entries added in onCreateItemContextMenu and checked again in
     * onContextItemSelected. With the values here only track info and share are offered.
     * shareMenuEnabled instead decides whether the toolbar share item is kept.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Visibility phase of the elapsed time view; blinkHelper flips it on each tick.
     */
    private boolean titleBlinking = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from showTrackInfo and the asset error path run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService. On connect it makes the activity and the service share one
     * playlist object, restores the paused blink, and carries out any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's serviceRef. get() may return null, which the
            // null checks below allow for.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // onStop stops the blinking, so it is restarted here when the service is paused on
            // this playlist.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that is the same as ours, the
                // activity adopts the service's instance so both see one current index and state.
                // A different playlist in the service is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist or an empty one, so it is given ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The explicit track goes first. Example: with AutoPlayTrack 4 and a stopped
                // service, track 4 plays. If the service is already playing this playlist nothing
                // starts, but the request is still consumed, and the early return keeps
                // autoPlayPending from also starting track 0.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // From here on audioService is non-null for the cache service. That enables
            // cachedFileExists and CacheSyncTask, and the context menu calls the service directly
            // instead of using its intent fallbacks. The current file is switched before the
            // preload starts.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio114319_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheProgressTracker = null;
        }
    };

    /**
     * Each tick shows or hides the elapsed time view, giving a blinking clock while paused.
     * Callers stop it and force the view visible when playback resumes or stops.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinking ? View.VISIBLE : View.INVISIBLE);
                titleBlinking = !titleBlinking;
            }
        }
    });

    /**
     * Polls the service position once a second and posts itself again only while the service
     * reports playing, so the chain ends by itself after a pause or stop. A position of -1 shows
     * "0:00". It posts on the seek bar when there is one and on the time view otherwise; onStop
     * removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setElapsedText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setElapsedText(TimeFormatter.format(position));
                    }
                    else {
                        setElapsedText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cancels any info task still running and drops the references to the pending item and the
     * service. Unbinding and receiver removal have already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114319_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch color of -1 leaves the controls background unchanged. The text color, which may
     * also be -1, goes to applyToolbarTheme, where -1 selects the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int text) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(text);
    }

    /**
     * True only when the service holds a playlist that isSamePlaylist with ours. It gates the
     * receiver updates, the pause button, and whether prev and next go to the service.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Null or empty messages are ignored.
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Asks Radio114319_PlaylistManager to save the playlist under "Radio114319_playlist.json". The
     * playlist itself is not put in the intent; it is placed with setCurrentPlaylist before
     * startService, so that call must come first.
     */
    private void savePlaylistFile() {
        String filename = "Radio114319_playlist.json";

        Intent saveIntent = new Intent("com.mivorio.dev516441.app488490.Radio114319.PlaylistManager.action.SAVE",
                null, this, Radio114319_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
        Radio114319_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Private preferences file that holds the "REPEAT_MODE" and "PLAYLIST_MODE" names written by
     * setRepeatMode and setShuffleMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Without a stored mode, falls back to the loaded playlist's shuffle mode, then the service's,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The mode chosen from the menu (setShuffleMode) comes first.
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playOrder = (storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null);
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playOrder = audioService.getShuffleMode();
            }
            else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Applies the mode to the service and to the local playlist, then stores its name. commit
     * writes synchronously, so onClick's next read of "REPEAT_MODE" sees the new value. The
     * message is shown only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String successMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (successMessage != null && successMessage.length() > 0) {
            showToast(successMessage);
        }
    }

    /**
     * Sets the mode on our playlist and on the service's playlist, which may be the same object
     * after onServiceConnected. It then persists the mode so getPlaylistMode returns it first.
     */
    private void setShuffleMode(Playlist.ShuffleMode playOrder, String successMessage) {
        if (playlist != null) {
            playlist.shuffleMode = playOrder;
        }
        if (audioService != null) {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null) {
                playlist.shuffleMode = playOrder;
            }
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playOrder.name());
                edit.commit();
            }
        }
        if (successMessage != null && successMessage.length() > 0) {
            showToast(successMessage);
        }
    }

    /**
     * Scrolls to the row that savePlayerState stored as "listIndex", or to row 0 when nothing was
     * saved. getPreferences is private to this activity.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }
    }

    /**
     * Before Android M the write-settings permission is granted at install, so no runtime check is
     * needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Request 50 is the write-settings screen opened by requestSettingsPermission. If access is
     * now granted and a request is pending, the flow goes on to the storage permission step; if
     * access was refused, the pending request is dropped. The superclass is called for every
     * result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestCode != -1) {
                    requestStoragePermission(pendingRequestType, pendingRequestCode);
                }
            }
            else {
                pendingRequestType = -1;
                pendingRequestCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no telephony; a null manager
     * is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Records the text even when the title view cannot be found yet, so onSaveInstanceState still
     * saves it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the time view up lazily and does nothing if the layout has none.
     */
    private void setElapsedText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts track index through the service. The item comes from the adapter, not the playlist,
     * and nothing happens while the service is not connected. The play intent carries the index.
     * If the service is not bound, the same intent is used to bind; otherwise the UI is refreshed
     * at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);
                startService(playIntent);
                // refreshPlayerUi sets the title only when this reference is null, so clearing it
                // makes the next refresh fetch the service's now-playing text again.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Syncs the controls with the service, but only while the service is playing this playlist. It
     * removes any queued progressUpdater from the time view before posting one, so repeated calls
     * keep a single once-a-second chain.
     */
    private void refreshPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int positionMillis = audioService.getPosition();
                setElapsedText(positionMillis != -1
                                ? TimeFormatter.format(positionMillis)
                                : "0:00");

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setElapsedText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Saves three values in the activity preferences: the list scroll row, the playlist's playback
     * state name and its current index. findFirstCompletelyVisibleItemPosition gives NO_POSITION
     * (-1) when no row is fully visible, and that is stored as 0. Nothing is saved before
     * layoutManager exists.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int startIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (startIndex == RecyclerView.NO_POSITION) {
                startIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", startIndex);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        int currentIndex = playlist.getCurrentIndex();
                        edit.putInt("currentTrack", currentIndex);
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return ("Radio".toLowerCase()) + "_event";
    }

    // Carries the service's playback position over to a freshly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service has no playlist, newPlaylist is handed over as it is.
                if (!audioServicePlaylist.matches(playlist)) {
                    // A different playlist in the service is kept, because returning here skips
                    // setPlaylist.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            currentIndex = newPlaylist.indexOf(currentServiceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentServiceItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state so the new playlist reports what the service
                // is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only if the cache service is connected, the name is non-empty and a file exists at the
     * path the service gives for it.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Dialog 2 shows track details in a view that is inflated here and kept in trackInfoView for
     * onPrepareDialog; both its OK and cancel paths clear showingTrackInfo. Dialog 3 is the
     * indeterminate progress shown while the info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                ProgressDialog progress = new ProgressDialog(this);
                dlg = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress aborts the task and removes dialog 3, so the next
                // showDialog(3) builds a new dialog and onPrepareDialog starts a new fetch. With
                // no task running, the cancel does nothing more.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * Receives the fetch result for item. currentTask and pendingTrackItem are cleared at once,
     * and the UI work is posted to handler so it runs on the main thread. There the progress is
     * removed, the trackInfo fields are filled and dialog 2 is shown, which makes
     * onPrepareDialog(2) render them.
     */
    void showTrackInfo(final AudioItem item, StreamInfo info) {
        currentTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            final StreamInfo finalInfo = info;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    StreamInfo trackInfo = finalInfo;

                    String shoutcast = "";
                    // Only real info from a task adds the description and the Shoutcast block;
                    // StreamInfo.empty() is compared by identity and shows the plain item title.
                    if (trackInfo != null && trackInfo != StreamInfo.empty()) {
                        // Example: item title "Station" and song title "Song" give "Station", two
                        // line separators, then "Song". An empty song title leaves only the item
                        // title.
                        String separator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status selects the online text. The block has five lines:
                        // status, current and unique listeners, peak, max and bitrate.
                        shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                        shoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator;
                        shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator;
                        shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator;
                        shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The label records whether the item's uri differed from lastBadHtml.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * A null uri is never new. Any other uri is new unless it equals lastBadHtml, which includes
     * the case where lastBadHtml is null.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2, each section shows its text when
     * non-empty and is hidden along with its heading and divider otherwise. showTrackInfo clears
     * artist, album and year, so those three stay hidden after a fresh fetch. For dialog 3, it
     * starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title_text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title_text != null) {
                        // A null or empty title falls back to track_has_no_title.
                        title_text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    final View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artist_line = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artist_text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artist_heading != null) {
                            artist_heading.setVisibility(View.VISIBLE);
                        }
                        if (artist_line != null) {
                            artist_line.setVisibility(View.VISIBLE);
                        }
                        if (artist_text != null) {
                            artist_text.setText(trackInfoArtist);
                            artist_text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artist_heading != null) {
                            artist_heading.setVisibility(View.GONE);
                        }
                        if (artist_line != null) {
                            artist_line.setVisibility(View.GONE);
                        }
                        if (artist_text != null) {
                            artist_text.setVisibility(View.GONE);
                        }
                    }

                    final View album_heading = trackInfoView.findViewById(R.id.album_heading);
                    final View album_line = trackInfoView.findViewById(R.id.album_line);
                    final TextView album_text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (album_heading != null) {
                            album_heading.setVisibility(View.VISIBLE);
                        }
                        if (album_line != null) {
                            album_line.setVisibility(View.VISIBLE);
                        }
                        if (album_text != null) {
                            album_text.setText(trackInfoAlbum);
                            album_text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (album_heading != null) {
                            album_heading.setVisibility(View.GONE);
                        }
                        if (album_line != null) {
                            album_line.setVisibility(View.GONE);
                        }
                        if (album_text != null) {
                            album_text.setVisibility(View.GONE);
                        }
                    }

                    final View year_heading = trackInfoView.findViewById(R.id.year_heading);
                    final View year_line = trackInfoView.findViewById(R.id.year_line);
                    final TextView year_text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (year_heading != null) {
                            year_heading.setVisibility(View.VISIBLE);
                        }
                        if (year_line != null) {
                            year_line.setVisibility(View.VISIBLE);
                        }
                        if (year_text != null) {
                            year_text.setText(trackInfoYear);
                            year_text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (year_heading != null) {
                            year_heading.setVisibility(View.GONE);
                        }
                        if (year_line != null) {
                            year_line.setVisibility(View.GONE);
                        }
                        if (year_text != null) {
                            year_text.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcast_text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcast_heading != null) {
                            shoutcast_heading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast_line != null) {
                            shoutcast_line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast_text != null) {
                            shoutcast_text.setText(trackInfoShoutcast);
                            shoutcast_text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcast_heading != null) {
                            shoutcast_heading.setVisibility(View.GONE);
                        }
                        if (shoutcast_line != null) {
                            shoutcast_line.setVisibility(View.GONE);
                        }
                        if (shoutcast_text != null) {
                            shoutcast_text.setVisibility(View.GONE);
                        }
                    }

                    final View description_heading = trackInfoView.findViewById(R.id.description_heading);
                    final View description_line = trackInfoView.findViewById(R.id.description_line);
                    final TextView description_text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (description_heading != null) {
                            description_heading.setVisibility(View.VISIBLE);
                        }
                        if (description_line != null) {
                            description_line.setVisibility(View.VISIBLE);
                        }
                        if (description_text != null) {
                            description_text.setText(trackInfoDescription);
                            description_text.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out, which lets a restored trackInfoScrollY land where the user left
                            // it.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (description_heading != null) {
                            description_heading.setVisibility(View.GONE);
                        }
                        if (description_line != null) {
                            description_line.setVisibility(View.GONE);
                        }
                        if (description_text != null) {
                            description_text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Live streams use StreamInfoTask on the uri, unless that uri equals lastBadHtml;
                // then the dialog opens at once with empty info. Other items load metadata: assets
                // through a file descriptor opened from the app's assets, everything else through
                // UrlInfoTask.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;

                            StreamInfoTask task = new StreamInfoTask(new Radio114319_TrackInfoLoadListener(this, item));

                            currentTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;

                        MetadataCallback loader = new Radio114319_MediaMetadataCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(loader);
                            currentTask = task;
                            try {
                                String uri = item.uri;
                                String path = playlist != null ? playlist.folder : null;
                                // Assets live under the playlist folder. Example: folder "radio"
                                // and uri "a.mp3" give "radio/a.mp3"; a null or empty folder uses
                                // the uri alone.
                                String assetPath = path != null && !"".equals(path) ? path + "/" + uri : uri;
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            }
                            catch (IOException ioe) {
                                // If the asset cannot be opened, the fetch is abandoned. The state
                                // is cleared and the progress dialog removed on the main thread,
                                // and no details dialog is shown.
                                ioe.printStackTrace();
                                currentTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Non-asset, non-live items are handed to UrlInfoTask by uri.
                            UrlInfoTask task = new UrlInfoTask(loader);
                            currentTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // There is no pending item, for example after a cancel, so the progress is
                    // removed and the failure is recorded in analytics.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the options menu; when success stays false, the item goes to the superclass. The two
     * shuffle items leave it false, so they reach the superclass as well after being applied. The
     * repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent );
                }
                success = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                // Share text is the service's now-playing text wrapped in listening_to, unless
                // that text is empty or equals no_track, plus the uri for remote items. Without a
                // current service track, buildNowPlayingText gives the text for the local current
                // item. If the result is still empty, listening_to is used with the app name.
                String title = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currItem = audioService.getCurrentItem();
                    if (currItem != null && currItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currItem = playlist.getCurrentItem();
                    title = buildNowPlayingText(currItem);
                }
                if (title.length() == 0) {
                    String defaultTitle = AppUtils.getAppName(this, appNameResId);
                    title = getString(R.string.listening_to, defaultTitle);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                success = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            case R.id.refresh:
                // Saves the scroll row first so refreshList can restore it when the expanded
                // playlist arrives, then expands the playlist again from its sources.
                savePlayerState();

                loadPlaylistFromFile();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio114319");
                Analytics.trackEvent("Radio", "Refresh", null);
                success = true;
                break;
            default:
                break;
        }

        return success || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With shareMenuEnabled, the share item is pinned to the toolbar with its icon; otherwise
        // it is removed. The refresh item is kept only with needRefreshAction. A progress
        // requested earlier through showRefreshAction starts now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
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
     * First step for a sound setting that needs write-settings access. It records the pending
     * request and asks with a dialog. OK opens the system write-settings screen for this package
     * under request 50, and any other button or a cancel drops the pending request.
     * onActivityResult picks the flow up again.
     */
    private void requestSettingsPermission(int requestType, int requestCode) {
        pendingRequestType = requestType;
        pendingRequestCode = requestCode;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
            message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestType = -1;
                            pendingRequestCode = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingRequestCode = -1;
                }
            }
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancellistener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancellistener)
                .create()
                .show();
    }

    /**
     * Second step, the storage permission. If it is not granted, either a rationale dialog whose
     * OK requests it is shown, or it is requested directly. Both paths use the request type as the
     * request code so onRequestPermissionsResult can switch on it, and the pending code stays for
     * that callback. If it is already granted, the sound for position requestCode is applied at
     * once and the pending request cleared.
     */
    private void requestStoragePermission(int requestType, int requestCode) {
        pendingRequestType = requestType;
        pendingRequestCode = requestCode;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)

                != PackageManager.PERMISSION_GRANTED) {

            // The rationale path returns without clearing the pending request; the dialog's
            // buttons decide later whether to request or to drop it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                    message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Radio114319.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType
                                    );
                                    break;
                                default:
                                    pendingRequestType = -1;
                                    pendingRequestCode = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingRequestCode = -1;
                        }
                    }
                );
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(
                Radio114319.this,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestType
            );

            // requestType is 1, 2 or 3, for ringtone, notification sound or alarm sound
            return;
        }
        // Permission has already been granted
        switch (requestType) {
            // Maps the request type to the RingtoneManager sound type; other types apply nothing.
            case 1:
                setAsSound(requestCode, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(requestCode, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(requestCode, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestType = -1;
        pendingRequestCode = -1;
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission. The position is taken from
     * pendingRequestCode, since the callback carries only the type. An empty grantResults, as when
     * the request is interrupted, applies nothing. The pending request is cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestCode = -1;
    }

    /**
     * True only when external storage is mounted with read and write access.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds the share text for item. Example: title "Song", artist "Ann", no album and year
     * "1999" give "Song (Ann, 1999)", and a remote item adds a space and its uri. Without a title
     * the uri is used alone, and a null item gives an empty string. Every result is wrapped in the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                nowPlaying = title;
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid position, not a live
     * stream, and telephony when setting a ringtone. Each failure shows a toast and stops. Then
     * SetRingtoneService receives the item, the playlist folder and the sound type; its replies go
     * to SetRingtoneReceiver.
     */
    private void setAsSound(final int position, final int soundType) {
        if (!isStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }

        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent i = new Intent(this, SetRingtoneService.class);
            i.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
            i.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            i.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(i);
        }
        else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The pause button shows and play hides only when the caller asks for it and the service is on
     * this playlist; in every other case play shows. Both buttons are looked up lazily.
     */
    private void updatePlayControls(boolean forceShowPause) {
        final boolean showPause = forceShowPause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dispatches the control buttons. Play hands our playlist to the service and asks it to play
     * the playlist's current index, or 0 without a playlist. Prev and next go to the service while
     * it plays this playlist; otherwise they only move the local current index and redraw the
     * rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent );
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent resumeIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    resumeIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    resumeIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                    startService(resumeIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio",
                            "Play",
                            "Radio114319");
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio114319.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Radio114319.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on what
                // getPlaylistMode returns.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting
                // from the stored name, which defaults to "OFF".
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
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress, or records the request in
     * startProgressWhenReady until onCreateOptionsMenu has the item.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Colors the play, pause, stop, title and time controls. A color of -1 takes the text color of
     * the toolbar theme when that attribute resolves; otherwise the previous value stays, which
     * starts at 0xDFFFFFFF. The hint color is the icon color, or the value getAccentColor returns
     * for the toolbar theme when there is one.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            // Take the icon color from the current toolbar theme
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            // Take the icon color from the toolbar swatch
            toolbarThemeColor = color;
        }

        // Hint color derived from the toolbar theme
        toolbarHintColor = toolbarThemeColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarHintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarThemeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track_title = (TextView)findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(toolbarThemeColor);
        }

        TextView time_current = (TextView)findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(toolbarThemeColor);
        }

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * When the playlist is expandable, the ad is refreshed as the activity comes back from the
     * stopped state.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the values that onCreate restores: the pending info item, lastBadHtml, the track info
     * text and flags, the refresh state and the status text. The description scroll offset is read
     * from the live view only while the details dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString(lastBad7HtmlKey, lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View track_info_text = trackInfoView.findViewById(R.id.scrollview);
            if (track_info_text != null) {
                trackInfoScrollY = track_info_text.getScrollY();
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the list row and the playback state on every pause, so the preferences reflect the
     * latest state when the activity comes back.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlayerState();

        retainingInstance = false;
    }

    /**
     * Asks Radio114319_PlaylistManager to expand the playlist from the resource arrays and save it
     * afterwards. The base playlist, built from the fixed path with the current shuffle mode and
     * repeat OFF, is handed over through setCurrentPlaylist before the service starts. The result
     * comes back as PLAYLIST_EXPANDED or ERROR, and the refresh progress runs until then.
     */
    private void loadPlaylistFromFile() {
        String filename = "Radio114319_playlist.json";

        Intent loadIntent = new Intent("com.mivorio.dev516441.app488490.Radio114319.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio114319_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio114319/radio_playlist_5";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio114319_PlaylistManager.setCurrentPlaylist(expander.build());

        loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114319_track_files);
        loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114319_track_titles);
        loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114319_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114319_track_types);
        loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);

        showRefreshAction();
    }

    /**
     * Puts the current playlist in the adapter, creating the adapter on first use, and restores
     * the saved scroll row. It then consumes a pending auto-play once both the playlist and the
     * service are available.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114319));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            // Without the service, the auto-play requests stay pending for onServiceConnected.
            if (playlist != null && audioService != null) {
                // The explicit auto-play track is consumed here even if it is not played; it
                // starts only while the service is stopped or is paused on another playlist.
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (autoPlayPending) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the player type, binds both services and registers the three local receivers; onStop
     * reverses each step. broadcastManager is set in onCreate, which runs first. After a restart,
     * audioService still holds the previous connection's reference, so refreshPlayerUi can update
     * before the new connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding keeps a second bind from starting while the first is pending. The bind
        // intent is the START action with PLAYER_TYPE 3.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag takes bindService's return value, so it is true as soon as the bind is
            // accepted, before cacheConnection connects.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from audio service
        if (audioServiceReceiver == null) {
            // Receivers are created and registered only when null. onStop unregisters them and
            // clears the fields, so each start registers them exactly once.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114319.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114319.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114319.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Reconciles, in the background, the cache service's per-item records with the playlist, the
     * cache settings and the player. Known items lose a pre-cached flag whose file is gone or when
     * caching is off. DOWNLOADED items become flagged or NONE, QUEUED downloads start when auto
     * download is on, and stale PLAYING or STREAMING items drop to STOPPED. It returns whether
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio114319 activity;

        @Override
        protected Object doInBackground(Object[] parms) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When another playlist is active, playingThisPlaylist is false. That alone
                    // skips the current-track marking below and lets PLAYING and STREAMING rows be
                    // set to STOPPED.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per item, so onStop's cancel ends the loop
                        // at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isItemKnown(uri)) {
                                // Sync cache items flagged as pre-cached
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Example: with caching turned off, keepCached is false, so the
                                // flag is cleared even if the file still exists.
                                if (cacheItem.cached) {
                                    boolean isCached = keepCached && activity.cachedFileExists(cacheItem.fileName);
                                    if (!isCached) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                    // Sync cache items flagged as downloaded-via-activity
                                    boolean isCached = keepCached && activity.cachedFileExists(cacheItem.fileName);
                                    // A DOWNLOADED item becomes flagged as cached when its file is
                                    // present and returns to NONE otherwise; either way the rows
                                    // are redrawn.
                                    if (isCached) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read from cacheItem as it was fetched, before the
                                // updates above in this iteration.
                                CacheItem.CacheState currentState = cacheItem.state;
                                if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (currentState == CacheItem.CacheState.PLAYING
                                        || currentState == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING is kept only on the current track of
                                    // this playlist.
                                    if (!playingThisPlaylist || !currentTrack) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Runs for the current track whether or not the cache service knows
                            // its uri. A player that is neither playing nor paused leaves the
                            // status unchanged.
                            if (playingThisPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player, only the cached flags are reconciled and play states are
                    // left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isItemKnown(uri)) {
                                // Sync cache items flagged as pre-cached
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean isCached = keepCached && activity.cachedFileExists(cacheItem.fileName);
                                    if (!isCached) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                    // Sync cache items flagged as downloaded-via-activity
                                    boolean isCached = keepCached && activity.cachedFileExists(cacheItem.fileName);
                                    if (isCached) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task does not redraw; otherwise the rows are redrawn only when something
            // changed.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless a save is already running, and cancels the cache sync.
     * It stops blinking with the time visible, unbinds both services, unregisters the receivers
     * and removes the progress polling. It also forgets the cached views so later calls look them
     * up again, and collapses the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio114319_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Blinking starts again from onServiceConnected after the next start if still paused.
        if (blinkHelper != null) {
            blinkHelper.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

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

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * broadcastManager must be set before onStart registers receivers. The controls layout is
     * inflated into the music_controls stub, the buttons are wired to onClick, and the list is set
     * up. Saved state restores the track info and refresh flags, and auto-play is taken from the
     * intent only on a fresh start. Finally the playlist is requested from the manager or built
     * from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio114319_activity_title);

        boolean hasSavedState = savedInstanceState != null;

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1, View.NO_ID, leaves the inflated layout's own id in place.
            controlsStub.setInflatedId(-1);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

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
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean hasTrackInfo = false;
        // Restores everything onSaveInstanceState wrote and puts the saved status text back into
        // the title.
        if (hasSavedState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString(lastBad7HtmlKey);
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfo = pendingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        boolean fromNotification = false;
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch that did not come from a notification plays track 0 once the playlist and
        // service are ready, unless AutoPlayTrack names a track.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is not already loading, an expandable playlist is requested from the
        // saved file, while a fixed one is built from the resource arrays at once and shown. If a
        // load is running, its broadcast will deliver the playlist. On a fresh start the flags are
        // computed here, and a running expansion shows progress.
        if (!Radio114319_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio114319_track_types, R.array.Radio114319_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It is 0 when the
                // details dialog was showing or an info fetch was pending before recreation.
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || hasTrackInfo) {
                    maxAgeMilliseconds = 0;
                }

                String filename = "Radio114319_playlist.json";

                Intent loadIntent = new Intent("com.mivorio.dev516441.app488490.Radio114319.PlaylistManager.action.LOAD", null,
                        this, Radio114319_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", filename);
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
                startService(loadIntent);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio114319/radio_playlist_5";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio114319_track_files,
                        R.array.Radio114319_track_titles,
                        R.array.Radio114319_track_descriptions,
                        R.array.Radio114319_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            if (!hasSavedState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio114319_track_types, R.array.Radio114319_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio114319_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Starts with the theme colors; onToolbarSwatchReady may recolor the controls later.
        applyToolbarTheme(-1);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player UI from AudioService broadcasts. Every action is ignored while the
     * service is on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                String currentStateName = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException when the state extra is missing and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(currentStateName);
                switch (currentState) {
                    // Stopped resets the seek bar and time, shows play, ends the blinking and
                    // blanks the title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        updatePlayControls(false);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button before
                    // audio starts, and resets the position.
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
                        setElapsedText("0:00");
                        break;
                    // Playing refreshes the whole UI, which restarts the progress polling, and
                    // keeps the time steadily visible.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayControls(true);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the blinking clock.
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
                // A new task starts on every state change; the previous one is not cancelled here,
                // only its reference is replaced.
                cacheTask.activity = Radio114319.this;
                cacheTask.execute();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek moves the bar and the time text to the new position, which is 0 when the
                // extra is missing.
                if (seekBar == null) {
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setElapsedText(TimeFormatter.format(newPosition));
                }
                else {
                    int newPosition = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    setElapsedText(TimeFormatter.format(newPosition));
                }
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty title shows no_track. A non-empty title that arrives while the service
                // is stopped is blanked, unless the current status is null or already no_track; in
                // that case the new text is shown.
                String title = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                // An error replaces the title with its message, when a message is sent.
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
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlists delivered by Radio114319_PlaylistManager. LOADED and EXPANDED first check,
     * against the old playlist, whether the service is playing it or has none. They then adopt the
     * manager's playlist with the stored repeat and shuffle modes, sync it with the service and
     * redraw the list. NOT_LOADED falls back to a fresh expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.Radio114319.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so the service is compared with the old
                // playlist; a service with no playlist counts as playing it.
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode playOrder = getPlaylistMode();

                Playlist loadedPlaylist = Radio114319_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded playlist gets the repeat and shuffle modes chosen from the menu,
                    // whatever was stored in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncServicePlaylist(playlist);

                    refreshList();

                    // Writes the loaded playlist back, now with the current repeat and shuffle
                    // modes.
                    savePlaylistFile();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            // Restarts the blinking clock if the service is paused on the newly
                            // loaded playlist.
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev516441.app488490.Radio114319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadPlaylistFromFile();
            }
            else if ("com.mivorio.dev516441.app488490.Radio114319.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode playOrder = getPlaylistMode();

                // Set the current playlist.
                Playlist loadedPlaylist = Radio114319_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The progress stops even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev516441.app488490.Radio114319.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev516441.app488490.Radio114319.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the refresh progress. valueOf throws for a status
                // name that is not a PlaylistStatus constant.
                String status = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Negative positions are ignored; otherwise the tapped row plays and a Play event is logged.
     */
    @Override
    public void onItemClick(int position) {

        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio",
                "Play",
                "Radio114319");
    }

    /**
     * Each menu item carries its action in the group id and the row position in the item id, which
     * onContextItemSelected reads back. Track info appears only when the item exists, and ringtone
     * also needs telephony. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 is not one of ours and goes to the superclass. For sound groups 1 to 3, the
     * write-settings step comes first when needed, then the storage step, which leads to
     * setAsSound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        final int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            // Group 6 is track info; groups 1 to 4 are ringtone, notification, alarm and share as
            // added in onCreateItemContextMenu; groups 11 to 19 are handled in the nested switch.
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            if (!canWriteSettings()) {
                                requestSettingsPermission(1, position);
                            }
                            else {
                                requestStoragePermission(1, position);
                            }
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (!canWriteSettings()) {
                                requestSettingsPermission(2, position);
                            }
                            else {
                                requestStoragePermission(2, position);
                            }
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (!canWriteSettings()) {
                                requestSettingsPermission(3, position);
                            }
                            else {
                                requestStoragePermission(3, position);
                            }
                        }
                        break;
                    case 4:
                        // Share
                        if (shareEnabled) {
                            String title = "";
                            Intent shareIntent = null;
                            if (playlist != null) {
                                // Shares the text for the chosen row rather than the playing
                                // track. A missing item or playlist shows an error toast instead.
                                AudioItem sharedItem = playlist.getItem(position);
                                if (sharedItem != null) {
                                    title = buildNowPlayingText(sharedItem);
                                    if (title.length() == 0) {
                                        String defaultTitle = AppUtils.getAppName(this, appNameResId);
                                        title = getString(R.string.listening_to, defaultTitle);
                                    }
                                    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 14:
                            case 15:
                                playTrack(position);
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio",
                                        "Play",
                                        "Radio114319");
                                break;
                            case 11:
                                // Download and play now
                                if (playlist != null) {
                                    AudioItem playItem = playlist.getItem(position);
                                    if (playItem != null && playItem.isDownloadable() &&
                                            !playItem.type.isLiveStream()) {
                                        // Each PendingIntent gets its own code from
                                        // RequestCodes.next, so it does not reuse an earlier
                                        // PendingIntent created with the same code.
                                        int notificationIntentRequestCode = RequestCodes.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = playItem.title;

                                        // The play intent names the track, the player type, the
                                        // playlist id and the manager's action prefix. It also
                                        // carries a PendingIntent that loads
                                        // "Radio114319_playlist.json". It is wrapped in a
                                        // PendingIntent and handed to the download.
                                        Intent callbackIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        callbackIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", position);
                                        callbackIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            callbackIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        callbackIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio114319_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            callbackIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio114319_PlaylistManager.createLoadIntent(this, "Radio114319_playlist.json");
                                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                                RequestCodes.next(), loadIntent, 0);
                                        callbackIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                        PendingIntent callbackPendingIntent = PendingIntent.getService(Radio114319.this, notificationIntentRequestCode, callbackIntent, 0);
                                        if (callbackPendingIntent != null) {
                                            // A connected cache service is called directly;
                                            // otherwise a DOWNLOAD intent with AUTOPLAY true
                                            // carries the same callback.
                                            if (audioCacheService != null) {
                                                audioCacheService.download(playItem.uri, false, true, callbackPendingIntent);
                                            }
                                            else {
                                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", playItem.uri);
                                                downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", callbackPendingIntent);
                                                startService(downloadIntent);
                                            }
                                            getEventName();
                                            getActivityTitleForAnalytics();
                                            Analytics.trackEvent("Radio",
                                                    "Play",
                                                    "Radio114319");
                                        }
                                        else {
                                            Toast.makeText(Radio114319.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            case 12:
                                // Download to cache
                                if (playlist != null) {
                                    AudioItem playItem = playlist.getItem(position);
                                    // Only downloadable, non-live items are fetched, and the
                                    // intent fallback sets AUTOPLAY false.
                                    if (playItem != null && playItem.isDownloadable() &&
                                            !playItem.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(playItem.uri);
                                        }
                                        else {
                                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", playItem.uri);
                                            downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                        }
                                    }
                                }
                                break;
                            case 13:
                                // Stop download
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem playItem = playlist.getItem(position);
                                    if (playItem != null) {
                                        audioCacheService.cancelDownload(playItem.uri);
                                    }
                                }
                                break;
                            case 16:
                                // Pause
                                if (audioService != null && playlist != null) {
                                    // Pause and stop act only on the row that is the current track
                                    // of the playlist the service holds; other rows do nothing.
                                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(position);

                                    if (isSamePlaylist) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);

                                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                        startService(pauseIntent);
                                    }
                                }
                                break;
                            case 17:
                                // Stop
                                if (audioService != null && playlist != null) {
                                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(position);

                                    if (isSamePlaylist) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);

                                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(stopIntent);
                                    }
                                }
                                break;
                            case 18:
                                // Reset
                                if (audioService != null && playlist != null) {
                                    // Reset stops playback when the row is the current track. It
                                    // sets the cached progress of the row's uri to 0 whenever the
                                    // cache service is connected. The rows are redrawn only if
                                    // something changed.
                                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(position);

                                    boolean positionChanged = false;
                                    if (isSamePlaylist) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.stopPlayback();

                                        // Set cached position to 0 even if not current track
                                        if (audioCacheService != null) {
                                            String uri = playlist.getUri(position);
                                            audioCacheService.setItemProgress(uri, 0);
                                        }

                                        positionChanged = true;
                                    }
                                    else {
                                        if (audioCacheService != null) {
                                            String uri = playlist.getUri(position);
                                            audioCacheService.setItemProgress(uri, 0);
                                            positionChanged = true;
                                        }
                                    }
                                    if (positionChanged) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            case 19:
                                // Delete
                                if (playlist != null) {
                                    AudioItem playItem = playlist.getItem(position);
                                    if (playItem != null) {
                                        // Delete goes to the connected cache service, or to a
                                        // DELETE intent when that service is not bound.
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(playItem.uri);
                                        }
                                        else {
                                            Intent deleteIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", playItem.uri);
                                            startService(deleteIntent);
                                        }
                                    }
                                }
                                break;
                            default:
                                result = super.onContextItemSelected(item);
                                break;
                        }
                        break;
                }
            }
            else {
                // Track info
                if (playlist != null) {
                    // The item is stored before showDialog(3) because onPrepareDialog(3) reads
                    // pendingTrackItem to start the fetch.
                    AudioItem info_item = playlist.getItem(position);
                    if (info_item != null) {
                        pendingTrackItem = info_item;
                        showDialog(3);
                    }
                }
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

}
