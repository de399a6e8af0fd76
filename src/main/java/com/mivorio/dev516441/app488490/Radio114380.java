/*
 * Shows a list of audio tracks in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks the cache state of each track. The list is either built
 * straight from string-array resources or loaded and expanded by Radio114380_PlaylistManager,
 * whose results arrive as local broadcasts. onStart binds both services and registers three
 * receivers, and onStop undoes all of it, so each service field is checked before use.
 * Context-menu groups lead to track-info dialogs, ringtone setting behind two permission steps,
 * sharing, and cache requests. Shuffle and repeat choices persist in SharedPreferences and are
 * reapplied on each load.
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
import android.support.design.widget.Snackbar;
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
 * Serves as the click listener for the control buttons and as both PlaylistAdapter callbacks,
 * which is why refreshList passes this activity to the adapter constructor three times: once as
 * context and twice as listener.
 */
public class Radio114380 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114380_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static boolean enabled = true;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
     * One static checker is shared by every instance of the activity; isParentReachable asks it
     * about the "material" key each time.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * -1 means not looked up yet; onCreate fills it from AppUtils.getAppNameResId, and both share
     * paths use it to build fallback text when no track text is available.
     */
    int appNameId = -1;
    /**
     * Holds a ringtone request (1 ringtone, 2 notification, 3 alarm) while a permission dialog,
     * system settings screen or runtime permission prompt is pending; -1 means none, and it is
     * always cleared together with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * Row index of the track waiting for the ringtone request above; onActivityResult and
     * onRequestPermissionsResult read it to resume the request once permission arrives.
     */
    private int pendingTrackIndex = -1;

    /**
     * Assigned only when onToolbarSwatchReady receives a color other than -1; it then also becomes
     * the background of the controls bar.
     */
    private int swatchColor;
    /**
     * Mirror of the last text given to setTrackTitle, kept even when the title view is absent; it
     * is saved in instance state and compared with the no_track string to decide whether a stopped
     * player should blank the title.
     */
    private String statusText;

    /**
     * Created during field initialization so it exists before any broadcast arrives; it toggles
     * the current-time view while playback is paused, and each stop path makes the view visible
     * again afterwards.
     */
    private BlinkTimer blinker = createBlinker();
    /**
     * Replaced in every onStart by the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Playlist playlist;
    /**
     * True only on a fresh launch that did not come from a notification; onServiceConnected or
     * refreshList consumes it once and resets it to false.
     */
    private boolean autoPlay;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set when the audio connection reports a connection, not when binding is requested; onStop
     * unbinds only while it is true.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, so a second onStart before the connection arrives does
     * not bind again; onStop clears it together with serviceBound.
     */
    private boolean serviceStarted = false;
    /**
     * Holds the return value of bindService from onStart, so it is true from the moment the bind
     * request succeeds, before onServiceConnected runs.
     */
    private boolean cacheBound;
    /**
     * Only the most recently started sync task is kept here, and onStop cancels just this one.
     */
    private CacheSyncTask syncTask;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 for none; whichever of
     * onServiceConnected or refreshList first sees both a service and a playlist plays it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Builds a share or now-playing line: title plus an optional parenthesized artist/album/year
     * part, plus the URI for remote items, then wraps it in the listening_to format. Example:
     * title "Song", artist "A", year "1999" gives "Song (A, 1999)". The wrapping always happens,
     * so a null item still yields the formatted string with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String ret = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty; with album and year but no artist the text is "Song (Album, 1999)",
                // and with only a year it is "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                // Remote items also show where they come from: their URI follows the title after a
                // single space.
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
                ret = name;
            }
            else {
                // Without a title the URI alone is used, and if the URI is also null or empty the
                // formatted argument stays the empty string.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    ret = item.uri;
                }
            }
        }
        ret = getString(R.string.listening_to, ret);
        return ret;
    }

    /**
     * Entry point for ringtone, notification and alarm requests after the write-settings check. It
     * records the request first so the asynchronous permission answer can resume it; if external
     * storage writing is already granted it maps the local code to a RingtoneManager type and
     * calls setRingtone at once, then clears the pending pair.
     */
    private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = itemIndex;

        int ok = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (ok != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user sees an explanation
            // first; only the positive button goes on to the system permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the local ringtone code, which
                                // onRequestPermissionsResult matches with its cases 1, 2 and 3.
                                ActivityCompat.requestPermissions(
                                        Radio114380.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            // Any button other than positive falls into the negative case, so
                            // every non-accepting answer drops the pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // Without a rationale the permission prompt appears directly, again using the
                // ringtone code as the request code.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
            // Returning here leaves the pending pair set on purpose, because the permission
            // callback still needs it.
            return;
        }

        // Local codes 1, 2 and 3 become TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other
        // code sets nothing but still clears the pending pair below.
        switch (ringtoneType) {
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument, and the
     * separate cancel listener covers dismissal by back or outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Validates the request in order: external storage mounted, a playlist present, a valid index
     * with a non-null item, not a live stream, and telephony for the plain ringtone type. Each
     * failure shows its own toast. On success the work is handed to SetRingtoneService through an
     * Intent carrying the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // ringtoneType here is always a RingtoneManager constant, which
                        // getRingtoneTypeName needs; any other value would make it throw.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean canSet = true;
                        // Devices without a phone radio refuse only the plain ringtone;
                        // notification and alarm sounds are still allowed there.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            canSet = false;
                        }
                        if (canSet) {
                            // Replies from the service come back as the RINGTONE_SET or ERROR
                            // broadcasts that SetRingtoneReceiver is registered for in onStart.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A swatch of -1 means no color was extracted, so the controls bar keeps its current
     * background; the text color is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Recolors the controls bar. A textColor of -1 means resolve it from the toolbar theme
     * attribute; if that attribute is absent the previous textColor stays, which starts as the
     * field's initial value. The play, pause and stop icons are tinted with SRC_IN, so only their
     * shape is kept and all pixels take the text color.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.textColor = color;
            }
        }
        else {
            this.textColor = textColor;
        }

        // The accent starts equal to the text color and is replaced by the themed accent only when
        // a toolbar theme resolves.
        accentColor = this.textColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleButton = (TextView) findViewById(R.id.track_title);
        if (titleButton != null) {
            titleButton.setTextColor(this.textColor);
        }
        TextView timeButton = (TextView) findViewById(R.id.time_current);
        if (timeButton != null) {
            timeButton.setTextColor(this.textColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looks the time view up lazily and caches it; when the layout has no such view the call does
     * nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated before the view lookup, so the saved state holds the title even when
     * no title view exists.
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
     * Background reconciliation of cache states. The radio field must be set before execute,
     * because doInBackground reads the activity's playlist and both services through it. Each
     * row's cache flag is checked against the file on disk, and when the audio service is known,
     * playing rows are matched to the service's actual track. The result is a Boolean telling
     * onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Radio114380 radio;

        @Override
        protected Object doInBackground(Object... args) {
            Playlist playlist = radio.playlist;
            boolean changed = false;
            if (playlist != null && radio.cacheService != null) {
                // Sync the cache states with the actual file state.
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean enqueue = CacheSettings.isAutoDownloadEnabled();
                boolean sameList = false;
                AudioItem currentItem = null;

                // With a service, rows are compared with its current item only when it plays this
                // same list; otherwise AudioItem.empty() is used, so isSameAs is never given a
                // null item.
                if (radio.audioService != null) {
                    sameList = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    if (sameList) {
                        currentItem = radio.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }

                    int size = radio.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checking for cancellation on every row lets onStop's cancel(true) end a
                        // long pass early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;

                            boolean currentlyPlaying = item.isSameAs(currentItem);

                            if (radio.cacheService.isItemKnown(itemUrl)) {
                                CacheItem cacheItem = radio.cacheService.getItem(itemUrl);
                                // A flagged row loses its flag when auto-caching is off or its
                                // file is missing. Example: autoCache true, fileName "a.mp3" but
                                // no such file in the cache folder, so remove is true and the flag
                                // is cleared.
                                if (cacheItem.cached) {
                                    // If auto-caching is off or the file doesn't exist, remove the flag.
                                    boolean remove = !autoCache || !(
                                            radio.cacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(radio.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (remove) {
                                        radio.cacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = autoCache && (
                                            radio.cacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(radio.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (cached) {
                                        radio.cacheService.setItemFlag(itemUrl, true);
                                    }
                                    else {
                                        radio.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state comes from the cacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows are downloaded only when auto-download is on and the
                                // item is downloadable and not a live stream.
                                if (enqueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!sameList || !currentlyPlaying) {
                                        radio.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current row takes its state from the player: STREAMING
                            // or PLAYING while playing, PAUSED while paused, and no change in any
                            // other state.
                            if (sameList && currentlyPlaying) {
                                // Found whatever's playing (or paused).
                                // Update file status.
                                CacheItem.CacheState newState = null;
                                if (radio.audioService.isPlaying()) {
                                    newState = radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (radio.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                if (newState != null) {
                                    radio.cacheService.setItemStatus(itemUrl, newState);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {  // radio.audioService == null
                    // Without an audio service only the file checks run; no playing, paused or
                    // queued state is touched in this branch.
                    int size = radio.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (radio.cacheService.isItemKnown(itemUrl)) {
                                CacheItem cacheItem = radio.cacheService.getItem(itemUrl);
                                if (cacheItem.cached) {
                                    // If auto-caching is off or the file doesn't exist, remove the flag.
                                    boolean remove = !autoCache || !(
                                            radio.cacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(radio.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (remove) {
                                        radio.cacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = autoCache && (
                                            radio.cacheService != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(radio.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (cached) {
                                        radio.cacheService.setItemFlag(itemUrl, true);
                                    }
                                    else {
                                        radio.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.cacheService;
            }
            // Boxed because the task's result type is Object; onPostExecute casts it back.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Nothing is redrawn after cancellation, and a pass that changed nothing does not
            // refresh the adapter.
            boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns player broadcasts into screen updates. Every broadcast is ignored unless the service
     * is playing this activity's list, so another list's state never reaches these controls. The
     * STATE extra must name a PlaybackState constant, because Enum.valueOf throws for any other
     * name, including null.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, stops blinking and resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing refreshes title, time and the progress poll through updateNowPlaying
                    // and stops any pause blinking.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped resets position and time, shows the play button, stops blinking and
                    // blanks the title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // The rows' cache states follow the player.
                syncTask = new CacheSyncTask();
                // The task reads everything through this reference, so it must be assigned before
                // execute; a task from an earlier broadcast is not cancelled here and may still be
                // running.
                syncTask.radio = Radio114380.this;
                syncTask.execute();
                // The list is also redrawn right away; the background task redraws again only if
                // it changes a cache state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up lazily because onStop drops the cached reference.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The position extra defaults to 0, and the time text is updated whether or
                    // not a seek bar exists.
                    int pos = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track; a real text arriving while the player
                // is stopped blanks the title unless no_track is already shown.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the current title unchanged.
                String errorText = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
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
     * Handles Radio114380_PlaylistManager results. LOADED and EXPANDED both replace the activity's
     * list with the manager's current playlist, reapply the stored repeat mode and the preferred
     * shuffle mode, hand it to the service and redraw. LOADED also saves the list and refreshes
     * the play controls, while EXPANDED stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.Radio114380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying ends true when a service exists and either holds no playlist or holds
                // one equal to the activity's current list. Example: a bound service whose
                // getPlaylist returns null keeps wasPlaying true.
                boolean wasPlaying = true;
                if (audioService == null
                        || ((audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    wasPlaying = false;
                }

                // Every reload takes the repeat mode chosen from the menu (OFF until one is) and
                // shuffle from getPlaylistMode, whatever the loaded file held.
                Playlist.RepeatMode audioRepeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(PREF_REPEAT_MODE, "OFF"));
                // Computed before the playlist field is replaced, so the fallback inside
                // getPlaylistMode still sees the old list's shuffle mode.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // The manager keeps the loaded list statically; when it is null nothing on this
                // path changes.
                Playlist currentPlaylist = Radio114380_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = audioRepeatMode;
                    playlist.shuffleMode = playlistMode;

                    // The service's current track is copied into the new list before refreshList,
                    // so the adapter shows the right current row.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // After a load the list is written back through the manager's SAVE action.
                    savePlaylist();

                    // With a bound service syncServicePlaylist has already handed the list over;
                    // this hands it over again when the service was on this list or had none.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the controls refresh, the blinking is restarted if the service is
                    // paused on this list.
                    updateNowPlaying();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev516441.app488490.Radio114380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We don't have a playlist, so expand it.
                expandPlaylist();
            }
            else if ("com.mivorio.dev516441.app488490.Radio114380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as in the LOADED branch; it runs before the playlist field changes.
                boolean wasPlaying = true;
                if (audioService == null
                        || ((audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    wasPlaying = false;
                }

                Playlist.RepeatMode audioRepeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(PREF_REPEAT_MODE, "OFF"));
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist currentPlaylist = Radio114380_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = audioRepeatMode;
                    playlist.shuffleMode = playlistMode;

                    // No save follows here, because expandPlaylist's request asks the manager to
                    // save after expanding.
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager has no playlist, so a failed expansion
                // does not leave it spinning.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev516441.app488490.Radio114380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev516441.app488490.Radio114380.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name goes through PlaylistStatus.valueOf; only ERROR_EXPANDING stops
                // the spinner, and other statuses leave it as it is.
                String statusName = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a freshly loaded list to the service while keeping its place. Both callers assign the
     * field playlist to newPlaylist first, so the two arguments compared below are the same
     * object. A service with no list simply receives the new one. Otherwise, unless the lists
     * already match, the service's current track is located in the new list and its index and
     * playback state copied over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service on a different list keeps that list and is not given this one.
                        return;
                    }
                    // Same list as the service: take over the service's current track.
                    int position = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when its item is the service's
                    // current item. Example: index 4 points at another track, so the current item
                    // is searched in newPlaylist by identity, then by URI; if found at 2, index 2
                    // is applied.
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            position = newPlaylist.indexOf(serviceCurrentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        }
                        else {
                            position = -1;
                        }
                    }
                    // A position of -1 from a failed search is applied only if isValidIndex
                    // accepts it; otherwise the new list keeps its own index.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The copied playback state lets the rows show whether the shared track is playing
                // or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every setPlaylist call in this activity is followed by setting playerType to 3.
            audioService.playerType = 3;
        }
    }

    /**
     * The track-info fetch in progress and the item it is for; both are cleared when the fetch
     * finishes, fails or is cancelled, and the item is saved across recreation.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;

    /**
     * Values shown by the track-info dialog; showTrackInfo fills them, onPrepareDialog(2) reads
     * them, and they survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * isNewTrackInfoHtml compares URLs against this value; a live stream whose URL equals it skips
     * the stream lookup and shows only its title.
     */
    volatile String lastBadHtml;

    /**
     * Scroll offset of the dialog's scroll view, saved only while the dialog shows and reapplied
     * after the dialog is prepared.
     */
    int trackInfoScrollY;

    /**
     * True from showTrackInfo until the dialog's OK or cancel; onPrepareDialog fills the dialog
     * only while it is set.
     */
    boolean showingTrackInfo;

    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Records that the spinner should run before the refresh menu item exists; onCreateOptionsMenu
     * starts it once the item appears.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh menu item stays in the options menu; it follows whether the list
     * is expandable.
     */
    private boolean refreshNeeded;

    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, so posting to it runs dialog and toast work
     * there, even when track-info callbacks run elsewhere.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    private MenuItem refreshMenuItem;
    private TrackInfoLoader pendingDialog;
    /**
     * Fallback colors used until applyToolbarColors resolves colors from the theme or swatch.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * Runs when the audio service binds. It refreshes the controls and pause blinking, then
     * reconciles lists: an empty service receives this list, a service on the same list supplies
     * its own copy, and a different list is left alone. Finally it performs any pending autoplay,
     * which happens only when the service is stopped or is paused on another list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder only gives access through a weak reference, whose get may return null;
            // the check below ends the method in that case.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist == null || audioService == null) {
                return;
            }

            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without tracks receives this list with autoplay disabled, so binding alone
            // starts nothing.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // Save current playlist in player.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }
            else if (playlist.isSamePlaylist(servicePlaylist)) {
                // Same list as in service: use the service's copy.
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            // Example: a service playing any list gives false, so nothing autoplays; a service
            // paused on another list gives true.
            boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
            // An explicit track from the launch Intent wins over plain autoplay, and both flags
            // are consumed whether or not playback could start.
            if (autoPlayTrack >= 0) {
                // autoPlayTrack is set from an Intent extra.
                if (canStart) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlay = false;
            }
            else {
                // autoPlay is only set on a fresh start.
                if (autoPlay) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService stays assigned until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service reference is dereferenced immediately to load its cache files.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.preloadCache("Radio114380_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingDialog = null;
        }
    };

    /**
     * Builds the pause blinker. Each tick flips the current-time view; blinkVisible starts false,
     * so the first tick hides the view and the next shows it. Stop paths call
     * setVisibility(VISIBLE) themselves because a stop may leave the view hidden.
     */
    private BlinkTimer createBlinker() {
        return new BlinkTimer(
                new Runnable() {
                    @Override
                    public void run() {
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                            blinkVisible = !blinkVisible;
                        }
                    }
                });
    }

    /**
     * Polls the service position once a second while it plays and stops rescheduling itself when
     * playback ends. A position of -1 shows "0:00". It posts to the seek bar when there is one and
     * to the time view otherwise, which is why onStop removes it from both.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * One Toast is reused so quick successive messages replace each other rather than queue up.
     */
    private Toast toast = null;

    /**
     * Sets up the screen in order: controls inflated from the stub, buttons wired, list
     * configured, saved state restored, launch extras read, then the playlist either requested
     * from the manager or built directly. Volume keys are tied to the music stream and the ad
     * banner and toolbar colors are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio114380_activity_title);

        View controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The music_controls view must be a ViewStub; it is replaced by the radio_controls
            // layout. An inflated id of -1 equals View.NO_ID, so the inflated root keeps the id
            // from its own layout.
            ViewStub stub = (ViewStub)controlsStub;
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View newView = stub.inflate();
            if (newView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up after inflation because they live in the inflated radio_controls
        // layout.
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

        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo = false;
        // Restored values use the same keys onSaveInstanceState writes; restoringTrackInfo is true
        // when the dialog was showing or a fetch was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem getting = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoItem = getting;
            if (getting != null) {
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

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoStart = false;
        Intent intent = getIntent();
        // Launch extras count only on a fresh creation; after recreation autoPlayTrack stays -1.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            autoStart = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch with fromNotification true gives autoStart true, so autoPlay is false
        // and no track starts on its own.
        autoPlay = (savedInstanceState == null )
                && !autoStart;


        // When the manager is already loading, no second request is sent; the spinner starts only
        // if it is expanding.
        boolean loading = Radio114380_PlaylistManager.isLoading(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio114380_track_types, R.array.Radio114380_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Normally a saved list up to 24 * 60 * 60 * 1000 = 86,400,000 ms old is accepted;
                // a restore with track info passes 0 instead.
                long staleTime = restoringTrackInfo ? 0L : 24 * 60 * 60 * 1000L;
                // The list then arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
                // handled by PlaylistManagerReceiver.
                Intent expandIntent = new Intent("com.mivorio.dev516441.app488490.Radio114380.PlaylistManager.action.LOAD", null, this, Radio114380_PlaylistManager.class);
                expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114380_playlist.json");
                expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", staleTime);
                startService(expandIntent);

            }
            else {
                // A list that is not expandable is built directly from the four resource arrays
                // and shown at once. Repeat is set to OFF here, unlike the receiver path, which
                // reads the stored repeat mode.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio114380/radio_playlist_31";
                Playlist.PlaylistExpander playlistExpander =
                        builder.fromResources(
                                this,
                                R.array.Radio114380_track_files,
                                R.array.Radio114380_track_titles,
                                R.array.Radio114380_track_descriptions,
                                R.array.Radio114380_track_types
                        );
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        }
        else {
            // On recreation the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio114380_track_types, R.array.Radio114380_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio114380_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Remember the initial rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Resolves colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * False for a null URL and for the URL last recorded in lastBadHtml; the same answer picks the
     * analytics label in showTrackInfo.
     */
    private boolean isNewTrackInfoHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the progress dialog shown while info
     * is fetched. Each is created on first use, and onPrepareDialog runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its child views.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null
                );
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later saved state no
                                // longer records the dialog as showing.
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
                return dialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the fetch and removes dialog 3, so the next
                        // request builds a fresh one; without a running task the cancel does
                        // nothing extra.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For id 2 every section follows one rule: a non-empty value shows its heading, divider
        // and text, and an empty or null value hides all three. Only the title never hides; it
        // falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The restore is posted so it runs after this prepare pass rather than
                            // immediately.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // Each showing of dialog 3 starts a fetch for trackInfoItem. A live stream with a new
            // URL gets a StreamInfoTask, and a known URL shows the title at once with the empty
            // StreamInfo. Other items read metadata from the asset file or from their URL.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                String url = null;
                if (item.type.isLiveStream()) {
                    url = item.uri;
                    if (isNewTrackInfoHtml(url)) {
                        trackInfoItem = item;
                        StreamInfoTask.Callback callback = new Radio114380_TrackInfoLoadListener(this, item);
                        StreamInfoTask shoutcastTask = new StreamInfoTask(callback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{url});
                    }
                    else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    MetadataCallback callback = new Radio114380_MediaMetadataCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        String assignedPath = item.uri;
                        String assetsFolder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" with URI "a.mp3" opens "music/a.mp3"; a null or
                        // empty folder opens "a.mp3" as given.
                        boolean singleBundle = assetsFolder == null || "".equals(assetsFolder);
                        String sourcePath = singleBundle
                                ? assignedPath
                                : assetsFolder + '/' + assignedPath;
                        try {
                            AssetFileDescriptor assetFd = getAssets().openFd(sourcePath);
                            assetTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AssetErrorRunnable(this, item));
                            }
                        }
                    }
                    else {
                        UrlInfoTask htmlTask = new UrlInfoTask(callback);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // Without an item a toast is posted and an analytics error event is recorded.
                if (handler != null) {
                    handler.post(new NullItemRunnable(this));
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Holds the activity only weakly, so the posted message does not keep it reachable; if it is
     * gone, run does nothing.
     */
    static class NullItemRunnable implements Runnable {
        private final WeakReference<Radio114380> reference;

        NullItemRunnable(Radio114380 radio) {
            reference = new WeakReference<Radio114380>(radio);
        }

        @Override
        public void run() {
            Radio114380 radio = reference.get();
            if (radio != null) {
                Toast.makeText(radio, R.string.no_track_info, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same weak holding as above; it shows a snackbar with the missing item's URI on the content
     * view.
     */
    static class AssetErrorRunnable implements Runnable {
        private final WeakReference<Radio114380> reference;
        private final AudioItem item;

        AssetErrorRunnable(Radio114380 radio, AudioItem item) {
            reference = new WeakReference<Radio114380>(radio);
            this.item = item;
        }

        @Override
        public void run() {
            Radio114380 radio = reference.get();
            if (radio != null) {
                View content = radio.findViewById(android.R.id.content);
                String format = radio.getString(R.string.error_could_not_find_file, item.uri);
                Snackbar.make(content, format, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Called by the fetch callbacks. The fetch state is cleared at once and the UI work is posted
     * to the handler, where the progress dialog is removed, the info fields are filled from the
     * item and StreamInfo, and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem i, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final AudioItem item = i;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String description = "";
                    // Identity comparison with the shared empty StreamInfo. It means no stream
                    // details are shown, only the track title.
                    if (info == null || info == StreamInfo.empty()) {
                        description = "";
                        trackInfoTitle = item.title;
                    }
                    else {
                        description = "";
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: title "Jazz" with song title "Blue" gives "Jazz", two
                            // platform line separators, then "Blue".
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online; then current and unique listeners,
                        // peak, maximum and bitrate follow on separate lines.
                        description = getString(
                                info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        description += separator;
                        description += getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        description += separator;
                        description += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        description += separator;
                        description += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        description += separator;
                        description += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = description;
                    trackInfoDescription = item.description;

                    // Do this before showDialog()
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    // The label reports whether the item's URL differs from lastBadHtml.
                    Analytics.trackEvent(
                            "Radio",
                            "Show Track Info",
                            isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"
                    );
                }
            });
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio114380");
    }

    /**
     * Applies a shuffle mode to this list and to the service's list, which may be the same object.
     * The mode is stored under PREF_PLAYLIST_MODE so getPlaylistMode prefers it from then on, and
     * the optional message appears as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String playlistMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences mPrefs = getPrefs();
        if (mPrefs != null) {
            SharedPreferences.Editor ed = mPrefs.edit();
            if (ed != null) {
                ed.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the next getPlaylistMode call already reads the
                // new value.
                ed.commit();
            }
        }
        if (playlistMessage != null && playlistMessage.length() > 0) {
            showToast(playlistMessage);
        }
    }

    /**
     * Applies a repeat mode through the service and to this list, and stores its name under
     * PREF_REPEAT_MODE; playlist loads and the repeat button read it back with RepeatMode.valueOf.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String audioMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences mPrefs = getPrefs();
        if (mPrefs != null) {
            SharedPreferences.Editor ed = mPrefs.edit();
            if (ed != null) {
                ed.putString(PREF_REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }
        if (audioMessage != null && audioMessage.length() > 0) {
            showToast(audioMessage);
        }
    }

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
     * Keeps the share item as a permanent toolbar action, and keeps the refresh item only when a
     * refresh is possible. A spinner requested before the menu existed starts here now that the
     * item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for actions handled here; shuffle and unknown items return false, which
        // lets the superclass see them too.
        boolean changed = true;
        String message = null;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Repeat items only act when a list exists, and pass a null message so no toast
                // appears on this path.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                }
                else {
                    changed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                }
                else {
                    changed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                }
                else {
                    changed = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                changed = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
                changed = false;
                break;
            case R.id.refresh: {
                // The scroll position is saved before the list is re-expanded, so refreshList can
                // restore it afterwards.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio114380");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            }
            case R.id.share: {
                String text = "";
                // The service's now-playing text is used unless it is the no_track placeholder,
                // and a remote track's URI is appended. Without a service track, the list's
                // current item is described; if nothing yields text, the app name is used.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    String appName = AppUtils.getAppName(this, appNameId);
                    text = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }
            case R.id.goto_current_track:
                message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default:
                changed = false;
                break;
        }
        return changed || super.onOptionsItemSelected(item);
    }

    /**
     * With the menu item present its action view expands as the spinner; otherwise refreshSpinning
     * remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Runs only when the service plays this list. The title is fetched only when trackTitleView is
     * null, which playTrack and onStop arrange. Any earlier progress callback is removed before a
     * new one is posted, so only one poll runs.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only while playing this list; in every other case the play button
     * shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean onList = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (onList) {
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
            if (onList) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The group id encodes the action and the item id carries the track index, which
     * onContextItemSelected reads back. Ringtone needs telephony as well as its flag, and the info
     * entry appears only for a non-null item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 goes to the superclass. Each handled group returns true even when a null
     * check skipped the work, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int group = item.getGroupId();
            switch (group) {
                // Groups 1 to 3 first need permission to write system settings; without it the
                // settings screen is offered, and onActivityResult resumes the same request.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    String appName = AppUtils.getAppName(this, appNameId);
                                    text = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog(3)
                            // reads it to start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download then play: a PLAY Intent for this track and list is wrapped in a
                // PendingIntent and handed to the cache download, either through the bound service
                // or through a DOWNLOAD Intent. Each PendingIntent gets its own
                // RequestCodes.next() code, since PendingIntents that differ only in extras would
                // otherwise be treated as the same one.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestKey = RequestCodes.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114380_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio114380_PlaylistManager.createLoadIntent(this, "Radio114380_playlist.json");
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent callback  = PendingIntent.getService(
                                    this, requestKey, playIntent, 0);
                            if (callback != null) {
                                if (cacheService != null) {
                                    cacheService.download(
                                            audioItem.uri, false, true, callback);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", callback);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio114380");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Download without playing; live streams and non-downloadable items are skipped.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // A cancel needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case 14:
                case 15: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio114380");
                    break;
                }

                // Pause and stop act only when the service plays this playlist and the index is
                // its current track, so they never stop another list.
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Resets saved progress to 0. When this track is the service's current one,
                // playback stops first; other tracks are reset only with a bound cache service.
                // The list redraws when anything was reset.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean affected = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            affected = true;
                            if (cacheService != null) {
                                String key = playlist.getUri(trackIndex);
                                cacheService.setItemProgress(key, 0);
                            }
                        }
                        else {
                            if (cacheService != null) {
                                String key = playlist.getUri(trackIndex);
                                cacheService.setItemProgress(key, 0);
                                affected = true;
                            }
                        }
                        if (affected) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached copy, through the bound service or, when unbound, through a
                // DELETE Intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                startService(intent);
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
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this list to the service and starts the list's current index; with no
            // list, index 0 is sent.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio114380");
                }
            }
            else if(id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.prev) {
                // When the service plays this list it steps the track; otherwise only the list's
                // own index moves and the rows redraw.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle) {
                // The toggle reads the preferred mode, so a stored preference decides the
                // direction even if the list holds another mode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat) {
                // Cycles the stored mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its
                // toast; the stored preference, not the list's field, picks the next step.
                switch (Playlist.RepeatMode.valueOf(getPrefs().getString(PREF_REPEAT_MODE, "OFF"))) {
                    case OFF: {
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                    }
                }
            }
        }
    }

    /**
     * True only when a service and a list both exist and the service holds the same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean yes = true;
        if (yes) {
            yes = audioService != null
                    && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return yes;
    }

    /**
     * Moves the list's index first, then, if the adapter has an item there and a service exists,
     * gives the list to the service and sends PLAY with that index. Clearing trackTitleView makes
     * the next updateNowPlaying fetch the new title. When not yet bound, the same Intent is also
     * used to bind.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? ((PlaylistAdapter)adapter).getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE makes it false.
     */
    private boolean hasTelephony() {
        boolean ret = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            ret = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return ret;
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
     * anything else.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int res = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(res);
    }

    private static String getEventName() {
        // Lower-casing gives "radio", so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Publishes a list built from resources as the manager's current playlist, then asks the
     * manager to expand it from the four resource arrays and save the result under the playlist
     * file name. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, both of which
     * stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev516441.app488490.Radio114380.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio114380_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio114380/radio_playlist_31";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Playlist staticPlaylist = expander.build();
        Radio114380_PlaylistManager.setCurrentPlaylist(staticPlaylist);

        serviceIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114380_track_files);
        serviceIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114380_track_titles);
        serviceIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114380_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114380_track_types);
        serviceIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114380_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll. With a bound service it runs the same autoplay rule as onServiceConnected: an
     * explicit track first, else track 0 when autoPlay is set. Both flags are consumed whether or
     * not playback started.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114380));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only while the service is stopped or is paused on a
                // different list, so a list already playing in the service is never restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlay) {
                    return;
                }

                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            autoPlay = false;
        }
    }

    /**
     * These keys live in two files: shuffle and repeat go to the named file via getPrefs, while
     * list position, player state and track go to the activity's own getPreferences file.
     */
    static final String PREFS_NAME = "com.mivorio.dev516441.app488490.AudioActivity";
    static final String PREF_LIST_INDEX = "listIndex";
    static final String PREF_PLAYER_STATE = "playerState";
    static final String PREF_TRACK = "currentTrack";
    static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * A stored name wins and goes through ShuffleMode.valueOf; without one the list's mode is
     * used, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The order chosen from the menu (setPlaylistMode) comes first.
        String storedMode = getPrefs().getString(PREF_PLAYLIST_MODE, null);
        Playlist.ShuffleMode playlistMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (playlistMode == null) {
            // Fall back to the playlist or service mode.
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // With no saved position the list scrolls to row 0.
            int index = settings.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the list's playback
     * state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                // No item is completely visible; use the first.
                index = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor ed = settings.edit();
                if (ed != null) {
                    ed.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        ed.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        ed.putInt(PREF_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes the same keys onCreate reads. The dialog's scroll offset is taken from its live view
     * only while the dialog shows; otherwise nothing is written under that key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service with a START action unless it is bound or a bind is already pending,
     * binds the cache service, and registers the three receivers. updateNowPlaying then refreshes
     * the controls if audioService is still assigned from earlier.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are null after onStop, so each start registers fresh ones for the local
        // broadcasts.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114380.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114380.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114380.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved each time the screen leaves the foreground, so refreshList
        // can restore it later.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the sync task,
     * unbinds both services, unregisters receivers and removes progress callbacks. The cached
     * title view and seek bar are dropped so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio114380_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad refresh runs only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public void onDestroy() {
        // A pending fetch is cancelled so its callback does not show a dialog after the activity
        // is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The manager saves whatever list it holds, so this one is published before the SAVE Intent is
     * sent.
     */
    private void savePlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev516441.app488490.Radio114380.PlaylistManager.action.SAVE", null, this, Radio114380_PlaylistManager.class);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114380_playlist.json");
        Radio114380_PlaylistManager.setCurrentPlaylist(playlist);
        startService(expandIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the one requestWriteSettingsPermission uses for the system settings screen.
        // If writing is now allowed the stored request resumes, which may still ask for storage
        // permission; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone codes used as permission request codes; a grant resumes
        // setRingtone with the stored track, and the pending pair is cleared afterwards in every
        // case.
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

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only API 23 and above need the special permission; older versions always report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            // M and above
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Records the request, then explains and, on the positive button, opens the system
     * write-settings screen for this package with request code 50; any other answer or a cancel
     * clears the pending pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.mivorio.dev516441.app488490");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
}
