/*
 * Shows a radio playlist in a RecyclerView and plays it through a bound AudioService, while a
 * bound AudioCacheService handles downloads and cache state. The playlist is either built at once
 * from resource arrays or loaded and expanded by the Radio114337_PlaylistManager service, which
 * answers with local broadcasts to PlaylistManagerReceiver. Buttons, list taps and the per-row
 * context menu send intents to the services. AudioServiceReceiver turns the service's state,
 * position and title broadcasts back into controls, a blinking time view and CacheSyncTask runs.
 * Bindings and receivers live from onStart to onStop, and setting a system sound goes through
 * permission round trips that park the request in pendingSoundType and pendingTrackIndex.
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

import java.io.File;
import java.io.IOException;

/**
 * Activity that is also the click listener for its own transport buttons and the item-click and
 * context-menu listener handed to PlaylistAdapter, so every user action on a row ends up in
 * onItemClick, onCreateItemContextMenu or onContextItemSelected of this class.
 */
public class Radio114337 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One checker shared by all instances of this screen; isParentReachable asks it about the
     * "material" parent and nothing else touches it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private int toolbarColor;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private String statusText;
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved in instance state so a recreated activity builds the same menu.
     */
    private boolean needRefresh;
    private boolean progressPending; // true if waiting for the refresh menu item to be created
    /**
     * Result of Playlist.isExpandable on the track arrays; chooses between loading through the
     * playlist manager service and building the list directly, and also gates the save in onStop
     * and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Autoplay of the first track, armed only on a fresh launch that did not come from a
     * notification; whichever of onServiceConnected or refreshList first finds both playlist and
     * service consumes it and clears it, so it fires at most once.
     */
    private boolean autoPlayFirst;

    private boolean retaining; // true once a non-configuration instance has been retained

    /**
     * The list this screen shows; it can be swapped for the service's own instance when both
     * describe the same playlist, or for the one the playlist manager hands back, so the adapter
     * must be told whenever it changes.
     */
    private Playlist playlist;

    private AudioCacheService audioCacheService;
    /**
     * Set from the return value of bindService in onStart and again in the connection callback,
     * and cleared after unbinding in onStop, so it means "binding asked for" as much as
     * "connected".
     */
    private boolean cacheBound;

    private AudioService audioService;
    /**
     * True only between onServiceConnected and onStop (or a disconnect); audioService itself is
     * not cleared on disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Guards against a second bindService while the first is still waiting for its callback;
     * onStart checks it with serviceBound and onStop resets both.
     */
    private boolean bindRequested = false;

    private int pendingSoundType = -1; // 1=ringtone, 2=notification, 3=alarm
    /**
     * Track chosen for a pending sound change, kept with pendingSoundType across the permission
     * dialog or the settings screen and reset to -1 once the request is used, refused or
     * cancelled.
     */
    private int pendingTrackIndex = -1;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new shuffle or repeat message replaces the text of
     * the current toast instead of creating another.
     */
    private Toast toast = null;

    /**
     * Holds the most recent CacheSyncTask started by a STATE_CHANGED broadcast; onStop cancels it
     * and drops the reference.
     */
    private Radio114337.CacheSyncTask cacheSyncTask;

    /**
     * These strings are filled by showTrackInfo, read by onPrepareDialog for dialog 2 and saved in
     * instance state, so the info dialog shows the same text after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched for the progress dialog; set before showDialog(3), cleared
     * when the result arrives, when the dialog is cancelled and in onDestroy, and saved under
     * "GettingTrackInfo".
     */
    AudioItem trackInfoItem;
    /**
     * The running info AsyncTask started by onPrepareDialog; cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    TrackInfoTask infoTask;

    private TrackInfoLoader trackInfoLoader;

    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * String resource id of the app name, resolved once in onCreate while still -1; used for the
     * share text when no track text is available.
     */
    int appId = -1;

    /**
     * With the values set here and never changed in this class, onCreateItemContextMenu adds only
     * the track-info and share entries, and the ringtone, notification and alarm branches of
     * onContextItemSelected do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Handles the audio service binding: it stores the service, syncs controls and the paused
     * blink, reconciles which playlist object both sides use, and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service rather than the service itself; the
            // result can still be null, which is why every use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;
            updateControls();

            // onStop stops the blink, so if the service comes back paused on this playlist the
            // blinking time display is restarted here.
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // A service with no playlist or an empty one simply takes ours; autoplay is switched
            // off on the service so it does not start by itself, leaving playback to the rules
            // below.
            if ((playlist != null) && (audioService != null)) {
                Playlist existing = audioService.getPlaylist();
                if ((existing == null) || (existing.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When both describe the same playlist, the screen adopts the service's
                    // instance so the current index and playback state shown in rows are the ones
                    // the service really uses; the adapter gets the same object.
                    if (playlist.isSamePlaylist(existing)) {
                        playlist = existing;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existing);
                        }
                    }
                }

                // Explicit track from the intent wins over the first track. Either is played only
                // if the service is stopped, or paused on a different playlist, so a paused track
                // from this same list is left alone. The flags are cleared whether or not playback
                // started; refreshList applies the same rules when the list arrives after the
                // service.
                boolean playerIsRight = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playerIsRight)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playerIsRight)) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };


    /**
     * Handles the cache service binding; on connect it selects the cache files this screen works
     * with.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            // First the shared cache file is made current, then this screen's own cache file is
            // preloaded; both names are fixed strings.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio114337_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache service also drops the track info loader.
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible, which makes the time
     * blink while playback is paused; whoever stops the timer also sets the view back to VISIBLE
     * so it is never left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Phase of the blink; starting at false, the first tick makes the view INVISIBLE and sets this
     * to true, the next tick shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * Updates the seek bar (when present) and the elapsed time once, then reposts itself one
     * second later only while the service is playing, so pausing or stopping ends the loop without
     * an explicit cancel.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    // A position of -1 means the service has no position; the time then reads
                    // "0:00" instead of a formatted value.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }


                    if (audioService.isPlaying()) {
                        // The runnable is posted on whichever view is shown, which is why onStop
                        // removes it from both the time view and the seek bar.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created with the activity, so posted work runs on the main thread; the info callbacks use it
     * to touch dialogs and fields safely.
     */
    private final Handler handler = new Handler();

    /**
     * Vertical scroll of the info dialog's description, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    boolean showingTrackInfo;

    /**
     * A stream uri for which no fresh stream info is fetched: isNewHtml returns false for it, so
     * the progress dialog shows empty info at once. It is volatile so a value written on another
     * thread is seen on the main thread, and it is saved under "LastBad7Html".
     */
    volatile String lastInvalidHtml;

    private int lastRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" extra on first creation; -1 means none, and it is reset
     * to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; a remote item then gets " " and its uri appended. With no title the
     * uri alone is used, and a null item leaves an empty string. The result is always passed
     * through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Only non-empty parts go into the parentheses, joined by ", "; with none of
                // artist, album or year there are no parentheses at all.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;

                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items also show where they play from, so the receiver of the share gets
                // the link after the readable title.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    String uri = item.uri;
                    title += uri;
                }

                nowPlaying = title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The menu item's id is the track index and its group id picks the action. Groups 1 to 4 and 6
     * come from onCreateItemContextMenu; the other groups are handled here as well. An id of -1 or
     * an unknown group falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Setting a system sound needs the write-settings permission on API 23 and
                    // later; without it requestWriteSettings stores the request and sends the user
                    // to the system settings, and onActivityResult retries it.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applySound(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applySound(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applySound(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // Share uses buildNowPlayingText for the chosen row, falling back to the app
                    // name, and sends it as plain text; a missing playlist or item only shows a
                    // toast.
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);

                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                    break;
                // Download then play: a PendingIntent to start AudioService with PLAY, this track
                // index, player type 3, the playlist id, the manager prefix and a nested
                // PendingIntent that reloads the playlist file lets the service play the file once
                // it has arrived even if this screen is gone. Live streams and non-downloadable
                // items are skipped.
                case 0x000B:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), because PendingIntents with the same code and
                            // an equal intent would be shared rather than created anew.
                            int i = RequestCodes.next();

                            Playlist p = playlist;
                            String title = audioItem.title;
                            Intent autoPlayIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex);
                            autoPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", p.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114337_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio114337_PlaylistManager.buildLoadIntent(this, "Radio114337_playlist.json");
                            autoPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, i, autoPlayIntent, 0);

                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download is started by intent, carrying the autoplay
                                // PendingIntent as an extra.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);

                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(downloadIntent);
                                }

                                getEventPrefix();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio114337");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                // Plain download without autoplay, by direct call when the cache service is bound
                // or by a DOWNLOAD intent otherwise.
                case 0x000C:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }

                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 0x000D:

                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                // Both groups simply play the chosen track and log the play event.
                case 0x000E:
                case 0x000F:

                    playTrack(trackIndex);
                    getEventPrefix();
                    getActivityTitleForAnalytics();

                    Analytics.trackEvent("Radio", "Play", "Radio114337");

                    break;
                // Pause is sent only when the service is on this playlist and the chosen row is
                // its current track, so pausing from an unrelated row does nothing.
                case 0x0010:

                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }

                    break;
                // Stop follows the same rule as pause: same playlist and the chosen row is the
                // current one.
                case 0x0011:
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);

                    }
                    break;
                // Resets the saved playback progress of a row to 0. If that row is the track
                // currently loaded from this playlist, playback is stopped first; otherwise only
                // the progress is reset, and only when the cache service is bound. Rows are
                // redrawn only if something changed.
                case 0x0012:

                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean mustReplace = isSamePlaylist && playlist.isCurrentIndex(trackIndex);
                        if (mustReplace) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }

                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                // Deleting the cached file goes through the bound service when there is one, else
                // through a DELETE intent.
                case 0x0013:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            Intent caIntent;
                            if (audioCacheService == null) {
                                caIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                caIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                startService(caIntent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Track info: the item is stored first because onPrepareDialog for the progress
                // dialog reads trackInfoItem to start the fetch.
                case 6:

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the controls, wires buttons and the list, restores saved state, decides on autoplay
     * and then either asks the playlist manager to load the list or builds it here from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio114337_activity_title);

        // The stub is swapped for the radio control layout; with the inflated id set to NO_ID the
        // inflated root keeps the id from its own layout.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(View.NO_ID);
            View inflated = musicStub.inflate();
            if (inflated == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already known; setControlsPlaying does the same
        // lookup lazily.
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

        if (appId == -1) {
            appId = AppUtils.getAppNameResId(this);
        }

        boolean hasInfoItem = false;

        // Info dialog state, status text and menu flags come back from the bundle so the dialogs,
        // title and refresh spinner look as they did before recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                hasInfoItem = true;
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
                setTitleText(statusText);
            }

            // Restoring progressPending lets onCreateOptionsMenu show the refresh spinner again
            // once the menu item exists.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent startIntent = getIntent();
        // Intent extras are read only on first creation, so a rotation does not replay an autoplay
        // request that was already handled.
        if ((startIntent != null) && (savedInstanceState == null)) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        if ((savedInstanceState == null) && !fromNotification) {
            autoPlayFirst = true;
        }

        // If the manager is not already loading, an expandable list is requested from it with a
        // LOAD intent and arrives later through PlaylistManagerReceiver; otherwise the list is
        // built synchronously from the resource arrays and shown at once.
        if (!Radio114337_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio114337_track_types, R.array.Radio114337_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // 24 hours in milliseconds (24 × 60 × 60 × 1000 = 86,400,000) as the maximum age
                // of the stored playlist; when an info dialog is shown or pending the age is 0
                // instead.
                long maxAge = 0;
                if (!showingTrackInfo && !hasInfoItem) {
                    maxAge = 86400000L;
                }

                Intent load = new Intent("com.mivorio.dev516441.app488490.Radio114337.PlaylistManager.action.LOAD", null, this, Radio114337_PlaylistManager.class);
                load.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114337_playlist.json");
                load.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

                startService(load);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio114337/radio_playlist_17";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio114337_track_files, R.array.Radio114337_track_titles, R.array.Radio114337_track_descriptions, R.array.Radio114337_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // A load is already running: the expandable flags are computed only on first creation,
            // since a recreated activity restored them from the bundle, and the spinner is shown
            // if the manager is expanding.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio114337_track_types, R.array.Radio114337_track_files);
            }

            if (Radio114337_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Volume keys on this screen change the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            int rotation = display.getRotation();
            lastRotation = rotation;
        }

        // -1 asks applyTheme to take colours from the toolbar theme; onToolbarSwatchReady later
        // calls it again with a real colour.
        applyTheme(-1);
    }

    /**
     * Tapping a row plays it; negative indices are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventPrefix();
        getActivityTitleForAnalytics();

        Analytics.trackEvent("Radio", "Play", "Radio114337");
    }

    /**
     * Returns "radio_event"; callers here discard the result.
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Id 2 is the track info dialog and id 3 the indeterminate progress dialog shown while info is
     * fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                // The inflated view is kept so onPrepareDialog can fill its fields each time the
                // dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so the dialog is not
                            // restored after recreation once dismissed.
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the wait stops the fetch and removes the dialog, so a later
                // showDialog(3) builds a new one and a new fetch starts.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }


        return dialog;
    }

    /**
     * Share is pinned to the action bar when enabled, else removed. The refresh item is kept only
     * when needRefresh is set, and a spinner requested before the menu existed is shown now.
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
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefresh();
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

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any info fetch and drops the service reference; unbinding already happened in onStop.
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
     * Shuffle cases leave handled false so the superclass also sees the item; repeat cases need a
     * playlist. The result is true if handled here or by the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio114337");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            // Share text prefers the service's now-playing text when it has a current track,
            // skipping the no_track placeholder, and adds the uri of a remote item. Without a
            // service track it uses the playlist's current item, and as a last resort the app
            // name.
            case R.id.share:

                String nowPlaying = "";

                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if ((title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(currentItem);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);

                break;
            default:
                handled = false;
        }

        return(handled || super.onOptionsItemSelected(item));
    }

    /**
     * The list position is saved on every pause so restoreScroll can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retaining = false;
    }

    /**
     * Fills the info dialog from the stored track info strings and, for the progress dialog,
     * starts the fetch that suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:

                // Each section (artist, album, year, stream status, description) shows its
                // heading, separator and text only when its string is non-empty, and hides all
                // three otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);

                        textView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {

                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.GONE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {

                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.GONE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.GONE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the current setup, once
                                // the new description text is in place.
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
                        if (descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            case 3:

                // Live streams use StreamInfoTask unless the uri is the one recorded in
                // lastInvalidHtml, in which case empty info is shown at once. Asset items read
                // their file through an AssetFileDescriptor; every other item is probed by uri
                // with UrlInfoTask.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;

                            StreamInfoTask theTask = new StreamInfoTask(new Radio114337_TrackInfoLoadListener(this, item));

                            infoTask = theTask;
                            theTask.execute(item.uri);
                        } else {
                            StreamInfo emptyInfo = StreamInfo.empty();
                            showTrackInfo(item, emptyInfo);
                        }
                    } else {
                        trackInfoItem = item;
                        final MetadataCallback trackInfoCallback = new Radio114337_MediaMetadataCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask theTask = new AssetInfoTask(trackInfoCallback);

                            infoTask = theTask;
                            try {
                                String filename = item.uri;
                                // Assets live under the playlist folder when one is set; for
                                // folder "radio" and uri "a.mp3" the path is "radio/a.mp3".
                                String folderPath = (playlist != null) ? playlist.folder : null;

                                String path = filename;
                                if ((folderPath != null) && !"".equals(folderPath)) {
                                    path = folderPath + "/" + filename;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(path);
                                theTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Radio114337_TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            UrlInfoTask theTask = new UrlInfoTask(trackInfoCallback);

                            infoTask = theTask;
                            theTask.execute(item.uri);
                        }
                    }
                } else {
                    // No item to fetch: an error runnable is posted and the failure is logged.
                    if (handler != null) {
                        handler.post(new Radio114337_UnableToGetTrackInfoRunnable(this));
                    }

                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }

        }
    }

    /**
     * A null uri is never new; any other uri is new unless it equals lastInvalidHtml.
     */
    private boolean isNewHtml(String html) {
        return((html != null) && !html.equals(lastInvalidHtml));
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
     * Transport buttons act only through the service; without a bound service play, pause and stop
     * do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                            .putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0))
                            .putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();

                    Analytics.trackEvent("Radio", "Play", "Radio114337");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, previous and next are sent to it;
                // otherwise only the list's own cursor moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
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
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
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
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // stored "REPEAT_MODE" (default "OFF"); a stored name that is not a RepeatMode
                // makes valueOf throw IllegalArgumentException.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));

                switch (repeat) {
                    case OFF:

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:

                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
            }
        }
    }

    /**
     * Ads are refreshed on return only for the expandable playlist.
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

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a non-configuration instance is being kept; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the scroll of its description read live from the scroll view,
     * the menu flags and the status text; onCreate reads the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastInvalidHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the three local receivers and syncs the controls. Everything
     * set up here is undone in onStop, which also nulls the receivers so the next onStart creates
     * them again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent with player type 3 is used for binding; bindRequested stays set until
        // onStop so repeated onStart calls do not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the return value of bindService, so it is true as soon as the
            // system accepts the binding.
            cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114337.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114337.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114337.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds, unregisters the receivers and stops the progress loop and blink.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio114337_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // onServiceConnected starts blinking again after the next onStart if still paused.
        if ((blinkTimer != null) && (timeCurrentView != null)) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Nulling trackTitleView makes updateControls rewrite the title from the service after the
        // next start, since it only sets the title when this field is null; seekBar is looked up
        // again by the receiver.
        trackTitleView = null;
        seekBar = null;

        hideRefresh();
    }

    /**
     * A swatch of -1 means none arrived, so the control background keeps its colour; applyTheme
     * runs either way with the target colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int targetRgb) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(targetRgb);
    }

    /**
     * Chooses the tint for the controls: with -1 it takes the text colour of the toolbar theme
     * (keeping the old colour if the theme attribute is missing), otherwise the given colour. The
     * accent is derived from the same theme and the play, pause and stop icons and the two text
     * views are tinted.
     */
    private void applyTheme(int targetRgb) {
        if (targetRgb == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                int styleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));

                themeColor = styleColor;
            }
        } else {
            themeColor = targetRgb;
        }

        accentColor = themeColor;

        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int styleColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), themeColor);

            accentColor = styleColor;
        }

        ImageView view = (ImageView) findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114337_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent is decided by the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    /**
     * Checks in this order: external storage mounted, a playlist, a valid index, not a live
     * stream, and a phone radio for ringtones. Each failure shows a toast; success starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {

            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A device without a phone radio cannot use a ringtone, so only TYPE_RINGTONE
                    // is refused here.
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime check, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Second gate after write-settings: storage permission. If missing, a rationale dialog or a
     * direct request is shown with the sound type (1, 2 or 3) as request code and the work
     * continues in onRequestPermissionsResult. If already granted the type is mapped to
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM and set now.
     */
    private void applySound(int type, int trackIndex) {
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;

        // True here means "permission already granted, go ahead"; both request paths set it false
        // so the sound is not set yet.
        boolean needPermission = true;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String storageRationale = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The pending type doubles as the request code, matching the cases
                                // 1 to 3 in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio114337.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(storageRationale, listener, cancelListener);
                needPermission = false;
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
                needPermission = false;
            }
        }

        if (needPermission) {
            switch (type) {
                case 1:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If writing is
     * now allowed the parked request is replayed through applySound, which may still ask for
     * storage permission; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent theIntent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingSoundType != -1) && (pendingTrackIndex != -1)) {
                    applySound(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, theIntent);
    }

    // Group ids must match those handled in onContextItemSelected()
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry's item id is the track index and its group id the action that
        // onContextItemSelected dispatches on; entries are added only for a valid index, and
        // ringtone additionally needs a phone radio.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The time view is looked up lazily because onStop does not keep it and the layout may not
     * have it.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Marks the track current in this playlist, then, only if the adapter has an item at that
     * index and the service is known, hands the playlist to the service and starts PLAY for that
     * index. If the connection was lost the same intent is used to bind again (flag 1 is
     * BIND_AUTO_CREATE).
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        AudioItem item = null;

        if (adapter != null) {
            item = ((PlaylistAdapter) adapter).getItem(trackIndex);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);


            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()).putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the cached title view makes the next updateControls fetch the new
            // now-playing text from the service.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, 1);
            } else {
                updateControls();
            }
        }
    }

    /**
     * The text is also kept in statusText, which is saved in instance state and compared against
     * the no_track string by the receiver.
     */
    private void setTitleText(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Play and pause are never shown together: pause appears only when playing is requested and
     * the service is on this playlist, play in every other case.
     */
    private void setControlsPlaying(boolean playing) {
        boolean playerIsPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playerIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playerIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service is on this playlist. It sets the title only when the title
     * view is not cached, shows the position, restarts the one-second progress loop while playing
     * and switches play and pause.
     */
    private void updateControls() {
        if ((audioService != null) && isPlayingCurrentPlaylist()) {

            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                String text = (pos != -1) ? TimeFormatter.format(pos) : "0:00";

                setTimeText(text);

                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    // Removing before posting keeps only one progress loop running even when this
                    // is called repeatedly.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                setControlsPlaying(true);
            } else {
                setControlsPlaying(false);
            }
        }
    }

    /**
     * Takes RingtoneManager type values as passed by setSound: 1 ringtone, 2 notification, 4
     * alarm. Any other value throws, so the raw 1 to 3 types of applySound must not be passed
     * here.
     */
    private String getSoundName(int type) {
        int resId;

        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * Builds a base playlist with the same settings the resource branch of onCreate uses, gives it
     * to the manager and asks it to expand the resource arrays into the JSON file and save it
     * afterwards; the answer comes as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev516441.app488490.Radio114337.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio114337_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio114337/radio_playlist_17";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        // The playlist is handed over through a static setter before the intent is started,
        // because only resource ids and the file name travel in the intent.
        Radio114337_PlaylistManager.setPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114337_track_files);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114337_track_titles);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114337_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114337_track_types);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114337_playlist.json");
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefresh();
    }

    /**
     * Creates the adapter on first use or swaps its playlist, restores the saved scroll, then
     * applies the same autoplay rules as onServiceConnected when the service is already bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            PlaylistAdapter pa = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114337);
            recyclerView.setAdapter(pa);
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        restoreScroll();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playerIsRight = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playerIsRight)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean playerIsRight = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playerIsRight)) {
                    playTrack(0);
                }

                autoPlayFirst = false;
            }
        }
    }

    /**
     * Preferences holding "REPEAT_MODE" and "PLAYLIST_MODE", read by getShuffleMode, onClick and
     * the playlist receiver.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The current playlist travels to the manager through the static setter, the file name through
     * the SAVE intent.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.mivorio.dev516441.app488490.Radio114337.PlaylistManager.action.SAVE", null, this, Radio114337_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114337_playlist.json");

        Radio114337_PlaylistManager.setPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Scrolls to the "listIndex" saved by saveListState, or to the top when none was saved.
     */
    private void restoreScroll() {
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            int index = state.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row (-1 when none is fully visible becomes 0), plus the
     * playlist's playback state name and current index; commit writes synchronously before onPause
     * returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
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
                        editor.putString("playerState", playlist.playbackState.name());

                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether or not it is
     * actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * If the refresh item does not exist yet, the request is remembered and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Applies the mode to the service, this playlist and the stored "REPEAT_MODE", then shows the
     * optional message.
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

    /**
     * Applies the order to this playlist and the service's playlist, stores it as "PLAYLIST_MODE"
     * and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist srvPlaylist = null;

        if (audioService != null) {
            srvPlaylist = audioService.getPlaylist();
        }

        if (srvPlaylist != null) {
            srvPlaylist.shuffleMode = mode;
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

    private Playlist.ShuffleMode getShuffleMode() {
        // The order chosen from the menu (setShuffleMode) comes first.
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // A stored name that is not a ShuffleMode makes valueOf throw; with nothing stored the
        // mode comes from this playlist, then the service, and SEQUENTIAL when both are missing.
        Playlist.ShuffleMode mode = (storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null);
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Carries the service's current track and state over to the new playlist, then hands it to the service
    private void transferPlaybackState(Playlist newPlaylist) {
        // If the service's list matches this screen's list, the index mapping is skipped and only
        // the playback state is copied. Otherwise a new list that is not the same playlist as the
        // service's makes it return without handing anything over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureLoaded();
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's index is kept if it still points at the item being played;
                    // otherwise that item is searched in the new list by identity and then by uri.
                    // For example, if the played item now sits at position 5 of the reloaded list,
                    // index becomes 5; if it is not found, the new list keeps its own current
                    // index.
                    if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * dismissing without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Parks the request, then on OK opens the system write-settings page for this package with
     * request code 50; Cancel, dismissal or any other button drops the parked request.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;

        String settingsRationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(settingsRationale, listener, cancelListener);
    }

    /**
     * A phone type of PHONE_TYPE_NONE means no voice radio; if no TelephonyManager is available
     * the device is assumed to have one.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }


    /**
     * Codes 1 to 3 are the sound types used as request codes; a grant sets the matching sound. An
     * empty result array, as with an interrupted request, counts as refused. The parked request is
     * cleared after every result, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Receives fetched stream info for an item. The fetch state is cleared at once; the dialog
     * work is posted to the main thread, where the progress dialog is removed, the info strings
     * are rebuilt and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String sep = System.getProperty("line.separator");

                    // Without stream info the title is the item title and the status section is
                    // empty, so onPrepareDialog hides it.
                    if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a song title the dialog title becomes the item title, two line
                        // breaks and the song title; the status block lists online state, current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String status = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + sep
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + sep
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + sep
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        trackInfoShoutcast = status;
                    }

                    // Album, artist and year are always blank for streams, so those sections are
                    // hidden; the description comes from the item.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label records whether the uri was the one marked in
                    // lastInvalidHtml.
                    String label = isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";

                    Analytics.trackEvent("Radio", "Show Track Info", label);
                }
            });
        }
    }

    /**
     * Background pass that reconciles each row's cache record with the files on disk and with what
     * the player is doing; it returns whether anything changed so onPostExecute redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if ((playlist != null) && (audioCacheService != null)) {
                // With cache checking off, checkFiles is false, so every file-existence test below
                // yields false.
                boolean checkFiles = CacheSettings.isCacheEnabled();
                boolean startQueued = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

                    // When the service is not on this list, the empty item stands in for the
                    // current one; isCurrentTrack then has no effect because both later uses also
                    // test isCurrentList.
                    AudioItem currentItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();

                    int n = playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String trackUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);

                            if (audioCacheService.isItemKnown(trackUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(trackUri);

                                // An item flagged as cached whose file is not found loses the
                                // flag.
                                if (cacheItem.cached) {
                                    boolean fileExists = checkFiles && isCachedFile(cacheItem.fileName);

                                    if (!fileExists) {
                                        audioCacheService.setItemFlag(trackUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = checkFiles && isCachedFile(cacheItem.fileName);

                                    if (fileExists) {
                                        audioCacheService.setItemFlag(trackUri, true);
                                    } else {
                                        audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading only when auto download is on and
                                // the item is downloadable and not a live stream.
                                if (startQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED.
                                    if (!isCurrentList || !isCurrentTrack) {
                                        audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the player; a stopped player leaves its state as it is.
                            if (isCurrentList && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; continue skips rows
                    // whose records did not change so changed stays accurate.
                    int n = playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String trackUri = audioItem.uri;

                            if (audioCacheService.isItemKnown(trackUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(trackUri);

                                if (cacheItem.cached) {
                                    boolean fileExists = checkFiles && isCachedFile(cacheItem.fileName);

                                    if (!fileExists) {
                                        audioCacheService.setItemFlag(trackUri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = checkFiles && isCachedFile(cacheItem.fileName);

                                    if (fileExists) {
                                        audioCacheService.setItemFlag(trackUri, true);
                                    } else {
                                        audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return changed;
        }

        /**
         * Rows are redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean) result);

            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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

    /**
     * True only when the cache service is bound, the key is non-empty and a file exists at the
     * path the service gives for it.
     */
    private boolean isCachedFile(String key) {
        return (audioCacheService != null) && (key != null) && (key.length() > 0)
                && new File(audioCacheService.getItemPath(key)).exists();
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the new list; NOT_LOADED asks
     * for an expansion; an ERROR with ERROR_EXPANDING only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app488490.Radio114337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, so the test compares the service's list
                // with the list this screen showed until now.
                boolean mustReplace = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Radio114337_PlaylistManager.getPlaylist();

                // The new list takes the stored repeat and shuffle modes, inherits the service's
                // position, is shown and saved, and replaces the service's list when that was
                // empty or the same playlist; the blink resumes if the service is paused on it.
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaybackState(playlist);

                    refreshList();
                    savePlaylistFile();

                    if (mustReplace) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateControls();

                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.Radio114337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app488490.Radio114337.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except no save is started here, since the expand
                // request already asked the manager to save afterwards; the spinner stops in all
                // cases.
                boolean mustReplace = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Radio114337_PlaylistManager.getPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaybackState(playlist);

                    refreshList();

                    if (mustReplace) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefresh();
            } else if ("com.mivorio.dev516441.app488490.Radio114337.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev516441.app488490.Radio114337.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name, since valueOf throws for
                // anything else.
                String status = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefresh();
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

            if ("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {


            } else if ("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns AudioService broadcasts into controls; every broadcast is ignored unless the service
     * is on this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlaybackState name; a missing or unknown value makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        updateControls();

                        setControlsPlaying(true);

                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // Paused keeps the position shown but starts the blink and switches back to
                    // the play button.
                    case Paused:
                        setControlsPlaying(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    // Stopped resets the seek bar and time, stops the blink and clears the title
                    // unless it already shows the no_track text.
                    case Stopped:

                        seekBar = seekBar != null ? seekBar : (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        setControlsPlaying(false);

                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Preparing already shows the pause button and the new title, so the user sees
                    // the change before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        setControlsPlaying(true);

                        if ((blinkTimer != null) && (timeCurrentView != null)) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    default:
                        break;
                }

                // The rows' cache states follow the player.
                cacheSyncTask = new CacheSyncTask();
                // Each state change starts a new sync task and overwrites the field, so onStop
                // cancels only the latest one.
                cacheSyncTask.execute();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is nulled in onStop and looked up again here.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing and is shown both on the seek
                    // bar, when there is one, and as text.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. When the player is stopped and the title shows
                // something other than no_track, the title is cleared instead, matching the
                // stopped case above.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }

                setTitleText(nowPlaying);
            } else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the title until the next now-playing
                // text arrives.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
