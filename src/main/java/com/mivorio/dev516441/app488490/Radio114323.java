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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist rows; refreshPlaylistView passes it three times to the
 * PlaylistAdapter constructor for exactly these roles.
 */
public class Radio114323
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Registered on the local broadcast manager in onStart for five audio actions and unregistered
     * in onStop. Every action is ignored unless isPlayingPlaylist() holds, so broadcasts about
     * some other playlist the shared service may be playing never touch this screen's controls,
     * title or rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for a name that is no PlaybackState
                    // constant, and NullPointerException when the STATE extra is absent, so the
                    // service must always send the enum constant's name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                    switch (state) {
                        // updateProgressUi restarts the once-a-second position loop; the blink
                        // timer is stopped and the label forced visible, because the blink
                        // runnable may have left it on an invisible tick.
                        case Playing:
                            updateProgressUi();
                            setPlayButtonState(true);
                            if ((blinkTimer != null) && (timeCurrentView != null)) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // A blinking elapsed time marks the paused state; the Playing, Stopped and
                        // Preparing branches all stop the timer again and make the label visible.
                        case Paused:
                            setPlayButtonState(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            // onStop sets seekBar to null, so the first broadcast after a restart
                            // looks it up again before resetting it to zero.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            setPlayButtonState(false);
                            if ((blinkTimer != null) && (timeCurrentView != null)) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // A title other than no_track is blanked when playback stops, while a
                            // no_track label is left showing; a null statusText is also left
                            // untouched.
                            if ((statusText != null)
                            && (statusText.equals(getString(R.string.no_track)) == false)) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            // The new track's now-playing text appears as soon as it starts
                            // preparing, the pause button is shown through
                            // setPlayButtonState(true), and the seek bar and time both go back to
                            // zero.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            setPlayButtonState(true);

                            if ( (blinkTimer != null) && (timeCurrentView != null)) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                    }

                    // The rows' cache states follow the player.
                    cacheSyncTask = new CacheSyncTask();
                    // A new task starts on every state change; the field keeps only the most
                    // recent one, which is the one onStop can cancel, and the activity reference
                    // must be set before execute because doInBackground reads it immediately.
                    cacheSyncTask.activity = Radio114323.this;
                    cacheSyncTask.execute();

                    // Rows are redrawn straight away for the new state, and again from
                    // CacheSyncTask.onPostExecute if the sync later changes any cache entry.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar, cleared in onStop, is looked up again. Without one only the time
                    // label is updated from the same SEEK_POSITION extra.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);

                        setTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                    String title;

                    // A null or empty text shows no_track. Otherwise, while the service is Stopped
                    // and the label holds something other than no_track, the title is blanked
                    // instead of showing the text, matching the Stopped branch of STATE_CHANGED;
                    // for example a stopped service announcing "Station A" while the label reads
                    // "Station B" leaves the label empty.
                    if (text == null || text.length() == 0) {
                        title = getString(R.string.no_track);
                    }
                    else {
                        title = text;
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Stopped) {
                                if ( (statusText != null)
                                && (statusText.equals(getString(R.string.no_track)) == false)) {
                                    title = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(title);
                }
                else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.
                }
                else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                    // Only a non-null ERROR_MESSAGE replaces the title; buttons, seek bar and time
                    // stay as the last state broadcast left them.
                    String title = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");

                    if (title != null) {
                        setTrackTitle(title);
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
     * Registered in onStart for the RINGTONE_SET and ERROR actions that SetRingtoneService
     * reports; neither branch changes any state or shows anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            }
            else if ("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both take the object left in
     * Radio114323_PlaylistManager.getLoadedPlaylist(), keep the screen's current repeat and
     * shuffle modes, attach it to the audio service and rebind the list; NOT_LOADED starts an
     * expansion, whose result later arrives as EXPANDED, and ERROR stops the spinner after a
     * failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The flag starts true and is cleared below when no service is bound or the service
            // holds a different non-null playlist; the service is then handed the new playlist
            // only if it held this one or none.
            boolean playlistManagerWasPlaying = true;
            if ("com.mivorio.dev516441.app488490.Radio114323.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Example: the service is playing another screen's list, so isSamePlaylist is
                // false, the flag becomes false, setPlaylist below is skipped and that other list
                // keeps playing undisturbed.
                if ((Radio114323.this.audioService == null)
                || ((Radio114323.this.audioService.getPlaylist() != null)
                    && !Radio114323.this.audioService.getPlaylist().isSamePlaylist(Radio114323.this.playlist))) {
                    playlistManagerWasPlaying = false;
                }

                // Both modes are read before the playlist field is replaced: getShuffleMode falls
                // back to playlist.shuffleMode when no preference is stored, so reading afterwards
                // would return the loaded file's mode rather than the one the screen was using.
                Playlist.RepeatMode currentRepeat =
                    Radio114323.this.getRepeatMode();

                Playlist.ShuffleMode currentShuffle =
                    Radio114323.this.getShuffleMode();

                Playlist loadedPlaylist = Radio114323_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio114323.this.playlist = loadedPlaylist;

                    Radio114323.this.playlist.repeatMode = currentRepeat;
                    Radio114323.this.playlist.shuffleMode = currentShuffle;

                    // attachPlaylist copies the service's current index and playback state into
                    // the new object and hands it to the service, unless the service holds an
                    // unrelated playlist, in which case it returns without touching it.
                    attachPlaylist(Radio114323.this.playlist);

                    refreshPlaylistView();

                    // Only this branch saves here; in the EXPANDED branch expandPlaylist has
                    // already asked the manager to save through the SAVE_AFTER_EXPANDING extra.
                    savePlaylist();

                    if (playlistManagerWasPlaying == true) {
                        if (Radio114323.this.audioService != null) {
                            Radio114323.this.audioService.setPlaylist(Radio114323.this.playlist);
                            Radio114323.this.audioService.playerType = 3;
                        }
                    }

                    // Title, time and buttons are refreshed for the newly attached playlist, and a
                    // paused service restarts the blinking time label just as onServiceConnected
                    // does.
                    updateProgressUi();

                    if ((Radio114323.this.audioService != null)
                    && (isPlayingPlaylist() == true)) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev516441.app488490.Radio114323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist came back, so the list is rebuilt from the resource arrays;
                // the outcome is reported later as PLAYLIST_EXPANDED or as an ERROR with
                // ERROR_EXPANDING.
                Radio114323.this.expandPlaylist();
            }
            else if ("com.mivorio.dev516441.app488490.Radio114323.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((Radio114323.this.audioService == null)
                || ((Radio114323.this.audioService.getPlaylist() != null)
                    && !Radio114323.this.audioService.getPlaylist().isSamePlaylist(Radio114323.this.playlist))) {
                    playlistManagerWasPlaying = false;
                }

                Playlist.RepeatMode currentRepeat =
                    Radio114323.this.getRepeatMode();

                Playlist.ShuffleMode currentShuffle =
                    Radio114323.this.getShuffleMode();

                Playlist loadedPlaylist = Radio114323_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio114323.this.playlist = loadedPlaylist;

                    Radio114323.this.playlist.repeatMode = currentRepeat;
                    Radio114323.this.playlist.shuffleMode = currentShuffle;

                    attachPlaylist(Radio114323.this.playlist);

                    refreshPlaylistView();

                    if (playlistManagerWasPlaying == true) {
                        if (Radio114323.this.audioService != null) {
                            Radio114323.this.audioService.setPlaylist(Radio114323.this.playlist);
                            Radio114323.this.audioService.playerType = 3;
                        }
                    }
                }

                // The spinner started by expandPlaylist stops whether or not a playlist was
                // delivered.
                Radio114323.this.stopRefreshAnimation();
            }
            else if ("com.mivorio.dev516441.app488490.Radio114323.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.mivorio.dev516441.app488490.Radio114323.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // for any other non-null string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    // Only ERROR_EXPANDING needs work here, to stop the refresh spinner; any other
                    // status leaves the screen as it is.
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio114323.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist off the main thread and reconciles every known cache entry with the files
     * on disk and with the player's state. doInBackground returns Boolean true when it changed at
     * least one entry, and onPostExecute uses that to decide whether the rows need redrawing. The
     * activity field is the only input and must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio114323 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Stays false unless some entry is modified below, which is the only case in which
            // onPostExecute redraws the list.
            Boolean result = false;

            // Nothing runs until both the playlist and the cache service exist; the cache
            // connection can still be pending just after onStart, in which case false is returned
            // and no redraw happens.
            if ((activity.playlist != null)
            && (activity.cacheService != null)) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean queueingEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Tells whether the service is playing this very playlist; when it is not, no
                    // row here may be shown as playing or streaming.
                    boolean isPlaylistPlaying =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When another playlist is playing, AudioItem.empty() is used as the current
                    // item instead of the service's item.
                    AudioItem currentAudioItem =
                        (isPlaylistPlaying == true)
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int numTracks = activity.playlist.size();
                    // isCancelled is checked once per row, so the cancel(true) in onStop ends the
                    // walk at the next item instead of after the whole list.
                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled() == true) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;

                            boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);

                            // Only URIs the cache service already knows are reconciled against
                            // disk and queue; unknown items skip this block but still receive the
                            // current-item status further down.
                            if (activity.cacheService.isItemKnown(fromUri) == true) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                                // cacheFile is non-null only when caching is enabled and the entry
                                // names a file that exists; otherwise the cached flag is cleared.
                                // Example: caching switched off in settings gives a null
                                // cacheFile, so setItemFlag(uri, false) runs and result becomes
                                // true.
                                if (cacheItem.cached == true) {
                                    File cacheFile =
                                        ((cachingEnabled == true)
                                    && (activity.cacheService != null)
                                    && (cacheItem.fileName != null)
                                    && (cacheItem.fileName.length() > 0)
                                    && (new File(
                                        activity.cacheService.getItemPath(cacheItem.fileName)).exists()))
                                            ? new File(
                                                activity.cacheService.getItemPath(
                                                    cacheItem.fileName))
                                            : null;

                                    if (cacheFile == null) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        result = true;
                                    }
                                }
                                else {
                                    // An entry in DOWNLOADED state whose flag is not yet set gets
                                    // the flag when its file exists, or drops back to NONE when it
                                    // does not; both outcomes count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        File cacheFile =
                                            ((cachingEnabled == true)
                                        && (activity.cacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && (new File(
                                            activity.cacheService.getItemPath(cacheItem.fileName))
                                                .exists()))
                                                    ? new File(
                                                        activity.cacheService.getItemPath(
                                                            cacheItem.fileName))
                                                    : null;

                                        if (cacheFile != null) {
                                            activity.cacheService.setItemFlag(fromUri, true);
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(
                                                fromUri, CacheItem.CacheState.NONE);
                                        }

                                        result = true;
                                    }
                                }

                                // QUEUED entries start downloading only when auto-download is
                                // enabled and the item is downloadable and not a live stream; a
                                // PLAYING or STREAMING entry that is not the current item of this
                                // playing playlist is set to STOPPED, so at most the current row
                                // stays marked active.
                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                if ((queueingEnabled == true)
                                && (cacheItemState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable()) {
                                        if (audioItem.type.isLiveStream() == false) {
                                            activity.cacheService.downloadFile(audioItem.uri);
                                        }
                                    }
                                }
                                else if ( (cacheItemState == CacheItem.CacheState.PLAYING)
                                || (cacheItemState == CacheItem.CacheState.STREAMING)) {
                                    if ( (isPlaylistPlaying == false)
                                    || (isCurrentAudioItem == false)) {
                                        activity.cacheService.setItemStatus(
                                            fromUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current item's entry mirrors the service: playing gives
                            // STREAMING or PLAYING according to isStreaming, paused gives PAUSED,
                            // and any other state leaves the entry untouched because the chosen
                            // state is null.
                            if ( (isPlaylistPlaying == true)
                            && (isCurrentAudioItem == true)) {
                                CacheItem.CacheState state =
                                    (activity.audioService.isPlaying() == true)
                                        ? (activity.audioService.isStreaming())
                                                ? CacheItem.CacheState.STREAMING
                                                : CacheItem.CacheState.PLAYING
                                        : ( (activity.audioService.isPaused() == true)
                                                ? CacheItem.CacheState.PAUSED
                                                : null);

                                if (state != null) {
                                    activity.cacheService.setItemStatus(
                                        fromUri, state);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the disk checks run; nothing is queued
                    // for download and no entry is set from playback state.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled() == true) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;

                            if (activity.cacheService.isItemKnown(fromUri) == true) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                                if (cacheItem.cached == true) {
                                    File cacheFile =
                                        ((cachingEnabled == true)
                                    && (activity.cacheService != null)
                                    && (cacheItem.fileName != null)
                                    && (cacheItem.fileName.length() > 0)
                                    && (new File(
                                        activity.cacheService.getItemPath(cacheItem.fileName)).exists()))
                                            ? new File(
                                                activity.cacheService.getItemPath(
                                                    cacheItem.fileName))
                                            : null;

                                    if (cacheFile == null) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        result = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        File cacheFile =
                                            ((cachingEnabled == true)
                                        && (activity.cacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && (new File(
                                            activity.cacheService.getItemPath(cacheItem.fileName))
                                                .exists()))
                                                    ? new File(
                                                        activity.cacheService.getItemPath(
                                                            cacheItem.fileName))
                                                    : null;

                                        if (cacheFile != null) {
                                            activity.cacheService.setItemFlag(fromUri, true);
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(
                                                fromUri, CacheItem.CacheState.NONE);
                                        }

                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when doInBackground reported a change and the task was not
            // cancelled, which onStop does before unbinding the services.
            Boolean modified = (Boolean) result;
            if ((isCancelled() == false) && (modified == true) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    static private boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable hands it this activity together
     * with the "material" argument.
     */
    static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int swatchColor;
    /**
     * Last text given to setTrackTitle, stored even when the title view cannot be found; the
     * receivers compare it with no_track and onSaveInstanceState keeps it as StatusText for
     * onCreate to restore.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBinding marks a bindService call in flight so that onStart does not bind a second
     * time before onServiceConnected sets serviceBound; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Set from bindService's return value in onStart, so true means the bind was accepted, not
     * that it has connected; cacheService stays null until onServiceConnected runs.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private TrackInfoLoader cacheObserver;
    private CacheSyncTask cacheSyncTask;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 means not yet resolved; onCreate fills it once and the share actions use it to name the
     * app when there is no track text.
     */
    int appNameResId = -1;

    /**
     * True when the playlist must be loaded or expanded through the playlist manager service;
     * false lists are built straight from resources in onCreate and are never saved by onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlay;
    /**
     * -1 means no specific track was requested; the value comes from the AutoPlayTrack extra of a
     * fresh launch and is cleared by whichever of onServiceConnected or refreshPlaylistView first
     * runs with both the playlist and the service present.
     */
    private int autoPlayTrack = -1;
    /**
     * Hold the ringtone kind and row while a settings page, rationale dialog or permission prompt
     * is on screen; -1 in either field means nothing is pending, and every finishing path sets
     * both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private boolean retaining;
    /**
     * Name under which the manager loads and saves this screen's playlist; the same name goes into
     * the load, expand and save intents and into the reload intent attached to download-and-play.
     */
    private static final String AUDIO_FILENAME = "Radio114323_playlist.json";

    private Playlist playlist;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * applyToolbarTheme overwrites both from onCreate and again from onToolbarSwatchReady;
     * textColor tints the play, pause and stop icons and colors the title and time text.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Used as menu group ids while each item's id carries the row index, so onContextItemSelected
     * switches on the group and reads the row from the item id; CONTEXTMENU_NONE is compared with
     * the item id, not the group.
     */
    private static final int CONTEXTMENU_NONE = -1;
    private static final int CONTEXTMENU_RINGTONE = 1;
    private static final int CONTEXTMENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXTMENU_ALARM_SOUND = 3;
    private static final int CONTEXTMENU_SHARE = 4;
    private static final int CONTEXTMENU_TRACK_INFO = 6;

    /**
     * The same numbers serve as the pendingRequestCode values and as the runtime-permission
     * request codes, so onRequestPermissionsResult can map a code straight back to a ringtone
     * type.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;

    /**
     * Private and never reassigned here, so row menus only ever get the track-info and share
     * entries; the ringtone, notification and alarm branches are reached only if these flags
     * change.
     */
    private boolean ringtoneItemEnabled = false;
    private boolean notificationItemEnabled = false;
    private boolean alarmItemEnabled = false;
    private boolean shareItemEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * The track-info fields are filled by showTrackInfo or the callbacks, read by onPrepareDialog
     * for dialog 2, and saved and restored across recreation so the dialog comes back with the
     * same content and scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null from the menu choice until the lookup ends or is
     * cancelled, and saved across recreation so an interrupted lookup restarts when dialog 3 is
     * shown again.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Written by StreamInfoCallback.onError and read by isNewHtml; a stream URI equal to it is
     * shown without starting another request.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    private boolean startProgressWhenReady; // Start refresh spinner on refresh action item once it is available.
    private boolean needRefreshAction; // Refresh action item is needed.

    private TextView timeCurrentView;
    private SeekBar seekBar;
    private boolean blinkOn = false;
    /**
     * Each tick flips the time label between visible and invisible; the receiver starts the timer
     * on Paused and stops it on the other states, always forcing the label visible, because a stop
     * can land on an invisible tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * updateProgressUi writes the now-playing title only while this is null, so playTrack and
     * onStop clear it to force the next update to write the text again.
     */
    private TextView trackTitleView;
    private MenuItem refreshItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private int rotation = -1;

    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays: each run writes the position and then
     * reschedules itself on whichever view exists, so the loop ends by itself once isPlaying turns
     * false. A position of -1 shows "0:00". onStop removes pending runs from both views.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection audioConnection =
        new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder carries a reference to the service in serviceRef; audioService is
                // still checked before each use below.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;

                updateProgressUi();

                if (audioService != null) {
                    if (isPlayingPlaylist() == true) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

                // Reconciles the two playlists: a missing or empty service playlist receives this
                // one; the same playlist in the service replaces this one, as the service's copy
                // carries its current index and state; a different non-empty playlist is left
                // playing and this screen only watches.
                if ((playlist != null) && (audioService != null)) {
                    Playlist loadedPlaylist = audioService.getPlaylist();
                    if ((loadedPlaylist == null) || (loadedPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSamePlaylist(loadedPlaylist)) {
                        // Use original playlist from audio service (which may have updates).
                        playlist = loadedPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }

                    // Autoplay runs only when the service is stopped, or paused on another
                    // playlist, so a track of this playlist that is playing or paused is never
                    // restarted. Example: launched with AutoPlayTrack 2 and a stopped service,
                    // playTrack(2) runs and both autoplay fields are cleared so that
                    // refreshPlaylistView cannot play again.
                    boolean playlistIsAttached = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (autoPlayTrack >= 0) {
                        if ((audioService.isStopped() == true)
                        || ( (audioService.isPaused() == true) && (playlistIsAttached == false))) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlay = false;
                    }
                    else if (autoPlay) {
                        if ((audioService.isStopped() == true)
                        || ( (audioService.isPaused() == true) && (playlistIsAttached == false))) {
                            playTrack(0);
                        }
                        autoPlay = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };

    private ServiceConnection cacheConnection =
        new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Points the cache service at the shared cache file and preloads this screen's own
                // cache file; until this runs, the context-menu download and delete actions go out
                // as intents instead of direct calls.
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                cacheService.switchCurrentFile("audio_cache.dat");
                cacheService.preloadCache("Radio114323_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // Only the bound flag and observer are reset; cacheService keeps its last
                // reference after a disconnect.
                cacheObserver = null;
            }
        };

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(Radio114323.this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any running track-info lookup and stops the blink timer before the superclass runs;
     * the service binding was already released in onStop, so only the reference is dropped here.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114323_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Inflates the control bar, wires the buttons and the list, restores track-info and refresh
     * state from the bundle, then either asks the playlist manager to load the saved playlist
     * (expandable lists) or builds the playlist directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio114323_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // A saved GettingTrackInfo item means a lookup was cut off by recreation, so it counts as
        // restoring track info even when the result dialog was not yet showing, which later forces
        // a maxAge of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }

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
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is honored only on a fresh launch, so recreation never replays a
            // track, and a launch from the notification does not autoplay track 0 either.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }

        autoPlay = (savedInstanceState == null) && !fromNotification;

        // When the manager is already loading (for example after a rotation) no second request is
        // sent; the expandable flags are recomputed only on a fresh start, and the spinner resumes
        // if an expansion is still running.
        if (!Radio114323_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Radio114323_track_types, R.array.Radio114323_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload a saved playlist that is up to one day old unless track info is being shown.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;

                Intent loadIntent =
                    new Intent(
                        "com.mivorio.dev516441.app488490.Radio114323.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio114323_PlaylistManager.class);
                loadIntent.putExtra(
                    "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", AUDIO_FILENAME);
                loadIntent.putExtra(
                    "com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

                startService(loadIntent);
            }
            else {
                // Non-expandable lists are built at once from the four resource arrays, with
                // repeat forced OFF and shuffle taken from getShuffleMode; they never go through
                // the playlist file, since onStop saves expandable lists only.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio114323/radio_playlist_7";

                Playlist.PlaylistExpander loaded = expander.fromResources(
                    this,
                    R.array.Radio114323_track_files,
                    R.array.Radio114323_track_titles,
                    R.array.Radio114323_track_descriptions,
                    R.array.Radio114323_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();

                // onStart has not bound the service yet at this point, so refreshPlaylistView
                // skips its autoplay branch and onServiceConnected performs it instead.
                playlist = loaded.build();

                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio114323_track_types, R.array.Radio114323_track_files);
            }

            if (Radio114323_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the text color from the toolbar theme;
        // onToolbarSwatchReady later passes a concrete color.
        applyToolbarTheme(-1);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION from a row that is being removed,
        // are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio114323");
    }

    /**
     * The request code chosen in requestSetRingtone decides the ringtone type and
     * pendingTrackIndex gives the row; both pending fields are cleared on every path, including
     * denial and codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Moves the playlist's current index first so the row highlight follows, then hands the whole
     * playlist to the service and sends its play action with TRACK_INDEX. Without an adapter item
     * or a service nothing is sent. If the service is not bound the same intent also binds it and
     * returns, and onServiceConnected refreshes the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem =
            (adapter != null)
                ? adapter.getItem(position)
                : null;

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent =
                new Intent(
                    audioService.getPlayAction(),
                    null,
                    Radio114323.this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", position);

            startService(playIntent);

            // Clearing the cached view makes updateProgressUi write the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateProgressUi();
        }
    }

    /**
     * Binds both services and registers the three receivers; each step is guarded by its field,
     * and onStop nulls those fields, so a start that follows a stop registers again while repeated
     * starts never register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false) {
            if (serviceBinding == false) {
                serviceBinding = true;

                Intent startIntent =
                    new Intent(
                        "com.mivorio.dev516441.app488490.audio.action.START",
                        null,
                        Radio114323.this, AudioService.class);
                startIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);

                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound) {
            // The result is stored straight away so a second onStart before connection does not
            // bind again.
            cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter =
                new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                new IntentFilter("com.mivorio.dev516441.app488490.Radio114323.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev516441.app488490.Radio114323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev516441.app488490.Radio114323.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev516441.app488490.Radio114323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev516441.app488490.Radio114323.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Brings title, time and buttons up to date for a service that was bound before a stop and
        // is still connected.
        updateProgressUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache sync, unbinds both services, unregisters the receivers and stops the progress
     * loop; seekBar and trackTitleView are cleared so they are looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving happens on every stop so the file read by the next onCreate load reflects the
        // current list.
        if (playlistExpandable && !Radio114323_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable == true) {
            AdManager.refresh();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the play action for the playlist's current index (0 with no playlist); prev and
     * next go to the service only while it plays this playlist, otherwise they just move the local
     * selection and redraw. The shuffle and repeat indicators cycle modes; clicks with a null view
     * are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service receives this playlist before the play intent, so play always starts
                // from this screen's list even if another was loaded.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent =
                    new Intent(
                        audioService.getPlayAction(),
                        null,
                        Radio114323.this, audioService.getClass());

                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex);

                playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);

                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio114323");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent =
                    new Intent(
                        audioService.getPauseAction(),
                        null,
                        Radio114323.this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent =
                    new Intent(
                        audioService.getStopAction(),
                        null,
                        Radio114323.this,
                        audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // isPlayingPlaylist also guarantees audioService is non-null for the intent below.
            if (isPlayingPlaylist() == true) {
                Intent previousIntent =
                    new Intent(
                        audioService.getPreviousAction(),
                        null,
                        Radio114323.this,
                        audioService.getClass());
                startService(previousIntent);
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
                    Toast.makeText(Radio114323.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist() == true) {
                Intent nextIntent =
                    new Intent(
                        audioService.getNextAction(),
                        null,
                        Radio114323.this,
                        audioService.getClass());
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
                    Toast.makeText(Radio114323.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step saves the mode and
            // shows a toast naming the new one.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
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
     * Each entry uses its group for the action and the row index as item id, which
     * onContextItemSelected reads back; an invalid index adds nothing, and the ringtone entry
     * additionally needs a device with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ( (playlist == null)
        || (playlist.isValidIndex(index) == false)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            menu.add(CONTEXTMENU_TRACK_INFO,
                index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneItemEnabled
        && hasPhone()) {
            menu.add(
                CONTEXTMENU_RINGTONE,
                index,
                0,
                R.string.audio_context_menu_ringtone);
        }

        if (notificationItemEnabled) {
            menu.add(
                CONTEXTMENU_NOTIFICATION_SOUND,
                index,
                0,
                R.string.audio_context_menu_notification_sound);
        }

        if (alarmItemEnabled) {
            menu.add(
                CONTEXTMENU_ALARM_SOUND,
                index,
                0,
                R.string.audio_context_menu_alarm_sound);
        }

        if (shareItemEnabled) {
            menu.add(
                CONTEXTMENU_SHARE,
                index,
                0,
                R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id while the item id gives the playlist row; an item id of -1 and
     * any group not listed go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index != CONTEXTMENU_NONE) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case CONTEXTMENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            gettingTrackInfo = audioItem;

                            // Dialog 3 is the progress dialog; its onPrepareDialog starts the
                            // lookup for gettingTrackInfo.
                            showDialog(3);
                        }
                    }
                    return true;

                case CONTEXTMENU_RINGTONE:
                    if (ringtoneItemEnabled) {
                        // Without the WRITE_SETTINGS grant the user is first sent to the system
                        // settings page, and requestSetRingtone resumes from onActivityResult; the
                        // same pattern repeats for notification and alarm sounds.
                        if (canWriteSettings()) {
                            requestSetRingtone(REQUEST_CODE_RINGTONE, index);
                        }
                        else {
                            requestWriteSettings(REQUEST_CODE_RINGTONE, index);
                        }
                    }
                    return true;

                case CONTEXTMENU_NOTIFICATION_SOUND:
                    if (notificationItemEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtone(REQUEST_CODE_NOTIFICATION_SOUND, index);
                        }
                        else {
                            requestWriteSettings(REQUEST_CODE_NOTIFICATION_SOUND, index);
                        }
                    }
                    return true;

                case CONTEXTMENU_ALARM_SOUND:
                    if (alarmItemEnabled) {
                        if (canWriteSettings()) {
                            requestSetRingtone(REQUEST_CODE_ALARM_SOUND, index);
                        }
                        else {
                            requestWriteSettings(REQUEST_CODE_ALARM_SOUND, index);
                        }
                    }
                    return true;

                case CONTEXTMENU_SHARE:
                    if (shareItemEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // When the built text is empty, the share falls back to
                                // listening_to with the app name.
                                String messageText = getNowPlayingText(audioItem);
                                if (messageText.length() == 0) {
                                    messageText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                            }
                            else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;

                // Download-then-play: builds a PLAY intent for AudioService with row index,
                // playlist id, manager prefix, title and a PendingIntent that reloads this
                // playlist file, wraps it in a service PendingIntent and gives it to the cache
                // service to fire after downloading; without a bound cache service the same
                // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                case 11:
                    // Download the track and play it once it is cached.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null)
                        && (audioItem.isDownloadable() == true)
                        && (audioItem.type.isLiveStream() == false)) {
                            int requestCode = RequestCodes.next();

                            Playlist playlistCopy = playlist;
                            String title = audioItem.title;

                            Intent playIntent =
                                new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);

                            if (playlistCopy != null) {
                                playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", playlistCopy.id);
                            }

                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114323_PlaylistManager.getActionPrefix());

                            if ((title != null) && (title.isEmpty() == false)) {
                                playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
                            }

                            Intent playlistLoadIntent =
                                Radio114323_PlaylistManager.createLoadIntent(
                                    this, Radio114323.AUDIO_FILENAME);

                            // A second RequestCodes.next() value keeps this PendingIntent distinct
                            // from the outer one, since PendingIntents with the same request code
                            // and matching intents would be treated as the same.
                            playIntent.putExtra(
                                "com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                            PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent downloadIntent =
                                        new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(
                                        "com.mivorio.dev516441.app488490.extra.FROM_URI",
                                        audioItem.uri);
                                    downloadIntent.putExtra(
                                        "com.mivorio.dev516441.app488490.extra.AUTOPLAY",
                                        true);
                                    downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio114323");
                            }
                            else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;

                // Downloads a non-live, downloadable item without playing it, through the bound
                // cache service or, if it is not bound, a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    // Download the track without playing it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null)
                        && (audioItem.isDownloadable() == true)
                        && (audioItem.type.isLiveStream() == false)) {
                            if (cacheService == null) {
                                Intent downloadIntent =
                                    new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra(
                                    "com.mivorio.dev516441.app488490.extra.AUTOPLAY",
                                    false);

                                startService(downloadIntent);
                            }
                            else {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    return true;

                // Cancelling a download needs the bound cache service; without it this choice does
                // nothing.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;

                // Both groups play the row through playTrack, which also binds the service when
                // needed.
                case 14:
                case 15:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio114323");
                    return true;

                case 16:
                    // Pause the track if it is the current one.
                    if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent =
                                new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        Radio114323.this,
                                        audioService.getClass());
                        startService(pauseIntent);
                    }
                    return true;

                case 17:
                    // Stop the track if it is the current one.
                    if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent =
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        Radio114323.this,
                                        audioService.getClass());
                        startService(stopIntent);
                    }
                    return true;

                case 18:
                    // Remove the track from the cache, releasing the player first if it is the current one.
                    if ((audioService != null) && (playlist != null)) {
                        boolean removed = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (cacheService != null) {
                                // Resetting the row's cache progress to 0 is what this action does
                                // to the entry; when the row is the current one, playback is
                                // stopped first.
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            removed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            removed = true;
                        }

                        if (removed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                // Deletes the row's cached file through the bound cache service, or via a DELETE
                // intent to AudioCacheService when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent deleteIntent =
                                    new Intent(
                                        "com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                            else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Settings.System.canWrite exists only from API 23, so earlier devices are treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.System.canWrite(this);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false,
     * which blocks the ringtone entry and the ringtone type in setAsRingtone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return ((telephonyManager == null)
            || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Stores the pending kind and row, then asks the user to confirm opening the system
     * write-settings page for this package; OK launches it with request code 50, while cancel or
     * back clears the pending pair. showConfirmDialog uses one listener for both buttons, hence
     * the switch on which.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener positiveCallback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            positiveCallback,
            cancelCallback);
    }

    /**
     * Code 50 returns from the settings page; resultCode is ignored and the grant is checked
     * directly. Granted with a pending pair continues into the storage-permission step; not
     * granted drops the request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1)
                && (pendingTrackIndex != -1)) {
                    requestSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Second step of ringtone setting: WRITE_EXTERNAL_STORAGE. Already granted sets the sound at
     * once and clears the pending pair; otherwise the permission is requested with the ringtone
     * request code, after a rationale dialog when the system says one should be shown.
     */
    private void requestSetRingtone(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it again.

                DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener runs later, so it reads the request code from
                                // pendingRequestCode rather than from the method argument.
                                ActivityCompat.requestPermissions(
                                    Radio114323.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    callback,
                    cancelCallback);
            }
            else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else {
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_NOTIFICATION_SOUND:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_ALARM_SOUND:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The list position is saved on every pause so refreshPlaylistView can scroll back to it when
     * the list is next rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retaining = false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A color of -1 leaves the control bar background alone; the text color is always passed on,
     * and -1 there makes applyToolbarTheme resolve it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            swatchColor = color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll offset is written only while dialog 2 is showing; otherwise TrackInfoScrollY is
     * absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo
        && (trackInfoView != null)) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause sets it
        // back to false.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 holds the track-info view and dialog 3 is an indeterminate progress dialog.
     * Dismissing dialog 2 either way clears showingTrackInfo, so a later save does not bring it
     * back; cancelling dialog 3 cancels the task and removes the dialog only while a task exists.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its
                // subviews later.
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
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

            case 3:
                ProgressDialog progressDialog =
                    new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            // removeDialog makes the next showDialog(3) build a fresh dialog.
                            removeDialog(id);
                        }
                    }
                });

                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog, including the re-show after recreation. For dialog 2 it copies the
     * trackInfo fields into the view, hiding the heading, rule and text of every empty field; for
     * dialog 3 it starts the lookup, choosing the task by kind of item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if ((showingTrackInfo == true)
            && (trackInfoView != null)) {
                final TextView title =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or null title shows track_has_no_title instead of a blank line.
                    String titleText =
                        (trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    title.setText(titleText);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);

                final TextView artist =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    String artistText = trackInfoArtist;

                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artist != null) {
                        artist.setText(artistText);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);

                final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    String albumText = trackInfoAlbum;

                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (album != null) {
                        album.setText(albumText);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);

                final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    String yearText = trackInfoYear;

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (year != null) {
                        year.setText(yearText);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                final TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    String shoutcastText = trackInfoShoutcast;

                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcast != null) {
                        shoutcast.setText(shoutcastText);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    String descriptionText = trackInfoDescription;

                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (description != null) {
                        description.setText(descriptionText);
                        description.setVisibility(View.VISIBLE);

                        // Scrolling is posted because the view has not been laid out yet while the
                        // dialog is being prepared, so an immediate scrollTo would be lost.
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Live streams use StreamInfoTask unless their URI equals lastBadHtml, in which case
            // the dialog shows the item's own data without a request; assets open a descriptor
            // inside the playlist folder for AssetInfoTask, and all other items go through
            // UrlInfoTask.
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (!isNewHtml(audioItem.uri)) {
                        showTrackInfo(audioItem, StreamInfo.empty());
                        return;
                    }

                    gettingTrackInfo = audioItem;

                    StreamInfoCallback callback = new StreamInfoCallback(this, audioItem);

                    StreamInfoTask shoutcastTask = new StreamInfoTask(callback);
                    trackInfoTask = shoutcastTask;
                    String[] uris = new String[1];
                    uris[0] = audioItem.uri;

                    shoutcastTask.execute(uris);
                    return;
                }

                gettingTrackInfo = audioItem;

                TrackInfoMetadataCallback callback = new TrackInfoMetadataCallback(this, audioItem);

                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;

                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder opens "a.mp3" as it is.
                        String path = ((folder != null) && (folder.equals("") == false))
                            ? (folder + "/" + uri)
                            : uri;

                        AssetFileDescriptor afd = getAssets().openFd(path);
                        AssetFileDescriptor[] descriptors = new AssetFileDescriptor[1];
                        descriptors[0] = afd;

                        assetTask.execute(descriptors);
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(audioItem, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                UrlInfoTask htmlTask = new UrlInfoTask(callback);
                trackInfoTask = htmlTask;

                String[] uris = new String[1];
                uris[0] = audioItem.uri;

                htmlTask.execute(uris);
                return;
            }

            // Without an item there is nothing to look up, so dialog 3 is removed on the next pass
            // of the loop and a toast is shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(
                            Radio114323.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                });
            }
            Analytics.trackEvent(
                "Radio",
                "Show Track Info",
                "Error (AudioItem null)");
        }
    }

    /**
     * Clears the lookup state at once, then posts the UI work: removes dialog 3, builds the status
     * lines from the stream info, fills the fields and shows dialog 2. Artist, album and year are
     * always blank on this path.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String statusText = "";
                    String statusLineSep = System.getProperty("line.separator");

                    // Example: item title "Station A" with song title "Tune" gives "Station A",
                    // two line separators, then "Tune"; with an empty song title only "Station A"
                    // is used.
                    if (trackInfo != null
                    && trackInfo != StreamInfo.empty()) {
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + statusLineSep + statusLineSep + trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero status reads as online; the four listener and bitrate lines
                        // follow, each on its own line.
                        statusText += getString(
                            (trackInfo.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);

                        statusText += statusLineSep;

                        statusText += getString(
                            R.string.metadata_current_listeners,
                            trackInfo.currentListeners,
                            trackInfo.uniqueListeners);

                        statusText += statusLineSep;

                        statusText += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);

                        statusText += statusLineSep;

                        statusText += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);

                        statusText += statusLineSep;

                        statusText += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = statusText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    Analytics.trackEvent(
                        "Radio",
                        "Show Track Info",
                        isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");

                }
            });
        }
    }

    /**
     * False for a null URI or for the one last recorded as bad, which makes onPrepareDialog show
     * the item's data without a network request.
     */
    private boolean isNewHtml(String fromUri) {
        return ((fromUri != null) && (fromUri.equals(lastBadHtml) == false));
    }

    /**
     * Both buttons share one listener, so callers tell them apart by the which argument; back or
     * touching outside goes to the cancel listener.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener positiveCallback,
        DialogInterface.OnCancelListener cancelCallback) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveCallback)
            .setNegativeButton(android.R.string.cancel, positiveCallback)
            .setOnCancelListener(cancelCallback)
            .create()
            .show();
    }

    /**
     * With -1 the text color comes from the toolbar_theme attribute's themed context; if that
     * attribute resolves to 0 the previous this.textColor is kept. The accent color is derived
     * from the same theme and the text color is then applied to the controls.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int themeId =
                ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }

        accentColor = this.textColor;

        int themeId =
            ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor =
                ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.textColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Share is pinned as an action when enabled; refresh is kept only when needRefreshAction is
     * set, and refreshItem remembers it so a spinner requested before the menu existed, recorded
     * in startProgressWhenReady, can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction == true) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady == true) {
                startRefreshAnimation();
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(Radio114323.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * If the refresh item does not exist yet, the flag makes onCreateOptionsMenu start the spinner
     * later; otherwise the item's action view is expanded and serves as the spinner.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = (refreshItem == null);

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * The pending-start flag is cleared as well, so a later menu creation does not start a spinner
     * for work that has already finished.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Defaults to OFF; valueOf throws for a stored string that is not a RepeatMode name, and
     * setRepeatMode always stores mode.name(), so its values round-trip.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
    }

    /**
     * Applies the mode to the service and the local playlist, then stores it with commit, which
     * writes synchronously, so the next getRepeatMode returns it.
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

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The order chosen from the menu (setShuffleMode) comes first.
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        // With no stored preference the local playlist's mode wins, then the service's, then
        // SEQUENTIAL; for example, no preference and no playlist but a bound service returns the
        // service's shuffle mode.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Sets the mode on both this playlist and the service's playlist, which may be another object,
     * then persists it, which makes it take priority in getShuffleMode from now on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist loadedPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (loadedPlaylist != null) {
            loadedPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Handled items return true; the shuffle items and repeat items with no playlist are passed on
     * to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean isHandled = true;

        AudioItem audioItem;

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio114323");

                Analytics.trackEvent("Radio", "Refresh", null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    isHandled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    isHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    isHandled = false;
                }
                break;

            // Uses the service's now-playing text unless it equals no_track, followed by the URI
            // for remote items; without a current service track the playlist's current item is
            // formatted by getNowPlayingText. Example: now-playing "Song" on a remote item gives
            // listening_to("Song"), a space and the item's URI.
            case R.id.share:
                String messageText = "";

                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String audioItemTitle = audioService.getNowPlayingText();
                    if ((audioItemTitle != null) && (audioItemTitle.length() > 0)
                    && (audioItemTitle.equals(getString(R.string.no_track)) == false)) {
                        messageText = getString(R.string.listening_to, audioItemTitle);
                    }

                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (messageText.length() > 0) {
                                messageText += " ";
                            }
                            messageText += audioItem.uri;
                        }
                    }
                }
                else {
                    if (playlist != null) {
                        int currentTrack = playlist.getCurrentIndex();
                        if (currentTrack != -1) {
                            audioItem = playlist.getCurrentItem();
                            messageText = getNowPlayingText(audioItem);
                        }
                    }
                }

                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            Radio114323.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                isHandled = false;
                break;
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.mivorio.dev516441.app488490.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Places a playlist built from the expander settings alone (path, source, modes, owner) in the
     * manager's static slot, then passes the four resource-array ids by extra for the manager to
     * expand; SAVE_AFTER_EXPANDING asks it to save the result under AUDIO_FILENAME.
     */
    private void expandPlaylist() {
        Intent expandIntent =
            new Intent(
                "com.mivorio.dev516441.app488490.Radio114323.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio114323_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(Radio114323.this);
        expander.path = "Radio114323/radio_playlist_7";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio114323_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra(
            "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114323_track_files);
        expandIntent.putExtra(
            "com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114323_track_titles);
        expandIntent.putExtra(
            "com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114323_track_descriptions);
        expandIntent.putExtra(
            "com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114323_track_types);
        expandIntent.putExtra(
            "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", Radio114323.AUDIO_FILENAME);
        expandIntent.putExtra(
            "com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and index, in this activity's own preferences; only listIndex is read back,
     * by restoreListPosition.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    /**
     * True only when the service holds this same playlist; almost every UI update is gated on it
     * so that a playlist playing from another screen does not drive these controls.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Writes the title (only while trackTitleView is null), the time and the button state from the
     * service, and restarts the one-second loop while playing; removing pending callbacks first
     * keeps a single loop running.
     */
    private void updateProgressUi() {
        if ((audioService != null)
        && (isPlayingPlaylist() == true)) {
            if (audioService.hasCurrentTrack() == true) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                // A position of -1 shows "0:00"; any other value is formatted by TimeFormatter.
                String text =
                    (seekPosition != -1)
                        ? TimeFormatter.format(seekPosition)
                        : "0:00";

                setTimeText(text);

                if ((audioService.isPlaying() == true) && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            setPlayButtonState(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setPlayButtonState(boolean isPlaying) {
        // The pause button appears only while this playlist is playing; another playlist playing
        // shows the play button here.
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying == true) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying == true) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The playlist itself is passed through the manager's static setLoadedPlaylist slot and only
     * the file name travels in the intent.
     */
    private void savePlaylist() {
        Intent saveIntent =
            new Intent(
                "com.mivorio.dev516441.app488490.Radio114323.PlaylistManager.action.SAVE",
                null,
                Radio114323.this,
                Radio114323_PlaylistManager.class);
        saveIntent.putExtra(
            "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", Radio114323.AUDIO_FILENAME);

        Radio114323_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * When the service holds the same playlist that does not match this one, its current index is
     * carried into newPlaylist: kept if it still points at the service's current item, otherwise
     * found by item and then by URI. Example: index -1 with the current item at row 2 of the new
     * list gives index 2. An unrelated service playlist returns early, untouched.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist loadedPlaylist = audioService.getPlaylist();
            if (loadedPlaylist != null) {
                Playlist.ensureLoaded();

                if (loadedPlaylist.matches(playlist) == false) {
                    if (loadedPlaylist.isSamePlaylist(newPlaylist) == false) {
                        return;
                    }

                    int currentTrack = loadedPlaylist.getCurrentIndex();

                    if ((currentTrack == -1)
                    || !AudioItem.areSame(
                        loadedPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                // Fall back to matching by source URI.
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The service's playback state is copied so the new playlist's rows show the same
                // state as the player.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);

            audioService.playerType = 3;
        }
    }

    // Builds "Title (album, artist, year)" followed by the link when the item has one.
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        String separator = ", ";
        String recordingTitle;
        String trackFolder;
        String trackArtist;
        String trackTitle;

        if (audioItem != null) {
            recordingTitle =
                (audioItem.title != null) ? audioItem.title : "";

            int recordingTitleLength = recordingTitle.length();

            // For example, title "Show", no album, artist "Band" and year "1999" give "Show
            // (Band, 1999)". An empty title uses the URI alone, and the text is always wrapped in
            // listening_to.
            if (recordingTitleLength > 0) {
                trackFolder = (audioItem.album != null) ? audioItem.album : "";
                trackArtist = (audioItem.artist != null) ? audioItem.artist : "";
                trackTitle = (audioItem.year != null) ? audioItem.year : "";

                boolean hasTrackFolder = trackFolder.length() > 0;
                boolean hasTrackArtist = trackArtist.length() > 0;
                boolean hasTrackTitle = trackTitle.length() > 0;

                if (hasTrackFolder || hasTrackArtist || hasTrackTitle) {
                    recordingTitle += " (";

                    if (hasTrackFolder) {
                        recordingTitle += trackFolder;

                        if (hasTrackArtist) {
                            recordingTitle += separator + trackArtist;
                        }

                        if (hasTrackTitle) {
                            recordingTitle += separator + trackTitle;
                        }
                    }
                    else if (hasTrackArtist) {
                        recordingTitle += trackArtist;

                        if (hasTrackTitle) {
                            recordingTitle += separator + trackTitle;
                        }
                    }
                    else if (hasTrackTitle) {
                        recordingTitle += trackTitle;
                    }

                    recordingTitle += ")";
                }

                // Remote items append their URI after a space, while local items use the formatted
                // title alone.
                if (audioItem.isRemote()) {
                    text =
                        (recordingTitle.length() > 0)
                            ? recordingTitle + " " + (audioItem.uri)
                            : (audioItem.uri);
                }
                else {
                    text = recordingTitle;
                }
            }
            else {
                String mediaTitle = audioItem.uri;
                int mediaTitleLength =
                    (mediaTitle != null) ? mediaTitle.length() : 0;

                if (mediaTitleLength > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * A single Toast is reused, so quick mode changes replace the message rather than queue
     * several toasts.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * Checks in order external storage, playlist, a valid row, live stream and phone capability
     * for the ringtone type, showing a toast and stopping at the first failure; only then is
     * SetRingtoneService started with the item, the folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted() == false) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(
                Radio114323.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem =
            playlist.isValidIndex(index)
                ? playlist.getItem(index)
                : null;

        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(
                    Radio114323.this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(
                    Radio114323.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent setRingtoneIntent =
                new Intent(this, SetRingtoneService.class);

            setRingtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", audioItem);
            setRingtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

            startService(setRingtoneIntent);
        }
        else {
            Toast.makeText(
                Radio114323.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the alarm, notification and ringtone types have names; any other type throws
     * IllegalArgumentException, and this screen only passes those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(nameId);
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, restores the
     * saved scroll position, and performs pending autoplay when the service is already connected;
     * autoPlay is cleared whenever both playlist and service exist, even if autoPlayTrack was the
     * one used.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio114323);

            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsAttached =
                    playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped() == true)
                || ( (audioService.isPaused() == true) && (playlistIsAttached == false))) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlay) {
                boolean playlistIsAttached =
                    playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped() == true)
                || ( (audioService.isPaused() == true) && (playlistIsAttached == false))) {
                    playTrack(0);
                }
            }

            autoPlay = false;
        }
    }

    /**
     * Routes StreamInfoTask results back to the activity; for error codes -1 and -3 the error text
     * is stored in lastBadHtml, which isNewHtml later compares with a stream URI before another
     * request is started.
     */
    static final class StreamInfoCallback implements StreamInfoTask.Callback {

        final Radio114323 radio;

        final AudioItem item;

        StreamInfoCallback(Radio114323 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onStreamInfo(StreamInfo info) {
            radio.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String error, int code) {
            if ((code == -3) || (code == -1)) {
                radio.lastBadHtml = error;
            }
        }

    }

    /**
     * Shows dialog 2 from the item's own title and description when an asset lookup fails; it
     * touches dialogs, so it has to run on the main thread.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        final Radio114323 radio;

        final AudioItem item;

        TrackInfoErrorRunnable(Radio114323 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Unlike the metadata path, the lookup is ended before the fields are filled. Only the
            // title and description come from the item.
            radio.removeDialog(3);
            radio.trackInfoTask = null;
            radio.gettingTrackInfo = null;

            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;

            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;

            radio.showDialog(2);

            Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }

    }

    /**
     * Receives metadata from AssetInfoTask or UrlInfoTask, closes dialog 3 and fills dialog 2 from
     * the item and the metadata.
     */
    static final class TrackInfoMetadataCallback implements MetadataCallback {

        final Radio114323 radio;

        final AudioItem item;

        TrackInfoMetadataCallback(Radio114323 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onMetadata(MediaMetadata metadata) {
            // Null metadata blanks artist, album and year. Every field is set before the dialog is
            // shown.
            radio.removeDialog(3);
            radio.trackInfoTask = null;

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

            radio.gettingTrackInfo = null;
            radio.showDialog(2);

            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
        }

    }

    /**
     * Closes dialog 3 and reports that no track info could be read; nothing else changes, so
     * gettingTrackInfo and trackInfoTask keep their values.
     */
    static final class UnableToGetTrackInfoRunnable implements Runnable {

        final Radio114323 radio;

        UnableToGetTrackInfoRunnable(Radio114323 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
