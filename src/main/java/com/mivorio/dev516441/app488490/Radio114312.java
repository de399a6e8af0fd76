/*
 * Shows a radio playlist with play, pause and stop controls, binding to AudioService for playback
 * and to AudioCacheService for per-track cache records. The list is built straight from resource
 * arrays, or, when the arrays mark it expandable, requested from Radio114312_PlaylistManager
 * through LOAD or EXPAND service intents whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * saves, unbinds and unregisters them, so service-driven UI updates arrive only between those two
 * calls. AudioServiceReceiver drives the title, seek bar, time text and buttons, and starts a
 * CacheSyncTask on each state change. Context-menu groups cover track info dialogs, ringtone
 * setting behind WRITE_SETTINGS and storage permission, sharing, downloads and cache deletion.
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
 * Acts as click listener for the control buttons and as the adapter's item-click and context-menu
 * listener, so row taps reach playTrack and long presses build the menu handled in
 * onContextItemSelected.
 */
public class Radio114312
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * One static checker serves every instance; isParentReachable passes it this activity and
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean autoRefresh = true;

    /**
     * These three flags default to false and gate both the menu entries added in
     * onCreateItemContextMenu and the matching actions in groups 1 to 3 of onContextItemSelected.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    /**
     * shareEnabled gates the share entry of the row context menu (group 4); shareButtonVisible
     * decides in onCreateOptionsMenu whether the toolbar share item stays.
     */
    private boolean shareEnabled = true;
    private boolean shareButtonVisible = true;

    /**
     * serviceBound turns true in onServiceConnected and false on disconnect or in onStop;
     * serviceBindRequested stops onStart and playTrack from both calling bindService while a
     * connection is still on its way.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * playlistExpandable comes from Playlist.isExpandable over the track type and file arrays and
     * picks between loading through the manager and building the list in place; it is also saved
     * in instance state.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayPending is set only on a fresh launch that did not come from a notification, and is
     * consumed once, either in onServiceConnected or in refreshPlaylistAdapter, whichever first
     * sees both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * Minus one means no explicit track request; otherwise the index from the launching intent's
     * "AutoPlayTrack" extra, which takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Replaced wholesale when the manager loads or expands a list, or by the service's own
     * instance when both describe the same playlist, so the activity and service then share one
     * object.
     */
    private Playlist playlist;

    /**
     * Mirrors the last text passed to setTrackTitle; it is saved in instance state and compared
     * with the no_track string to decide when a stopped player clears the title.
     */
    private String statusText;

    private AudioService audioService;
    /**
     * Connection for AudioService; it is used both by onStart's START binding and by playTrack's
     * binding with the play intent.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder hands over the service through serviceRef.get(); the result may be null,
            // which is why the following steps test audioService before use.
            audioService = (AudioService)(((ServiceBinder)iBinder).serviceRef.get());
            serviceBound = true;

            // Refreshes title, time and buttons first, so the screen reflects the service before
            // any playlist handover.
            updatePlaybackUi();
            // A service paused on this screen's playlist starts the blinking time text, matching
            // what the Paused broadcast would have done had it arrived while unbound.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkRunnable != null) blinkRunnable.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty service list that is the same playlist wins: the activity adopts the
                // service's object so its current index and state are the ones displayed, and the
                // adapter is repointed at it.
                if (serviceList != null && serviceList.size() != 0)
                {
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(serviceList);
                    }
                }
                else
                {
                    // With no list or an empty one in the service, this screen's list is handed
                    // over so later play commands have something to index into.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Computed after the handover, so it reflects whatever the service holds now.
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // The explicit index starts only if the service is stopped, or paused on another
                // playlist; a track already playing or paused on this list is left alone. For
                // example, with autoPlayTrack 2 and the service paused on this same list, nothing
                // plays and the request is still dropped.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy, so code
            // guarded by audioService != null can still reach the old object.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService, bound in onStart; the service reference feeds
     * CacheSyncTask, isCachedFilePresent and the download, cancel, progress and delete actions in
     * onContextItemSelected.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            audioCacheService = (AudioCacheService)(((ServiceBinder)iBinder).serviceRef.get());
            cacheBound = true;

            // The cache switches to "audio_cache.dat" before this screen's own file is preloaded;
            // the two calls run in that order on every connection.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio114312_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;

            // Clears audioCacheHelper; audioCacheService itself is kept, and cacheBound going
            // false makes the next onStart bind again.
            audioCacheHelper = null;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * audioCacheHelper is cleared on disconnect; no other use of it is shown.
     */
    private TrackInfoLoader audioCacheHelper;
    /**
     * Holds the latest CacheSyncTask so onStop can cancel it; each STATE_CHANGED broadcast
     * replaces it with a new one.
     */
    private CacheSyncTask cacheTask;

    /**
     * Builds the share text for an item: the title followed by the non-empty artist, album and
     * year in brackets, separated by commas, then the uri for remote items; with no title, the uri
     * alone. For title "Song", empty artist, album "Live" and year "1999" it yields "Song (Live,
     * 1999)", which is then placed into the listening_to string. A null item formats an empty
     * string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                nowPlayingText = title;
                // Brackets appear only when at least one of the three parts is non-empty, so a
                // bare title gets no "()".
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText += " (";
                    if (hasArtist)
                    {
                        nowPlayingText += artist;
                        if (hasAlbum) nowPlayingText += ", " + album;
                        if (hasYear) nowPlayingText += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        nowPlayingText += album;
                        if (hasYear) nowPlayingText += ", " + year;
                    }
                    else if (hasYear)
                    {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                // Remote items get their uri appended after a space so the shared text carries a
                // link to the stream.
                if (item.isRemote())
                {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            }
            else
            {
                // Without a title the uri is used, and if that is empty too the text stays empty
                // before formatting.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    nowPlayingText = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * True only for the fully mounted state, so read-only or removed storage makes setRingtone
     * refuse with a toast.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the ringtone type codes 1, 2 and 4 (the values setRingtone receives) to their display
     * names; any other code throws IllegalArgumentException, so callers must pass one of those
     * three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int typeNameId;
        switch (ringtoneType)
        {
            case 1:
                typeNameId = R.string.ringtone;
                break;
            case 2:
                typeNameId = R.string.notification_sound;
                break;
            case 4:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(typeNameId);
    }

    /**
     * Both colors start at 0xdfffffff and are replaced by applyThemeColor; toolbarColor holds the
     * last swatch color accepted by onToolbarSwatchReady.
     */
    private int defaultTextColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * Chooses the text color and tints the play, pause and stop icons and the title and time texts
     * with it. 0xffffffff is the int -1, so onCreate's applyThemeColor(-1) and a white swatch text
     * color both take the theme route; any other value is used as given. The accent color is
     * derived from the toolbar theme with the text color as fallback.
     */
    private void applyThemeColor(int defaultColorIn)
    {
        if (defaultColorIn == 0xffffffff)
        {
            int colorRef = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // If the toolbar_theme attribute resolves to 0, defaultTextColor keeps its previous
            // value, initially 0xdfffffff.
            if (colorRef != 0)
            {
                Context themedContext = ThemeUtils.getThemedContext(this, colorRef);
                defaultTextColor = ThemeUtils.getTextColor(themedContext);
            }
        }
        else
        {
            defaultTextColor = defaultColorIn;
        }

        // The accent starts equal to the text color so that it is defined even when no toolbar
        // theme is set.
        accentColor = defaultTextColor;
        int colorRef = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (colorRef != 0)
        {
            Context themedContext = ThemeUtils.getThemedContext(this, colorRef);
            accentColor = ThemeUtils.getAccentColor(themedContext, defaultTextColor);
        }

        // Each view is looked up and tinted only if present, since the controls layout may not
        // contain every id.
        ImageView imageView;
        TextView textView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(defaultTextColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(defaultTextColor);

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Shows exactly one of play and pause. A playing flag counts only when the service holds this
     * screen's playlist, so playback of another screen's list shows the play button here. Both
     * buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean localPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (localPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (localPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Looks the time view up once and caches it; onStop does not clear this cache, unlike the
     * title view and seek bar.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still survives into
     * saved state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        // trackTitleView is nulled by playTrack and onStop, forcing a fresh lookup here and
        // letting updatePlaybackUi know it should refill the title.
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Starts playback of one row. The local current index is set first, even if the row turns out
     * unplayable; then, if the adapter returns an item and the service is known, the list is
     * handed to the service and a play intent with the TRACK_INDEX extra is sent. Without a
     * service nothing starts.
     */
    private void playTrack(int index)
    {
        if (playlist != null) playlist.setCurrentIndex(index);
        boolean playable = false;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null) playable = true;

        if (playable && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // The play path sets playerType to 3 and disables the service's auto-play, as the
            // other play, pause and stop paths in this class do.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next updatePlaybackUi write the service's
            // now-playing text, since it fills the title only when this field is null.
            trackTitleView = null;

            // If not yet bound, the play intent itself is used for binding and
            // serviceBindRequested keeps onStart from issuing a second bind; once connected,
            // onServiceConnected refreshes the UI. When already bound, the UI is refreshed at
            // once.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Declared receiver with an empty onReceive; none of the receivers registered in onStart is of
     * this type.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, the
     * service setRingtone starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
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
     * Evaluates to "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Receives the player's local broadcasts registered in onStart. Every action is dropped unless
     * the service holds this screen's playlist, so errors, positions and titles from another
     * screen's playback do not show here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws on a
                // null or unknown name. The PLAYER_TYPE extra is read but its value is not used.
                String state = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing: the service's now-playing text becomes the title, the pause
                    // button shows, blinking stops with the time made visible, and the seek bar
                    // and time restart at zero.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkRunnable != null && currentTimeView != null)
                        {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: the seek bar is looked up if needed and reset, play shows, and
                    // blinking stops so the time is not left invisible.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkRunnable != null && currentTimeView != null)
                        {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A title that is already the no_track text stays; any other title is
                        // cleared when playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing: updatePlaybackUi restarts the once-per-second progress updates, and
                    // a blink left over from a pause is stopped.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkRunnable != null && currentTimeView != null)
                        {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: play shows and the time text starts blinking until a later state
                    // stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) blinkRunnable.start();
                        break;
                }

                // The rows' cache states follow the player.
                cacheTask = new CacheSyncTask();
                // The task reads this activity's fields from its background thread; keeping the
                // reference lets onStop cancel it.
                cacheTask.activity = Radio114312.this;
                cacheTask.execute();

                // Rows are redrawn right away with the new player state, and again by the task's
                // onPostExecute if it changed any cache record.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0; the time text is updated even when no seek bar
                // exists in the layout.
                if (seekBar == null)
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    int pos = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text becomes the no_track string. A non-empty text is
                // blanked when the service is stopped and the title is not no_track, so a stopped
                // player shows no stale track name. For example, "Track A" arriving while stopped
                // with title "Track A" shown results in an empty title.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");

                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                else
                {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action))
            {
                // The service's error message replaces the title; a broadcast without a message
                // changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Obtained in onCreate; all three receivers are registered and unregistered through it, so
     * only in-process broadcasts reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver field is non-null only between onStart and onStop; onStart registers a
     * receiver only when its field is null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Toggles the visibility of the current time text while playback is paused
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Toggled by the blink runnable after each tick; it is not reset when blinking stops, so the
     * next blink may begin with either phase.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the constructing thread's looper, the main thread for an activity, so runnables
     * posted here from task callbacks touch views on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Polls the service position, writes it to the seek bar and time text, and reposts itself one
     * second later only while the service reports playing, so the chain ends on its own after a
     * pause or stop. A position of -1 shows "0:00". It reposts on the seek bar if known, otherwise
     * on the time view, and onStop removes it from both.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
                else
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Private preferences file holding the PLAYLIST_MODE and REPEAT_MODE keys chosen from the menu
     * or indicators; separate from getPreferences, which holds list scroll and player state.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The order chosen from the menu (setShuffleMode) comes first.
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // A stored name that matches no ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode mode = (storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null);
        if ((mode == null))
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Scrolls to the row index saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListScroll()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int savedIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(savedIndex);
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no fully visible row) written as 0, plus the
     * playlist's playback state name and current index; commit writes synchronously before onPause
     * returns.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) index = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whatever its playback state; a paused or
     * stopped service on this list also counts.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean isPlaying = false;
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist))
                isPlaying = true;

        }
        return isPlaying;
    }

    /**
     * Asks the playlist manager to expand the list from the screen's resource arrays and save it
     * to "Radio114312_playlist.json" afterwards, then shows the refresh progress. The outcome
     * arrives as PLAYLIST_EXPANDED or an ERROR broadcast, both of which hide the progress.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev516441.app488490.Radio114312.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio114312_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio114312/radio_playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The expander's playlist is published through the manager's static setter before
        // startService, so the service can read it when it handles the intent.
        Playlist newPlaylist = expander.build();
        Radio114312_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114312_track_files);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114312_track_titles);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114312_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114312_track_types);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114312_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use or hands the current playlist to the existing one, then
     * restores the saved scroll position.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114312));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        // This is the second place deferred auto-play can fire, for when the playlist arrives
        // after the service connected. It starts only if the service is stopped or is
        // paused on another playlist. Whenever a request was pending, it is consumed even if
        // nothing was started.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent))
                    playTrack(autoPlayTrack);

                // The explicit request is dropped whether or not a track was started.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent))
                    playTrack(0);
            }
            else
            {
                // With no pending request there is nothing to consume, so the method returns here.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Handles the manager's load, expand, save and error broadcasts, swapping in the manager's
     * static current playlist when one is ready.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.Radio114312.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced: the service is updated only if it
                // has no list or holds the same playlist as the old one, so another screen's
                // playback is not overwritten.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // REPEAT_MODE defaults to "OFF", so a list loaded before any repeat choice repeats
                // nothing.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode playOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio114312_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    // The loaded list always gets this screen's play order and the repeat mode
                    // chosen from the menu (OFF until one is), overwriting whatever it carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    // Order matters: syncServicePlaylist first carries the service's current track
                    // and state into the new list, then the adapter refresh may run deferred
                    // auto-play, then the list is saved.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Only a loaded list is saved here; an expanded one is not, because
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkRunnable != null) blinkRunnable.start();
                    }
                }
            }
            else if ("com.mivorio.dev516441.app488490.Radio114312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev516441.app488490.Radio114312.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode playOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio114312_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev516441.app488490.Radio114312.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.dev516441.app488490.Radio114312.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This local statusText is the manager's status name, not the title field; a name
                // that matches no PlaylistStatus constant makes valueOf throw. Only
                // ERROR_EXPANDING has an effect, hiding the progress.
                String statusText = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                PlaylistStatus status = statusText != null ? PlaylistStatus.valueOf(statusText) : null;
                if (status != null)
                {
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    // Carries the service's current track and state over to a freshly loaded playlist
    private void syncServicePlaylist(Playlist newList)
    {
        // Both call sites assign the field before calling, so playlist and newList are the same
        // object here.
        if (audioService != null && newList != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.ensureLoaded();

                // When the service's list differs from the new one, a list describing another
                // playlist makes the method return without handing anything to the service,
                // leaving that playback untouched.
                if (!serviceList.matches(playlist))
                {
                    if (!serviceList.isSamePlaylist(newList))
                        return;

                    // The service's own index is reused if it points at the item the service is
                    // playing; otherwise the current item is looked up in the new list, by item
                    // first and then by uri. For example, if the service index is 5 but its
                    // current item sits at 3 in the new list, index 3 is selected.
                    int newTrack = serviceList.getCurrentIndex();
                    if (newTrack == -1 || !AudioItem.areSame(serviceList.getItem(newTrack), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            newTrack = newList.indexOf(current);
                            if (newTrack == -1)
                            {
                                newTrack = newList.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            newTrack = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index as it
                    // was.
                    if (newList.isValidIndex(newTrack))
                        newList.setCurrentIndex(newTrack);
                }

                // The new list takes the service's playback state so rows and saved state agree
                // with the player.
                newList.playbackState = audioService.getPlaybackState();
            }

            // Reached whenever the service exists and newList is not null, including when the
            // service had no list at all.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Publishes the current playlist through the manager's static setter and asks the manager to
     * write it to "Radio114312_playlist.json"; the PLAYLIST_SAVED reply has an empty branch.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev516441.app488490.Radio114312.PlaylistManager.action.SAVE",
                null,
                this,
                Radio114312_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114312_playlist.json");

        Radio114312_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio114312_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Starts at -1 and is resolved once in onCreate; the share actions use it to name the app when
     * no track text exists.
     */
    int appNameResId = -1;

    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Builds the controls, wires the buttons and list, restores saved state, works out the
     * auto-play request, and then either starts a playlist load through the manager or builds the
     * list from resources. Binding to the services waits for onStart, so audioService is still
     * null throughout this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio114312_activity_title);

        boolean showingTrackInfo = false;
        boolean alreadyTrackingItem = false;
        // The controls come from a ViewStub inflated with radio_controls; an inflated id of -1
        // keeps the inflated layout's own ids, which the later findViewById calls depend on.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View controlsInflated = controlsStub.inflate();
            if (controlsInflated == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must provide the recycler; no null check is made and later code dereferences
        // it directly.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);

        // Restores the track info dialog fields, the pending lookup item, the last failed uri, the
        // title, and the refresh menu flags under the same keys onSaveInstanceState writes.
        if (savedInstanceState != null)
        {
            // The local copy also feeds the playlist max-age choice further down.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored item means a track info lookup was under way when the activity was
            // recreated.
            if (trackInfoItem != null) alreadyTrackingItem = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        boolean fromNotification = false;
        // The launching intent is read only on a fresh start, so recreation does not repeat an
        // auto-play request.
        if (intent != null && savedInstanceState == null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from a notification sets no pending auto-play, so reopening the screen from the
        // player notification does not restart track 0.
        this.autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Nothing is requested while the manager is already loading; this covers recreation in the
        // middle of a load.
        if (!Radio114312_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio114312_track_types, R.array.Radio114312_track_files);

            if (playlistExpandable)
            {
                // An expandable list keeps the refresh menu item.
                needRefreshAction = true;

                // 86400000 ms is 24 hours; while a track info dialog is showing or a lookup is
                // pending, 0 is passed instead.
                long maxAgeMillisecs = showingTrackInfo || alreadyTrackingItem ? 0 : 86400000L;

                Intent initializeIntent = new Intent("com.mivorio.dev516441.app488490.Radio114312.PlaylistManager.action.LOAD", null, this, Radio114312_PlaylistManager.class);
                initializeIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114312_playlist.json");
                initializeIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

                startService(initializeIntent);
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays.
                // Auto-play cannot run yet because no service is bound, so onServiceConnected
                // performs it later.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio114312/radio_playlist_2";
                expander = expander.fromResources(
                        this,
                        R.array.Radio114312_track_files,
                        R.array.Radio114312_track_titles,
                        R.array.Radio114312_track_descriptions,
                        R.array.Radio114312_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // During a manager load the flags are recomputed only on a fresh start, since
            // recreation restored them from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio114312_track_types, R.array.Radio114312_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The refresh progress is re-shown for an expansion still running; without a menu yet,
            // showRefreshProgress defers it via startProgressWhenReady.
            if (Radio114312_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 equals 0xffffffff, so the text color is taken from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * trackInfoTask is the running lookup, cancelled from the progress dialog and in onDestroy;
     * trackInfoItem is the item being looked up and is non-null only while a lookup is requested
     * or running.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;

    /**
     * showingTrackInfo tells onPrepareDialog to fill dialog 2 and onSaveInstanceState to capture
     * its scroll position; the OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Holds the value TrackInfoCallback.onError received for codes -1 and -3; isNewTrackHtml
     * compares item uris with it so such a stream is not queried again. It is volatile because
     * that callback writes it from the task side.
     */
    volatile String lastBadHtml;

    /**
     * The inflated layout of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach
     * its text and scroll views.
     */
    private View trackInfoView;

    /**
     * The values shown in dialog 2; they are filled by the lookup callbacks and runnables and
     * saved across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Dialog 2 shows track info and dialog 3 is an indeterminate progress shown while the info is
     * fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                final View trackInfoLayout = factory.inflate(R.layout.audio_track_info, null);
                trackInfoView = trackInfoLayout;
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoLayout)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Closing by OK or cancel clears the flag so the dialog is not
                                // refilled after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            case 3:

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress stops the running lookup, forgets its item, and
                        // discards the cached dialog so the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the toolbar menu, keeping share as an always-visible action or removing it, and
     * keeping refresh only when needRefreshAction is set. A progress request made before the menu
     * existed is replayed here through startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareButtonVisible)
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

        // refreshItem is captured here so showRefreshProgress and hideRefreshProgress can expand
        // and collapse its action view later.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * needRefreshAction is true for expandable lists; refreshItem is null until the menu exists or
     * when refresh was removed; startProgressWhenReady records a progress request made while
     * refreshItem was null.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Cancels the track info lookup and blinking and drops the service reference before the base
     * teardown.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        if (blinkRunnable != null) blinkRunnable.stop();

        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle items change the mode but leave handled false, so the base class also receives them;
     * repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) { setRepeatMode(Playlist.RepeatMode.OFF, null); handled = true; }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) { setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); handled = true; }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) { setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); handled = true; }
                break;
            case R.id.goto_current_track:
                // The goto_current_track item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                handled = true;
                break;
            // Share prefers the service's now-playing text, with the uri appended for a remote
            // item; without a current track it formats the playlist's current item, and as a last
            // resort names the app.
            case R.id.share:
                String nowPlayingText = "";

                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, title);

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";

                        nowPlayingText += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            // Saves the scroll position before expanding so the refreshed list returns to the same
            // row.
            case R.id.refresh:
                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                // Two Refresh events are sent, one labelled with the screen name and one
                // unlabelled.
                Analytics.trackEvent("Radio", "Refresh", "Radio114312");
                Analytics.trackEvent("Radio", "Refresh", null);

                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);

    }

    /**
     * Applies the repeat mode to the service and the local playlist and stores it under
     * REPEAT_MODE, where the loaded-list handlers and the repeat indicator read it. The toast
     * appears only for a non-empty message, so the menu path passes null and stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the order directly on both the local list and the service's list object, then stores it
     * under PLAYLIST_MODE, which getPlaylistMode prefers over either list from then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode playOrder, String message)
    {
        if (playlist != null) playlist.shuffleMode = playOrder;

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = playOrder;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // List position and player state are written on every pause so a later restoreListScroll
        // finds them.
        saveListState();

        retainingInstance = false;
    }

    /**
     * Dialog 2 is refilled from the saved fields each time it is shown; dialog 3 starts the lookup
     * whose callbacks later fill those fields and show dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:

                // Nothing is filled unless info is meant to be shown and the layout was inflated
                // in onCreateDialog.
                if (!showingTrackInfo || trackInfoView == null) break;

                final View dialogLayout = trackInfoView;
                TextView textView;
                View headingView;
                View lineView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or missing title falls back to the track_has_no_title string.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                headingView = dialogLayout.findViewById(R.id.artist_heading);
                lineView = dialogLayout.findViewById(R.id.artist_line);
                textView = (TextView)dialogLayout.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream statistics, description)
                // shows its heading, divider line and text only when its value is non-empty, and
                // hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = dialogLayout.findViewById(R.id.album_heading);
                lineView = dialogLayout.findViewById(R.id.album_line);
                textView = (TextView)dialogLayout.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = dialogLayout.findViewById(R.id.year_heading);
                lineView = dialogLayout.findViewById(R.id.year_line);
                textView = (TextView)dialogLayout.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = dialogLayout.findViewById(R.id.shoutcast_heading);
                lineView = dialogLayout.findViewById(R.id.shoutcast_line);
                textView = (TextView)dialogLayout.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = dialogLayout.findViewById(R.id.description_heading);
                lineView = dialogLayout.findViewById(R.id.description_line);
                textView = (TextView)dialogLayout.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)dialogLayout.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the dialog lays out its text.
                            scrollView.post(new Runnable()
                            {
                                @Override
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
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                break;
            case 3:
                // The item to look up is set before showDialog(3) by the context menu; a null item
                // reports an error toast on the main thread and records an analytics event, with
                // no task started.
                final AudioItem key = trackInfoItem;
                if (key == null)
                {
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showToast(getString(R.string.error_getting_track_info));
                            }
                        });
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                    break;
                }

                // Live streams are queried only if their uri differs from the last failed one; a
                // repeat of a failed stream shows the dialog at once with StreamInfo.empty(),
                // which showTrackInfo treats as no info.
                if (key.type.isLiveStream())
                {
                    if (isNewTrackHtml(key.uri))
                    {
                        trackInfoItem = key;

                        TrackInfoCallback listener = new TrackInfoCallback(this, key);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;

                        task.execute(new String[]{key.uri});
                    }
                    else
                    {
                        showTrackInfo(key, StreamInfo.empty());
                    }
                }
                else
                {
                    trackInfoItem = key;

                    TrackMetadataCallback listener = new TrackMetadataCallback(this, key);

                    // Assets are opened from the playlist folder when it is non-empty: folder
                    // "music" and uri "a.mp3" give "music/a.mp3"; the descriptor is handed to
                    // AssetInfoTask.
                    if (key.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try
                        {
                            String url = key.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) url = folder + "/" + url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});

                            return;
                        }
                        catch (IOException e)
                        {
                            // On an IOException the task and item are dropped. Then, on the main
                            // thread, dialog 3 is removed and an error toast shown.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        String error = getString(R.string.error_getting_track_info);
                                        showToast(error);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    else
                    {
                        // Other items are queried through UrlInfoTask using the uri, with the same
                        // metadata callback as assets.
                        UrlInfoTask task = new UrlInfoTask(listener);
                        trackInfoTask = task;

                        task.execute(new String[]{key.uri});
                    }
                }

                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The ringtone request waiting for a permission or the settings screen; -1 in either field
     * means none.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    /**
     * Codes 1 to 3 are also the context-menu group ids for ringtone, notification and alarm, since
     * the group id is passed as the request type; 50 tags the write-settings screen result.
     */
    private static final int RC_CHOOSE_RINGTONE_PERMISSION = 1;
    private static final int RC_CHOOSE_NOTIFICATION_PERMISSION = 2;
    private static final int RC_CHOOSE_ALARM_PERMISSION = 3;
    private static final int RC_WRITE_SETTINGS = 50;


    /**
     * Each row entry is added with the row index as item id and the action as group id, so the id
     * gives the row and the group picks the action; ids of -1 and unknown groups go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Groups 1 to 3 set ringtone, notification or alarm sound, first going through the
            // system write-settings screen when this app may not write settings.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(groupId, index);
                    else
                        requestWriteSettingsPermission(groupId, index);
                }
                break;
            case 2:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(groupId, index);
                    else
                        requestWriteSettingsPermission(groupId, index);
                }
                break;
            case 3:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(groupId, index);
                    else
                        requestWriteSettingsPermission(groupId, index);
                }
                break;
            // Sharing a row formats its item with buildNowPlayingText; missing playlists and items
            // produce toasts instead.
            case 4:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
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

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            // Group 6 records the row's item and shows the progress dialog, whose preparation
            // starts the info lookup.
            case 6:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a non-live, downloadable track and plays it afterwards: a PLAY intent
            // carrying index, player type 3, playlist id, manager prefix, title and a pending
            // playlist-load intent is wrapped in a PendingIntent and given to the cache service as
            // the action to fire after download.
            case 11: // Download

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code per PendingIntent keeps the play and load intents
                        // from being matched to earlier ones with equal content.
                        int requestCode = RequestCodes.next();
                        Playlist playlistCopy = playlist;
                        String title = audioItem.title;

                        Intent startServiceIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);
                        startServiceIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);
                        startServiceIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                        if (playlistCopy != null)
                            startServiceIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", playlistCopy.id);

                        startServiceIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114312_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            startServiceIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);

                        Intent loadPlaylistIntent = Radio114312_PlaylistManager.createLoadIntent(this, "Radio114312_playlist.json");
                        PendingIntent loadPlaylistPending = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                        startServiceIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPending);

                        PendingIntent delayedPlayIntent = PendingIntent.getService(this, requestCode, startServiceIntent, 0);
                        if (delayedPlayIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same
                            // download with the autoplay intent goes through a DOWNLOAD service
                            // intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, delayedPlayIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", delayedPlayIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio114312");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;


            // Group 12 downloads without playing afterwards, with the same bound-or-intent choice.
            case 12:

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:

                // Cancelling a download needs the bound cache service; there is no intent path for
                // it.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:

                // Groups 14 and 15 both play the row and return without reaching the common
                // return.
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio114312");
                return true;
            case 16:

                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the service is on this playlist and the index
                    // is the current one, so they cannot stop another screen's playback.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Group 18 resets a row's saved progress to 0; if the row is the one playing from this
            // list, playback is stopped first. The rows are redrawn only when something was reset.
            case 18:

                boolean updated = false;
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        updated = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Group 19 deletes the row's cached file, directly or through a DELETE service intent.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        Intent cacheIntent;

                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            cacheIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the pending request and asks for confirmation; OK opens the system screen for this
     * package's write-settings permission, reported back to onActivityResult with code 50, while
     * cancel, back or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int index)
    {
        pendingRequestType = type;
        pendingRequestIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                                startActivityForResult(intent, RC_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                }
        );
    }

    /**
     * Writing settings needs no grant below API 23; from 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * One listener serves both buttons, which is why the callers switch on the button that was
     * pressed.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting the sound. If a rationale is due, a confirmation
     * dialog precedes the request; otherwise the request goes out at once, with the type as
     * request code so onRequestPermissionsResult knows which sound to set. The pending request
     * stays recorded until that result.
     */
    private void setRingtoneWithPermission(int type, int index)
    {
        pendingRequestType = type;
        pendingRequestIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(DialogInterface dialog, int whichButton)
                                      {
                                          switch (whichButton)
                                          {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // pendingRequestType is read when OK is pressed, so
                                                  // it must still hold the type stored above.
                                                  ActivityCompat.requestPermissions(
                                                          Radio114312.this,
                                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                          pendingRequestType);
                                                  break;
                                              case DialogInterface.BUTTON_NEGATIVE:
                                                  pendingRequestType = -1;
                                                  pendingRequestIndex = -1;
                                                  break;
                                              default:
                                                  pendingRequestType = -1;
                                                  pendingRequestIndex = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public void onCancel(DialogInterface dialog)
                                      {
                                          pendingRequestType = -1;
                                          pendingRequestIndex = -1;
                                      }
                                  }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Type codes translate to ringtone types: 1 stays 1, 2 stays 2, 3 becomes 4. For
            // example, an alarm request from group 3 calls setRingtone(index, 4).
            switch (type)
            {
                case RC_CHOOSE_RINGTONE_PERMISSION:
                    setRingtone(index, 1);
                    break;
                case RC_CHOOSE_NOTIFICATION_PERMISSION:
                    setRingtone(index, 2);
                    break;
                case RC_CHOOSE_ALARM_PERMISSION:
                    setRingtone(index, 4);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Checks in order for mounted storage, a playlist, a valid row, a non-live track, and phone
     * service when type 1 is requested, showing a toast at the first failure; otherwise
     * SetRingtoneService receives the item, the playlist folder and the type, and answers through
     * SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist activePlaylist = playlist;
        if (activePlaylist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            AudioItem audioItem = activePlaylist.isValidIndex(index) ? activePlaylist.getItem(index) : null;
            if (audioItem == null)
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            else if (audioItem.type.isLiveStream())
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            else if (!hasPhoneService() && type == 1)
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            else
            {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", activePlaylist.folder);
                intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            }
        }
    }

    /**
     * On return from the settings screen, a granted permission resumes the pending request through
     * setRingtoneWithPermission, which then checks storage permission; a refusal drops it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == RC_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingRequestIndex != -1)
                    setRingtoneWithPermission(pendingRequestType, pendingRequestIndex);
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses the stored row index with the type taken from the request code; an empty result array,
     * as when the request is interrupted, counts as a denial. The pending request is cleared after
     * every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RC_CHOOSE_RINGTONE_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestIndex, 1);
                }
                break;
            }
            case RC_CHOOSE_NOTIFICATION_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestIndex, 2);
                }
                break;
            }
            case RC_CHOOSE_ALARM_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestIndex, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * One Toast object is reused, so a new message replaces the text on screen rather than
     * queueing behind the previous toast.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Ads are refreshed on restart only for expandable lists.
        if (playlistExpandable)
        {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainingInstance;

    /**
     * Writes the same keys onCreate reads; the dialog's scroll offset is captured from its live
     * scroll view only while info is showing, otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
     * Binds AudioService with a START intent unless bound or already binding, binds the cache
     * service, registers the three receivers, and refreshes the playback UI.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent startServiceIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(startServiceIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound takes bindService's return value, so it is true from the moment binding
        // starts, before onServiceConnected runs.
        if (!cacheBound)
            cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered only when their fields are null; onStop nulls them, so each
        // start registers them again.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114312.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114312.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114312.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114312.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache task,
     * unbinds both services, unregisters the receivers and stops the progress runnable.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Radio114312_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(playServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressRunnable);
        if (seekBar != null)
            seekBar.removeCallbacks(progressRunnable);

        // The title view and seek bar are nulled so the next start looks them up again, and a null
        // title view makes updatePlaybackUi refill the title.
        trackTitleView = null;
        seekBar = null;

        // Collapsing the progress here also clears startProgressWhenReady, so a later
        // onCreateOptionsMenu does not restart it.
        hideRefreshProgress();
    }

    /**
     * Acts only while the service holds this screen's playlist. With a current track it writes the
     * title if no title view is cached yet, shows the position or "0:00", and restarts the
     * one-second progress runnable while playing; without one it shows "0:00". The buttons follow
     * the service's playing flag.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                if (pos != -1)
                    setCurrentTimeText(TimeFormatter.format(pos));
                else
                    setCurrentTimeText("0:00");

                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        // Removing before posting keeps a single progress chain even when this
                        // method runs several times in a row.
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Collapses the refresh action view when the menu exists and drops any deferred progress
     * request.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
     * none, which hides the ringtone entry and blocks type 1 in setRingtone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise remembers the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        boolean setWhenReady = true;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            setWhenReady = false;
        }
        startProgressWhenReady = setWhenReady;
    }

    /**
     * False for a null uri or one equal to the last failed value, so such streams skip the network
     * lookup.
     */
    private boolean isNewTrackHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Clears the lookup state at once, then on the main thread closes the progress dialog, fills
     * the dialog fields from the item and stream info, and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem key, final StreamInfo trackInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null)
        {
            class TrackInfoDisplayRunnable implements Runnable
            {
                TrackInfoDisplayRunnable(AudioItem audioItem)
                {
                    this.desired = audioItem;
                }

                AudioItem desired;

                @Override
                public void run()
                {
                    removeDialog(3);

                    // Only null, or the very object returned by StreamInfo.empty(), counts as no
                    // info. In that case the item's own title is shown and the stream info is
                    // blank.
                    if (trackInfo == null || trackInfo == StreamInfo.empty())
                    {
                        trackInfoTitle = desired.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String shoutcast;
                        String lineEnd = System.getProperty("line.separator");
                        // With a song title, the title reads as the item title, a blank line,
                        // then the song title.
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? desired.title + lineEnd + lineEnd + trackInfo.getSongTitle() : desired.title;
                        // The statistics text is five lines joined by the system line separator:
                        // online or offline status, then current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += lineEnd + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcast += lineEnd + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        shoutcast += lineEnd + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        shoutcast += lineEnd + getString(R.string.metadata_bitrate, trackInfo.bitrate);

                        trackInfoShoutcast = shoutcast;
                    }

                    // Artist, album and year are blanked so values from a previously shown track
                    // do not appear for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = desired.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    boolean isValidHtml = isNewTrackHtml(desired.uri);
                    Analytics.trackEvent("Radio", "Show Track Info", isValidHtml ? "Valid 7.html" : "Invalid 7.html");
                }
            }

            mainHandler.post(new TrackInfoDisplayRunnable(key));
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name, and a file on disk at the path
     * the cache service maps that name to.
     */
    static boolean isCachedFilePresent(Radio114312 activity, String filePath)
    {
        return activity.audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(activity.audioCacheService.getItemPath(filePath)).exists();
    }

    /**
     * Reconciles each playlist row's cache record with the cache settings, the files on disk and
     * the player's state on a background thread, returning whether any record changed;
     * onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio114312 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next run.
                boolean mustKeepCache = CacheSettings.isCacheEnabled();
                boolean mustDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared against
                    // AudioItem.empty(), so no row is treated as current.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // Cancellation is checked before each row, so onStop's cancel ends the loop
                    // between rows.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String filePath = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(current);
                            if (activity.audioCacheService.isItemKnown(filePath))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filePath);
                                if (cacheItem.cached)
                                {
                                    // A row marked cached loses the mark unless caching is enabled
                                    // and its file still exists; for example, with caching on and
                                    // the file deleted, the flag is cleared and the rows are
                                    // redrawn.
                                    if (!(mustKeepCache && isCachedFilePresent(activity, cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(filePath, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (mustKeepCache && isCachedFilePresent(activity, cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(filePath, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-live rows are
                                // started; this alone does not count as a change.
                                if (mustDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped player leaves its record unchanged.
                            if (samePlaylist && isCurrent)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(filePath, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only disk and settings are reconciled; player states are
                    // not touched.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String filePath = audioItem.uri;
                            if (activity.audioCacheService.isItemKnown(filePath))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filePath);
                                if (cacheItem.cached)
                                {
                                    if (mustKeepCache && isCachedFilePresent(activity, cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemFlag(filePath, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (mustKeepCache && isCachedFilePresent(activity, cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(filePath, true);
                                    else
                                        activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled()
        {

        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // Rows are redrawn only if the task ran to completion, changed something, and the list
            // view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the control buttons: play, pause and stop are sent to the service; previous and next
     * go to the service only when it holds this screen's list, otherwise the local current index
     * moves and rows are redrawn; the indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Play resumes from the list's current index, or index 0 when there is no
                        // playlist.
                        intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio114312");

                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                case R.id.indicator_shuffle:
                    // Shuffle flips between SEQUENTIAL and SHUFFLE according to getPlaylistMode,
                    // so a stored preference decides the current state.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
                    // stored REPEAT_MODE rather than the playlist's field.
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                    switch (repeatMode)
                    {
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
                    break;
            }
        }
    }

    /**
     * A white swatch (0xffffffff) leaves the controls background alone; any other color is stored
     * and painted behind the controls. The text color then goes to applyThemeColor, where white
     * again means the toolbar theme decides.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != 0xffffffff)
        {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(textColor);
    }

    /**
     * Set from the display in onCreate.
     */
    private int displayRotation = -1;

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes are ignored; valid taps play the row and record a Play event.
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio114312");
    }

    /**
     * Builds a row's long-press menu using the row index as item id and the action as group id,
     * matching onContextItemSelected. Rows outside the list get no entries, track info needs an
     * item, and the ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        int itemOrder = Menu.NONE;

        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, itemOrder, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, index, itemOrder, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled)
            {
                menu.add(2, index, itemOrder, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled)
            {
                menu.add(3, index, itemOrder, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, index, itemOrder, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives StreamInfoTask results for a live stream: info goes straight to showTrackInfo;
     * errors record the value in lastBadHtml only for codes -3 and -1, and no other code changes
     * any state here.
     */
    static final class TrackInfoCallback implements StreamInfoTask.Callback {
        final Radio114312 radio;
        final AudioItem item;

        TrackInfoCallback(Radio114312 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onStreamInfo(StreamInfo streamInfo) {
            radio.showTrackInfo(item, streamInfo);
        }

        @Override
        public final void onError(String html, int httpResponseCode) {
            if (httpResponseCode == -3 || httpResponseCode == -1) {
                radio.lastBadHtml = html;
            }
        }
    }

    /**
     * Closes the progress dialog and shows the unable_to_get_track_info toast.
     */
    static final class ErrorToastRunnable implements Runnable {
        final Radio114312 radio;

        ErrorToastRunnable(Radio114312 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows dialog 2 with only the item's title and description after closing the progress dialog
     * and clearing the lookup state, and records an event labelled with the asset descriptor
     * error.
     */
    static final class TrackInfoFallbackRunnable implements Runnable {
        final Radio114312 radio;
        final AudioItem item;

        TrackInfoFallbackRunnable(Radio114312 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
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
            radio.showDialog(2);
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Callback given to AssetInfoTask and UrlInfoTask in onPrepareDialog; non-null metadata fields
     * are copied as they come, and null ones are treated like empty by onPrepareDialog, which
     * hides their sections.
     */
    static final class TrackMetadataCallback implements MetadataCallback {
        final Radio114312 radio;
        final AudioItem item;

        TrackMetadataCallback(Radio114312 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        /**
         * Closes dialog 3 before showing dialog 2. Null metadata blanks artist, album and year so
         * values from a previous track are not shown. Fields are filled before the dialog shows.
         */
        @Override
        public final void onMetadata(MediaMetadata metadata) {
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
            // Clearing the item ends the pending lookup, so onSaveInstanceState stops saving it
            // and a recreated activity does not treat a lookup as still running.
            radio.trackInfoItem = null;
            radio.showDialog(2);
            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
        }
    }
}
