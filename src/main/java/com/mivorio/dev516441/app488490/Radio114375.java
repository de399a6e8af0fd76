/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a bound AudioCacheService tracks which rows are cached or downloading. The playlist comes either
 * straight from resource arrays or from the Radio114375_PlaylistManager service, which answers
 * LOAD and EXPAND requests with local broadcasts that PlaylistManagerReceiver turns into list
 * refreshes. AudioServiceReceiver follows the player's state, position and title broadcasts to
 * update the controls, the seek bar and a blinking time display, and starts a CacheSyncTask to
 * bring row cache states in line with the player. The playlist, audioService and cacheService
 * fields are shared by all these paths. onStart binds both services and registers the receivers,
 * and onStop undoes every step. A launch autoplay request is used up by whichever of refreshList
 * or the service connection first finds both a playlist and a bound service.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Acts as the click listener for the control buttons (onClick), for row taps (onItemClick) and for
 * building row context menus (onCreateItemContextMenu).
 */
public class Radio114375 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    protected RecyclerView recyclerView;
    /**
     * sourceId starts at -1 and onCreate replaces it with the app-name resource id used in share
     * text. pendingRingtoneType and pendingTrackIndex use -1 for "no request" and carry a ringtone
     * request through the settings screen and the permission prompt. autoPlayTrack uses -1 for
     * "none". refreshSpinning records a spinner request made before the menu item exists.
     * blinkVisible flips on each blink. serviceBound and serviceStarted stop onStart from binding
     * a second time.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager; int sourceId = -1; private boolean ringtoneEnabled = false; private boolean notificationEnabled = false; private boolean alarmEnabled = false; private boolean shareEnabled = true; private boolean shareMenuEnabled = true; private MenuItem refreshMenuItem; private boolean refreshSpinning; private int pendingRingtoneType = -1; private int pendingTrackIndex = -1; private int lastRotation = -1; private int autoPlayTrack = -1; private PlayerType streamType = PlayerType.STREAM; private Toast toast = null; private int textColor = 0xDFFFFFFF; private int accentColor = 0xDFFFFFFF; private boolean blinkVisible = false; private boolean serviceBound = false; private boolean serviceStarted = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The track* strings are what the track info dialog (id 3, then id 2) shows, and they are
     * saved across re-creation. pendingTrack is the item whose info is being fetched and
     * metadataTask is that fetch. playlistExpandable selects the playlist-manager path.
     * autoPlayPending asks for track 0 to start on a fresh launch.
     */
    boolean trackInfoShown; String trackTitle; String trackAlbum; String trackArtist; String trackYear; String trackShoutcast; String trackDescription; private TrackInfoLoader trackInfoLoader; private boolean needRefresh; AudioItem pendingTrack; TrackInfoTask metadataTask; private boolean playlistExpandable; private boolean autoPlayPending; private boolean retainingInstance;
    /**
     * Holds the URI of the last live stream whose metadata fetch came back empty, so isNewHtml can
     * skip asking that URI again. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * trackTitleView, timeCurrentView and seekBar are looked up lazily. onStop sets trackTitleView
     * and seekBar to null, and they are found again on next use. statusText mirrors the last text
     * given to setTrackTitle.
     */
    private int themeColor; private CacheSyncTask cacheTask; private String statusText; private TextView trackTitleView; private TextView timeCurrentView; private SeekBar seekBar;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    int trackInfoScrollY;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * activity's main-thread looper. Dialog changes requested from task callbacks go through it.
     */
    private final Handler handler = new Handler();

    /**
     * Compares each playlist row's record in the cache service with the file on disk and with the
     * player's state, in the background. It returns whether any record changed so that
     * onPostExecute redraws the list only when needed. The owner field must be set before execute,
     * and onStop cancels the running task.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio114375 owner;

        protected final void onCancelled()
        {
        }

        protected final Boolean doInBackground(Void... params)
        {
            Boolean changed = false;

            if (owner.playlist != null && owner.cacheService != null)
            {
                // Both cache settings are read once per run, so a settings change during the loop
                // takes effect on the next sync.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null)
                {
                    // When the service is playing some other playlist, currentItem becomes
                    // AudioItem.empty(). No row then counts as the current item, and any PLAYING
                    // or STREAMING marks are reset below.
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem;

                    if (samePlaylist)
                    {
                        currentItem = owner.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    int n = owner.playlist.size();
                    changed = false;

                    // The loop checks isCancelled on every row, so cancelling in onStop ends the
                    // sweep at the next row rather than running through the whole list.
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only URIs the cache service already knows are reconciled here.
                            // Unknown rows can still get a playing state in the current-item step
                            // further down.
                            if (owner.cacheService.isItemKnown(uri))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                if (cacheItem.cached)
                                {
                                    // The file counts as present only if caching is on, the record
                                    // has a non-empty file name, and that path exists. With
                                    // caching off, every flagged row loses its flag on the next
                                    // sync.
                                    boolean exists = (cacheEnabled && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            && (new File(owner.cacheService.getItemPath(cacheItem.fileName))).exists();

                                    if (!exists)
                                    {
                                        owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = (cacheEnabled && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            && (new File(owner.cacheService.getItemPath(cacheItem.fileName))).exists();

                                    if (exists)
                                    {
                                        owner.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read from the record fetched at the top of this
                                // row's turn, so the queued and playing checks below use that
                                // record.
                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a QUEUED row is downloaded only if it is
                                // downloadable and not a live stream. A queued live stream stays
                                // queued.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentItem))
                                {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's state is taken from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. A stopped current item
                            // keeps whatever the earlier steps left.
                            if (samePlaylist && isCurrentItem)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service, only file existence is reconciled. The
                    // continue statements skip rows that need no change, so changed becomes true
                    // only for rows that were actually updated.
                    int n = owner.playlist.size();
                    changed = false;

                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (owner.cacheService.isItemKnown(uri))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                if (cacheItem.cached)
                                {
                                    boolean exists = (cacheEnabled && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            && (new File(owner.cacheService.getItemPath(cacheItem.fileName))).exists();

                                    if (!exists)
                                    {
                                        owner.cacheService.setItemFlag(uri, false);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = (cacheEnabled && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            && (new File(owner.cacheService.getItemPath(cacheItem.fileName))).exists();

                                    if (exists)
                                    {
                                        owner.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (owner.playlist != null)
                {
                    AudioCacheService cacheService = owner.cacheService;
                }
            }

            // Stays false when either the playlist or the cache service is missing, so nothing is
            // redrawn in that case.
            return changed;
        }

        /**
         * Redraws only if the task was not cancelled, something changed and the list view still
         * exists.
         */
        protected final void onPostExecute(Boolean changed)
        {
            if (!isCancelled() && changed && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error actions. Both branches are empty, so
     * these broadcasts change nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the audio service's local broadcasts for state, position, title, track changes and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action;
            int position;
            action = intent.getAction();

            // Every broadcast is dropped unless the service is playing this activity's playlist,
            // so another screen's playback never moves these controls.
            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant. Enum.valueOf throws on a
                // null or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        // The blinker may have left the time hidden mid-blink, so playing stops it
                        // and forces the time visible again.
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Pausing starts the blinker, which flashes the time text.
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // The seek bar may have been set to null by onStop, so it is looked up
                        // again before being reset to 0.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // Stopping halts the blinker and keeps the reset "0:00" shown.
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear the title unless it already shows the idle message.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing already shows the pause button and the service's now-playing text,
                    // and resets the time to 0:00 until position broadcasts arrive.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                }
                // The rows' cache states follow the player.
                cacheTask = new CacheSyncTask();
                cacheTask.owner = Radio114375.this;
                cacheTask.execute();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar == null)
                {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null)
                {
                    // The position arrives in the SEEK_POSITION extra, defaulting to 0.
                    // TimeFormatter turns it into the time text whether or not a seek bar exists.
                    position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newText = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track string instead of a blank title.
                if (newText == null || newText.length() == 0)
                {
                    newText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        // While stopped, keep the title blank unless it shows the idle message.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            newText = "";
                        }
                    }
                }

                setTrackTitle(newText);

                return;
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action))
            {
                // Track changes need no work here because the STATE_CHANGED and
                // NOW_PLAYING_TEXT_CHANGED broadcasts that come with them update the screen.
                return;
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title. A missing message leaves the title as it
                // was.
                String message = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results for load, expand, save and error requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app488490.Radio114375.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playing must be worked out before the playlist field is replaced below. It is
                // true when the service has no playlist or holds the one this activity showed
                // until now.
                boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // A loaded playlist gets the repeat mode chosen from the menu (OFF until one is) and
                // the play order from getPlayOrder, whatever it was saved with.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                // The manager leaves its result in a static holder, so the broadcast itself
                // carries no playlist.
                Playlist loadedPlaylist = Radio114375_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service gets the loaded list before refreshList runs, so refreshList's
                    // autoplay check compares against the list the service now holds.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // Writes the list back to the JSON file so that the repeat and play-order
                    // values just applied are stored with it.
                    savePlaylist();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // After loading, a paused player starts the blinker so the time text flashes.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev516441.app488490.Radio114375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the saved file could not be loaded, the list is rebuilt from resources
                // through an EXPAND request.
                reloadPlaylist();
                return;
            }
            else if ("com.mivorio.dev516441.app488490.Radio114375.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as a load, but with no save here, since reloadPlaylist asked the manager to
                // save after expanding, and the refresh spinner is stopped.
                boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist loadedPlaylist = Radio114375_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stops the spinner even if the manager returned no playlist.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev516441.app488490.Radio114375.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }
            else if ("com.mivorio.dev516441.app488490.Radio114375.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // is handled, by stopping the spinner that reloadPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service instance is taken from the binder's serviceRef. The rest of this method
            // depends on it being non-null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            // If the service was already paused on this playlist when the activity reconnects, the
            // blinker starts so the paused time flashes as it does after a live Paused broadcast.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service gets this activity's playlist with autoplay off, so binding
                // alone never starts sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // Adopt the service's copy of this playlist.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay may start only if the service is stopped, or paused on a different
                // playlist. For example, a service paused on this playlist keeps its pause and the
                // request is dropped.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // The launch request is used up here or in refreshList, whichever first sees both
                // a playlist and a service. It is cleared even when playback cannot start.
                if (autoPlayTrack >= 0)
                {
                    if (canStart)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canStart)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }

            }
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService still points at the old instance.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Once bound, the cache service is pointed at its cache file and the preload file, in
            // that order.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // Set the cache file
            cacheService.switchCurrentFile("audio_cache.dat");

            // Preload the cache
            cacheService.preloadCache("Radio114375_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Clears the track info loader along with the cache binding flag.
            trackInfoLoader = null;
        }
    };

    /**
     * Flips the time text between visible and invisible each time BlinkTimer fires. Paused states
     * start the blinker, and other states stop it and restore visibility.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time text, then reschedules itself after
     * 1000 ms while the service plays. It posts on the seek bar when there is one, otherwise on
     * the time view. A position of -1 shows as 0:00. onStop removes it from both views.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);
                        setTimeText(TimeFormatter.format(currentPos));
                    }
                    else
                    {
                        seekBar.setProgress(currentPos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1)
                    {
                        setTimeText(TimeFormatter.format(currentPos));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text such as "Song (Artist, Album, Year)". Missing parts are left out with
     * their commas. A remote item also gets its URI appended after a space. With no title, the URI
     * alone is used. The result is wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem song)
    {
        String text = "";

        if (song != null)
        {
            String itemTitle = song.title;

            if (itemTitle != null && itemTitle.length() > 0)
            {
                String itemArtist = song.artist;
                String itemAlbum = song.album;
                String itemYear = song.year;
                boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
                boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                boolean hasYear = (itemYear != null && itemYear.length() > 0);

                // For example, a title "Song" with artist "A", no album and year "1999" becomes
                // "Song (A, 1999)". With only an album "B" it becomes "Song (B)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    itemTitle += " (";
                    if (hasArtist)
                    {
                        itemTitle += itemArtist;
                        if (hasAlbum)
                        {
                            itemTitle += ", " + itemAlbum;
                        }
                        if (hasYear)
                        {
                            itemTitle += ", " + itemYear;
                        }
                    }
                    else if (hasAlbum)
                    {
                        itemTitle += itemAlbum;
                        if (hasYear)
                        {
                            itemTitle += ", " + itemYear;
                        }
                    }
                    else if (hasYear)
                    {
                        itemTitle += itemYear;
                    }
                    itemTitle += ")";
                }

                if (song.isRemote())
                {
                    if (itemTitle.length() > 0)
                    {
                        itemTitle += " ";
                    }
                    itemTitle += song.uri;
                }
                text = itemTitle;
            }
            else
            {
                String description = song.uri;
                if (description != null && description.length() > 0)
                {
                    text = song.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * A white swatch is treated as "no colour", so the controls keep their background. The toolbar
     * text colour is applied either way.
     */
    protected void onToolbarSwatchReady(int themeColor, int toolbarTextColor)
    {
        if (themeColor != Color.WHITE)
        {
            this.themeColor = themeColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.themeColor);
            }
        }

        applyToolbarTheme(toolbarTextColor);
    }

    protected void onUserLeaveHint()
    {
    }

    /**
     * Passing Color.WHITE means "use the toolbar theme's text colour" when the toolbar_theme
     * attribute resolves. Otherwise the given colour is used as is. The play, pause and stop icons
     * and the title and time texts are all tinted with the result.
     */
    private void applyToolbarTheme(int toolbarTextColor)
    {
        if (toolbarTextColor == Color.WHITE)
        {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                this.textColor = toolbarTextColor;
            }
        }
        else
        {
            this.textColor = toolbarTextColor;
        }
        // The accent colour defaults to the text colour and is then replaced by the theme's accent
        // when the attribute resolves.
        this.accentColor = this.textColor;

        {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), this.textColor);
            }
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(this.textColor);
        }

        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(this.textColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Called before super.onCreate. */
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /** Called from super.onCreate. */
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /** Called from super.onCreate. */
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio114375_activity_title);
    }

    /** Called from super.onCreate. */
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /** Called from super.onCreate. */
    protected boolean isDetailActivity()
    {
        return false;
    }

    /** Called from super.onCreate. */
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Shared by every instance of this activity. It answers isParentReachable for the "material"
     * parent check.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    @Override
    public String[] getParentClassNamesArray()
    {
        // Reads the candidate parent activity class names from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate calls the content-view and toolbar hooks above, so the layout exists
        // before any view lookups below.
        super.onCreate(savedInstanceState);
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio114375_activity_title);

        // The radio controls layout is inflated into the music_controls stub before the buttons
        // are looked up, because those buttons live inside it.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(0xFFFFFFFF);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it has not been cached yet. All three route their
        // clicks to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The recycler must exist in audio_main. Many later methods use recyclerView without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1)
        {
            sourceId = AppUtils.getAppNameResId(this);
        }

        boolean restoredShowingTrackInfo = false;
        // Values saved by onSaveInstanceState are restored here. A saved pendingTrack means an
        // info fetch was under way, and it counts as showing track info.
        if (savedInstanceState != null)
        {
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShown = restoredShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                restoredShowingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // refreshSpinning is restored so that onCreateOptionsMenu can restart the spinner once
            // the refresh item exists.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // The AutoPlayTrack extra is honoured only on a fresh launch. Re-creation after
            // rotation must not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            if (intent.getBooleanExtra("fromNotification", false))
            {
                fromNotification = true;
            }
        }

        // A fresh launch that did not come from the notification asks for track 0 when nothing
        // suitable is already playing.
        autoPlayPending = (savedInstanceState == null && !fromNotification) ? true : false;

        // If the manager is not already loading, an expandable playlist is loaded from its JSON
        // file through the manager. Otherwise the list is built straight from the resource arrays
        // and shown.
        if (!Radio114375_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio114375_track_types, R.array.Radio114375_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;

                long maxAge = 0;
                if (!trackInfoShown && restoredShowingTrackInfo == false)
                {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms. The age limit stays 0 when the track
                    // info dialog was open or being fetched before re-creation.
                    maxAge = 24 * 60 * 60 * 1000;   /* 24 hours in milliseconds */
                }

                Intent loadIntent = new Intent("com.mivorio.dev516441.app488490.Radio114375.PlaylistManager.action.LOAD", null, this, Radio114375_PlaylistManager.class);

                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114375_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

                startService(loadIntent);
            }
            else
            {
                // The non-expandable path builds the playlist from the files, titles, descriptions
                // and types arrays, with play order from getPlayOrder and repeat OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio114375/radio_playlist_29";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio114375_track_files, R.array.Radio114375_track_titles, R.array.Radio114375_track_descriptions, R.array.Radio114375_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlayOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            // While a load is already running, its broadcast will deliver the list. Only the flags
            // are worked out on a fresh create, and a running expand gets its spinner back.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio114375_track_types, R.array.Radio114375_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio114375_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation at creation time is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Color.WHITE here selects the theme-derived text colour in applyToolbarTheme.
        applyToolbarTheme(Color.WHITE);
    }

	public void onStart()
	{
		super.onStart();

        // The player type preference is read on every start, so a change made elsewhere applies on
        // return.
        streamType = PodcastPreferences.getPlayerType(this);

		// serviceStarted stops a second bind between bindService and the connection callback.
		// BIND_AUTO_CREATE creates the service if needed.
		if (!serviceBound && !serviceStarted)
		{
			serviceStarted = true;
			Intent startIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// cacheBound takes the result of bindService, so a failed bind leaves it false and the
			// next start tries again.
			cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

        // The receivers are registered once per start with the local broadcast manager, so they
        // only see broadcasts sent inside this app's process. onStop sets them back to null.
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            /* Register to receive ringtone set success and error messages. */
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            /* Register to receive playlist change broadcasts. */
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114375.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev516441.app488490.Radio114375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev516441.app488490.Radio114375.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev516441.app488490.Radio114375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev516441.app488490.Radio114375.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Uses the service reference from an earlier binding if there is one. On the first start
        // audioService is still null and nothing happens until the connection callback runs.
        updateNowPlaying();
    }

    public void onResume()
    {
        super.onResume();
    }

    public void onPause()
	{
		super.onPause();

        // The scroll position and playback summary are saved on every pause, so
        // restoreListPosition sees the latest values.
        saveListState();

        /* Set to true only when we have something to restore. */
		retainingInstance = false;
	}

	public void onStop()
	{
		super.onStop();

        // The expandable playlist is saved on stop unless the manager is already in the middle of
        // a save.
        if (playlistExpandable && !Radio114375_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // The sync task holds this activity as owner, so it is cancelled before the services it
        // reads are unbound.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

		// serviceStarted is cleared together with the binding so that the next onStart binds
		// again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // progressUpdater may be queued on either view, depending on which existed when it was
        // posted, so it is removed from both.
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }

        // These views are set to null so they are looked up again after restart. A null
        // trackTitleView also lets updateNowPlaying rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
	}

    public void onDestroy()
    {
        // A running info fetch is cancelled so its callback does not touch dialogs after
        // destruction.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        if (blinker != null)
        {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing on, the share item is always shown on the action bar with the share icon.
        // Otherwise it is removed.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for an expandable playlist. A spin asked for before the
        // menu existed is started here.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 3 is the indeterminate progress shown while track info is fetched, and dialog 2 shows
     * the result. Closing dialog 2 by OK or cancel clears trackInfoShown. Cancelling dialog 3
     * cancels the fetch and removes the dialog so it is rebuilt next time.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
                {
                    LayoutInflater factory = LayoutInflater.from(this);
                    trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                    dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            trackInfoShown = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            trackInfoShown = false;
                        }
                    }).create();
                }
                break;

            case 3:
                {
                    ProgressDialog pd = new ProgressDialog(this);
                    pd.setMessage(getString(R.string.getting_track_info));
                    pd.setIndeterminate(true);
                    pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            if (metadataTask != null)
                            {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingTrack = null;
                                removeDialog(3);
                            }
                        }
                    });

                    dialog = pd;
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    protected void onPrepareDialog(int id, Dialog d)
    {
        super.onPrepareDialog(id, d);

        switch (id)
        {
            // Showing dialog 3 starts the fetch for pendingTrack. A live stream uses
            // StreamInfoTask unless its URI matches lastBadHtml. An asset is read through an
            // AssetFileDescriptor. Any other URL uses UrlInfoTask.
            case 3:
                if (this.pendingTrack != null)
                {
                    final AudioItem track = this.pendingTrack;
                    if (track.type.isLiveStream())
                    {
                        if (isNewHtml(track.uri))
                        {
                            pendingTrack = track;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Callback() {

                                public void onStreamInfo(StreamInfo trackInfo)
                                {
                                    // Any result other than the object returned by
                                    // StreamInfo.empty() counts as data. The comparison is by
                                    // reference.
                                    if (trackInfo != StreamInfo.empty())
                                    {
                                        showTrackInfo(track, trackInfo);
                                    }
                                    else
                                    {
                                        // Remember not to ask this site for metadata again.
                                        lastBadHtml = track.uri;
                                        showTrackInfo(track, StreamInfo.empty());
                                    }
                                }

                                public void onError(String url, int code)
                                {
                                }
                            });
                            metadataTask = task;
                            task.execute(new String[] { track.uri });
                        }
                        else
                        {
                            // Known bad site: show the info we already have.
                            showTrackInfo(track, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        MetadataCallback acceptor = new Radio114375_MediaMetadataCallback(this, track);
                        if (track.isAsset())
                        {
                            // It's an asset file.
                            AssetInfoTask task = new AssetInfoTask(acceptor);
                            metadataTask = task;
                            try
                            {
                                // The asset path is the playlist folder joined to the URI. For
                                // example, folder "radio" and URI "a.mp3" open "radio/a.mp3". With
                                // no folder, the URI alone is used.
                                String fileName = track.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder == null || "".equals(folder))
                                {
                                    fileName = track.uri;
                                }
                                else
                                {
                                    fileName = folder + "/" + track.uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[] { afd });
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // the dialog removal and error toast are posted, so they run after
                                // this prepare call returns.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(3);
                                            showToast(getString(R.string.track_info_error_getting_data));
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // It's a URL of something other than a live source.
                            UrlInfoTask task = new UrlInfoTask(acceptor);
                            metadataTask = task;
                            task.execute(new String[] { track.uri });
                        }
                    }
                }
                else
                {
                    // Without a pending track there is nothing to fetch. The progress dialog is
                    // removed on the next loop turn and the case is logged.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;

            case 2:
                // Fills dialog 2 from the stored track* fields. A missing title shows
                // track_has_no_title. Each other section hides its heading, divider line and text
                // when its value is null or empty.
                if (trackInfoShown && trackInfoView != null)
                {
                    boolean visible;
                    TextView titleText;
                    View artistHeading;
                    View artistLine;
                    TextView artistText;
                    View albumHeading;
                    View albumLine;
                    TextView albumText;
                    View yearHeading;
                    View yearLine;
                    TextView yearText;
                    View shoutcastHeading;
                    View shoutcastLine;
                    TextView shoutcastText;
                    View descriptionHeading;
                    View descriptionLine;
                    TextView descriptionText;

                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        if (trackTitle == null || trackTitle.length() <= 0)
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                        else
                        {
                            titleText.setText(trackTitle);
                        }
                    }

                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        visible = true;
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        visible = false;
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                    }

                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        visible = true;
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        visible = false;
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                    }

                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        visible = true;
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackYear);
                            yearText.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        visible = false;
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                    }

                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        visible = true;
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        visible = false;
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                    }

                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        visible = true;
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(visible ? View.VISIBLE : View.GONE);

                            // The scroll is posted so it runs after the dialog lays out. This
                            // restores the position saved across re-creation, or 0 for fresh info.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        visible = false;
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }
                    }
                }
                break;
        }
    }

    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or 0 with no playlist. Without a bound service the click does nothing.
                case R.id.play:
                    {
                        if (audioService != null)
                        {
                            {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;

                                Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio114375.this, audioService.getClass());
                                playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                                playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                                startService(playIntent);

                                Analytics.trackEvent("Radio", "Play", "Radio114375");
                            }

                            return;
                        }
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, Radio114375.this, audioService.getClass());
                        startService(playIntent);
                        return;
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent playIntent = new Intent(audioService.getStopAction(), null, Radio114375.this, audioService.getClass());
                        startService(playIntent);
                        return;
                    }
                    break;

                // If the service plays this playlist it moves to the previous track itself.
                // Otherwise only the local cursor moves and the rows are redrawn, with no
                // playback.
                case R.id.prev:
                    if (isPlayingPlaylist())
                    {
                        Intent backIntent = new Intent(audioService.getPreviousAction(), null, Radio114375.this, audioService.getClass());
                        startService(backIntent);
                        return;
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }

                // Next works the same way, using a MANUAL advance on the local playlist.
                case R.id.next:
                    if (isPlayingPlaylist())
                    {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio114375.this, audioService.getClass());
                        startService(nextIntent);
                        return;
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }

                // Toggles between SEQUENTIAL and SHUFFLE, with a toast saying which one is now on.
                case R.id.indicator_shuffle:
                    if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    else
                    {
                        setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }

                case R.id.indicator_repeat:
                {
                    // The stored mode cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
                    // ALL_TRACKS back to OFF. The default must name a RepeatMode constant.
                    Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", "OFF"));
                    switch (mode)
                    {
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track position and the group id carries the action, as added in
        // onCreateItemContextMenu.
        int trackPosition = item.getItemId();
        if (trackPosition == -1)
        {
            return super.onContextItemSelected(item);
        }

        boolean isCurrentTrack;
        Intent intent;
        PendingIntent pendingIntent;
        int group = item.getGroupId();

        switch(group) {
            // Groups 1 to 3 each need their feature flag. Without WRITE_SETTINGS access the
            // settings screen is requested first, and onActivityResult resumes the request.
            case 1:     // Ringtone
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtoneSetting(1, trackPosition);
                    }
                    else
                    {
                        requestWriteSettings(1, trackPosition);
                    }
                }
                return true;

            case 2:    // Notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtoneSetting(2, trackPosition);
                    }
                    else
                    {
                        requestWriteSettings(2, trackPosition);
                    }
                }
                return true;

            case 3:     // Alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtoneSetting(3, trackPosition);
                    }
                    else
                    {
                        requestWriteSettings(3, trackPosition);
                    }
                }
                return true;

            // Share sends plain text for the chosen row through ACTION_SEND. A missing row or
            // playlist shows an error toast instead.
            case 4:
                if (shareEnabled)
                {
                    intent = null;
                    if (playlist != null)
                    {
                        final AudioItem selectedItem = playlist.getItem(trackPosition);
                        if (selectedItem != null)
                        {
                            String text = formatNowPlaying(selectedItem);

                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                return true;

            // Storing pendingTrack before showDialog(3) matters, because onPrepareDialog reads it
            // to start the fetch.
            case 6:
                // Track Info.
                if (playlist != null)
                {
                    AudioItem selectedTrack = playlist.getItem(trackPosition);

                    if (selectedTrack != null)
                    {
                        pendingTrack = selectedTrack;
                        showDialog(3);
                    }
                }
                return true;

            // Download-and-play: a play intent for this row, carrying the playlist id, the manager
            // prefix, the title and a reload PendingIntent, is wrapped in a PendingIntent. The
            // cache service fires it once the download completes. Each PendingIntent gets its own
            // RequestCodes.next() value.
            case 11:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackPosition);
                    if (selectedItem != null && selectedItem.isDownloadable() == true && selectedItem.type.isLiveStream() == false)
                    {
                        int pendingIntentRequestCode = RequestCodes.next();

                        // Create a play intent
                        Playlist readingList = playlist;
                        String currentTitle = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, Radio114375.this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackPosition);
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);

                        if (readingList != null)
                        {
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", readingList.id);
                        }
                        String prefix = Radio114375_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (currentTitle != null && !currentTitle.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", currentTitle);
                        }

                        Intent loadIntent = Radio114375_PlaylistManager.createLoadIntent(Radio114375.this, "Radio114375_playlist.json");
                        PendingIntent reloadIntent = PendingIntent.getService(Radio114375.this, RequestCodes.next(), loadIntent, 0);

                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT", reloadIntent);
                        pendingIntent = PendingIntent.getService(Radio114375.this, pendingIntentRequestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // We were able to create a pendingIntent.
                            if (cacheService != null)
                            {
                                // We're bound to the service, so we can use the service to do this.
                                cacheService.download(selectedItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                // Not bound to the service, so send it a DOWNLOAD action.
                                Intent serviceIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(serviceIntent);
                            }

                            Analytics.trackEvent("Radio", "Play", "Radio114375");
                        }
                        else
                        {
                            // We failed to create a pendingIntent for playing the track.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only. It goes through the bound service when there is one, or else a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackPosition);
                    if (selectedItem != null && selectedItem.isDownloadable() == true && selectedItem.type.isLiveStream() == false)
                    {
                        if (cacheService != null)
                        {
                            // We're bound to the service, so we can use the service to do this.
                            cacheService.downloadFile(selectedItem.uri);
                        }
                        else
                        {
                            // Not bound to the service, so send it a DOWNLOAD action.
                            Intent serviceIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service. Without it the choice is ignored.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackPosition);
                    if (selectedItem != null)
                    {
                        // If the selected item is currently downloading, cancel
                        // it.
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            // Play and stream both go through playTrack with the row index.
            case 14:	// Play
            case 15:	// Stream
                playTrack(trackPosition);
                Analytics.trackEvent("Radio", "Play", "Radio114375");
                break;

            // Pause and stop apply only when the row is the current index of the playlist the
            // service is playing. Other rows are ignored.
            case 16:	// Pause
                if (audioService != null && playlist != null)
                {
                    isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition));
                    if (isCurrentTrack)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, Radio114375.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:	// Stop
                if (audioService != null && playlist != null)
                {
                    isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition));
                    if (isCurrentTrack)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, Radio114375.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Mark as not played stops playback if the row is current, and sets its cached
            // progress to 0. The rows are redrawn when anything changed.
            case 18:	// Mark As Not Played
                if (audioService != null && playlist != null)
                {
                    boolean listChanged = false;

                    isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition));
                    if (isCurrentTrack)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        listChanged = true;

                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(trackPosition), 0);
                        }
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(trackPosition), 0);
                        listChanged = true;
                    }

                    if (listChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete removes the cached file through the bound service, or else through a DELETE
            // intent.
            case 19:	// Delete
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackPosition);
                    if (selectedItem != null)
                    {
                        if (cacheService != null)
                        {
                            // We're bound to the service, so we can use the service to do this.
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else
                        {
                            // Not bound to the service, so send it a DELETE action.
                            Intent serviceIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", selectedItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                // Unknown groups pass to the superclass without the row handling above.
                return super.onContextItemSelected(item);
        }
        return true;
    }

	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
			}
			break;

			// Refresh saves the scroll position, then asks the manager to rebuild the list from
			// resources.
			case R.id.refresh:
			{
				saveListState();
			    reloadPlaylist();
			    Analytics.trackEvent("Radio", "Refresh", "Radio114375");
			    Analytics.trackEvent("Radio", "Refresh", null);
			    handled = true;
			}
			break;
			
			case R.id.shuffle_mode_off:
			{
				setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;

			case R.id.shuffle_mode_on:
			{
				setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;		

			// The repeat items count as handled only when a playlist exists. Otherwise the
			// superclass also sees them.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, Radio114375.this, audioService.getClass());
                    startService(playIntent);
                }
                handled = true;
                break;

			case R.id.share:
			{
				String text = "";
				// Share prefers the service's now-playing text, unless it is the idle no_track
				// text, plus the URI for a remote item. Next comes the playlist's current item.
				// Last comes the app name.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0)
					{
						if (title.equals(getString(R.string.no_track)) == false)
						{
							text = getString(R.string.listening_to, title);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null)
					{
						if (currentItem.isRemote())
						{
							if (text.length() > 0)
							{
								text += " ";
							}
							text += currentItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = formatNowPlaying(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;
			}
		}
		
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

    /**
     * If the refresh item does not exist yet, the request is recorded in refreshSpinning and
     * onCreateOptionsMenu replays it.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clears any recorded request, so a later menu creation will not start a spin.
        refreshSpinning = false;
    }

    protected void onRestart()
    {
        super.onRestart();

        // Ads are refreshed on restart only for an expandable playlist.
        if (playlistExpandable)
        {
            AdManager.refresh();
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean isPlayingPlaylist()
    {
        // True only when a service is bound, a playlist exists, and the service holds the same
        // playlist. Receivers and the prev/next controls rely on this check.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The adapter is created once and after that only gets a new playlist. The saved scroll
     * position is then restored and a pending autoplay request is tried.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114375));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null)
        {
            if (audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
					// For example, a launch with AutoPlayTrack 4 and a stopped service plays row
					// 4. If the service is paused on this same list, nothing starts and the
					// request is cleared.
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Autoplay starts only if the service is stopped or paused on a different
                    // playlist. The request is used up either way.
                    if (audioService.isStopped() || (audioService.isPaused() && samePlaylist == false))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending == true)
                {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && samePlaylist == false))
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the audio service, carrying over
     * the service's current track when it plays the same playlist.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Both the service and the list are required. With no current service playlist, the loaded
        // list is simply handed over.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.ensureLoaded();
                // If the service list does not match the field, which the receivers have just set
                // to the loaded list, the service's current track is carried over. A different
                // playlist in the service returns early and is left alone.
                if (!currentPlaylist.matches(playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The service's own index is kept if the item there is the one playing.
                    // Otherwise the loaded list is searched by item, then by URI. For example, if
                    // the playing item moved from index 3 to 5, the loaded list gets index 5.
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            currentIndex = loadedPlaylist.indexOf(item);
                            if (currentIndex == -1)
                            {
                                currentIndex = loadedPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex))
                    {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playing state is copied so the loaded list reports the same state as the
                // service.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0)   return;
        playTrack(position);
        Analytics.trackEvent("Radio", "Play", "Radio114375");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses the row position as its item id and the action as its group, which
        // onContextItemSelected unpacks. Track info is added only when the row has an item, and
        // ringtone only on devices with telephony.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null)
            {
                menu.setHeaderTitle(currentItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void playTrack(int trackIndex)
    {
        // The playlist index moves even when no item is found below. The item itself is read
        // through the adapter.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem itemToPlay = adapter != null ? adapter.getItem(trackIndex) : null;
        if (itemToPlay != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // The play intent names the track index. trackTitleView is set to null so that
                // updateNowPlaying rewrites the title.
                Intent readIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                readIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex);

                startService(readIntent);
                trackTitleView = null;

                // If not yet bound, the same play intent is also used to bind, and the connection
                // callback updates the screen.
                if (!serviceBound)
                {
                    serviceStarted = true;
                    bindService(readIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Returns the play order chosen from the menu (setShuffleMode), else the playlist's.
     */
    private Playlist.ShuffleMode getPlayOrder()
    {
        // The stored name must be a ShuffleMode constant. With none stored, the fallback order is
        // the playlist's mode, then the service's mode, then SEQUENTIAL.
        String storedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void setPlayOrder(Playlist.ShuffleMode mode, String toast)
    {
        // The mode is set on both this playlist and the service's, which may be separate
        // instances, and saved as PLAYLIST_MODE. commit writes synchronously.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu paths pass null and show no toast. The indicator buttons pass a message.
        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String user_msg)
    {
        // The service is told through setRepeatMode, the local playlist through its field, and the
        // PLAYLIST_LOADED handler later reads REPEAT_MODE back from the preferences.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Store the new repeat mode in preferences.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (user_msg != null && user_msg.length() > 0)
        {
            showToast(user_msg);
        }
    }

    private void restoreListPosition()
    {
        // Uses the activity's own preferences, not getAudioPrefs. listIndex defaults to 0, the top
        // row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int restoreLastPos = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null)
            {
                layoutManager.scrollToPosition(restoreLastPos);
            }
        }
    }

    private void savePlaylist()
    {
        {
            Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114375.PlaylistManager.action.SAVE", null, this, Radio114375_PlaylistManager.class);
            intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114375_playlist.json");
            // The manager saves whatever list is in its static holder, so the holder is set before
            // the SAVE request starts.
            Radio114375_PlaylistManager.setCurrentPlaylist(playlist);
            startService(intent);
        }
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // Save the first fully visible item number.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible the result is -1, which is stored as 0.
            if (firstVisiblePosition == -1)
            {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null)
                    {
                        // The playback state name and current index are stored with the scroll
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration-change instance is being retained. onPause clears the flag
        // again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The keys here match the ones onCreate reads. The scroll offset is captured only while
        // the info dialog is up. Otherwise onCreate falls back to 0.
        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShown);
        if (trackInfoShown && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The fetch state is cleared at once. Dialog work is posted to the handler because callers may
     * be task callbacks. A non-empty result puts the stream's song title under the item title,
     * separated by a blank line, and builds a status, listeners, peak, max and bitrate block.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo trackInfo)
    {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);

                    if (trackInfo != null && trackInfo != StreamInfo.empty())
                    {
                        String text = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            trackTitle = item.title + text + text + trackInfo.getSongTitle();
                        }
                        else
                        {
                            trackTitle = item.title;
                        }

                        // We have stream meta-data in trackInfo
                        String shoutcastDescription = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastDescription += text;
                        shoutcastDescription += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcastDescription += text;
                        shoutcastDescription += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        shoutcastDescription += text;
                        shoutcastDescription += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        shoutcastDescription += text;
                        shoutcastDescription += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        trackShoutcast = shoutcastDescription;
                    }
                    else
                    {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Stream info has no artist, album or year, so those sections are hidden. The
                    // description comes from the item and the dialog opens scrolled to the top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShown = true;
                    showDialog(2);

                    Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private boolean isNewHtml(String string)
    {
        // A null URI is never new. Any other URI is new unless it equals lastBadHtml.
        return string != null && !string.equals(lastBadHtml);
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        // Before API 23 no WRITE_SETTINGS grant is needed, so this is always true there.
        if (Build.VERSION.SDK_INT >= 23)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private void requestWriteSettings(final int type, int trackPosition)
    {
        // The request is stored before the dialog opens so that onActivityResult can finish it.
        // Declining or cancelling clears it.
        pendingRingtoneType = type;
        pendingTrackIndex = trackPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {

            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system write-settings screen for this package. The result
                        // comes back to onActivityResult under request code 50.
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes are the ringtone types 1 to 3 used by requestRingtoneSetting. Type 3 maps
        // to setRingtone type 4. The pending request is cleared afterwards whatever the result.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, yay!
                    setRingtone(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, yay!
                    setRingtone(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, yay!
                    setRingtone(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the settings screen, a granted state resumes the stored request. A denied
        // state drops it.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    // Permission was granted, yay!
                    requestRingtoneSetting(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                // Permission was not granted - clear the pending request.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestRingtoneSetting(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // Storage permission is checked next. If it is missing, a rationale dialog or a direct
        // request uses the ringtone type as request code. If it is granted, types 1, 2 and 3 map
        // to setRingtone types 1, 2 and 4.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {

                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio114375.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
            // Permission has already been granted, attempt the ringtone setting
            switch (ringtoneType)
            {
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

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void reloadPlaylist()
    {
        // The manager's holder gets a fresh list with this path, automatic source, current play
        // order and repeat OFF. The EXPAND request then fills it from the resource arrays, saves
        // the JSON file, and answers with PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114375.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio114375_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio114375/radio_playlist_29";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio114375_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114375_track_files);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114375_track_titles);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114375_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114375_track_types);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114375_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until the expanded or error broadcast stops it.
        startRefreshSpinner();
    }

    private void updateNowPlaying()
    {
        // Does nothing unless the service plays this playlist.
        if (audioService != null && isPlayingPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is rewritten only when the view reference was set to null by onStop or
                // playTrack, so that a newer broadcast title is not overwritten.
                if (trackTitleView == null)
                {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int currentPosition = audioService.getPosition();
                String time;
                if (currentPosition != -1)
                {
                    time = TimeFormatter.format(currentPosition);
                }
                else
                {
                    time = "0:00";
                }
                setTimeText(time);

                // Force the position timer to update and check again in a second.
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // The updater is removed before being posted, so only one copy stays
                        // queued however often this runs.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            // Update the play pause button display to reflect
            // the state of the audio service.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPauseButton = false;

        // Pause shows only while this activity's playlist is playing. Otherwise play is shown.
        if (playing && isPlayingPlaylist())
        {
            showPauseButton = true;
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

    private boolean hasTelephony()
    {
        // If there is no TelephonyManager, the device is assumed to have telephony. Otherwise any
        // phone type except NONE counts.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    private static boolean isExternalStorageMounted()
    {
        // True only when external storage is mounted read-write.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            return true;
        }
        return false;
    }

    /** Requests that the SetRingtoneService set a ringtone.
     *
     * @param trackIndex    The track number to set as ringtone.
     * @param ringtoneType  The type of sound to set (1 ringtone, 2 notification, 4 alarm)
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        // Allow the service to set a ringtone only if we can access the External Storage (SD Card)
        if (isExternalStorageMounted())
        {
            // The index must be valid and the item non-live. A plain ringtone (type 1) also needs
            // telephony, while notification and alarm sounds do not.
            AudioItem track = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    track = playlist.getItem(trackIndex);
                }

                if (track != null)
                {
                    if (track.type.isLiveStream() == false)
                    {
                        // A ringtone can only be set on a device with telephony.
                        if (hasTelephony() || ringtoneType != 1)
                        {
                            // SetRingtoneService receives the item, the playlist folder for asset
                            // lookup, and the type. Its replies reach SetRingtoneReceiver.
                            Intent intent = new Intent(Radio114375.this, SetRingtoneService.class);

                            intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // A type other than 1, 2 or 4 makes ringtoneTypeName throw here.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the service types 1, 2 and 4 and throws IllegalArgumentException for any other
     * value.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeName;

        switch(ringtoneType)
        {
            case 1:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            case 2:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case 4:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    private void showToast(String toast_message)
    {
        // A single Toast is reused, so a new message replaces the one on screen instead of
        // queueing behind it. Null or empty messages are skipped.
        if (toast_message != null && toast_message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toast_message);
                toast.show();
            }
        }
    }

    private SharedPreferences getAudioPrefs()
    {
        // A named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
        // the activity preferences used for the list position.
        return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setTrackTitle(String title)
    {
        // statusText is saved in instance state and compared with no_track by the stop handling,
        // so it is updated even if the view is missing.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String time)
    {
        // The time view is looked up lazily, since this can run before or after the controls are
        // inflated.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    private void showConfirmDialog(String string, DialogInterface.OnClickListener onAgreeClickListener, DialogInterface.OnCancelListener onDisagreeListener)
    {
        // Both buttons share one click listener, which tells them apart by the which argument.
        // Dismissing by back or an outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(string).setPositiveButton(android.R.string.ok, onAgreeClickListener).setNegativeButton(android.R.string.cancel, onAgreeClickListener).setOnCancelListener(onDisagreeListener).create().show();
    }
}
