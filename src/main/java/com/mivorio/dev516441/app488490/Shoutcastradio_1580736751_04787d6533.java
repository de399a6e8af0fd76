/*
 * Runs a radio playlist screen: it builds or loads a list of stream and track entries, shows it in
 * a RecyclerView, and drives playback by binding to AudioService and sending it play, pause, stop,
 * previous and next intents. Loading, expanding and saving the playlist go through the playlist
 * manager service, whose local broadcasts PlaylistManagerReceiver handles. AudioServiceReceiver
 * follows player state, position and now-playing text, and returns early unless the service holds
 * a playlist matching this one. Services are bound and receivers registered in onStart and
 * released in onStop, while audioService and audioCacheService are only set once a connection
 * callback has run. Track info loads in background tasks behind two managed dialogs, and ringtone,
 * notification and alarm actions pass through write-settings and storage permission steps that
 * park the request in pendingRequestCode and pendingItemIndex.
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
 * The activity is its own click listener for the transport buttons and also the adapter's
 * item-click and context-menu listener, which is why refreshAdapter passes this three times when
 * it builds the PlaylistAdapter.
 */
public class Shoutcastradio_1580736751_04787d6533 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable hands
     * it this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and unbind or disconnect.
     * serviceBindRequested is set as soon as bindService is called, so onStart does not issue a
     * second bind while the first is still pending; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioCacheService audioCacheService;
    /**
     * Set from the return value of bindService in onStart, then set true again when the connection
     * arrives, and cleared on disconnect or in onStop.
     */
    private boolean audioCacheBound;
    private PlayerType mediaState;
    private String trackTitle;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Playlist playlist;
    /**
     * Both are -1 when no ringtone-type request is waiting. The request methods fill them before a
     * dialog, a permission prompt or the settings screen, and every cancel, denial, completion and
     * onActivityResult path puts them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Starts at -1, and onCreate replaces it with the resource id from AppUtils.getAppNameResId;
     * the share fallbacks pass it to AppUtils.getAppName.
     */
    int tintColor = -1;

    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs while the activity is being
     * torn down for a configuration change, and set back to false in onPause.
     */
    private boolean retainedForConfigChange;

    // Request codes for saving to ringtone/alarm/notification
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * These codes go to ActivityCompat.requestPermissions and return in
     * onRequestPermissionsResult. requestRingtonePermission also switches on them to pick the
     * RingtoneManager type, so each code must map to exactly one type.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Toast toast = null;

    // Theme colors
    private int themeColor = -1 ^ 0x20000000;
    /**
     * -1 is 0xFFFFFFFF, and XOR with 0x20000000 gives 0xDFFFFFFF: white with alpha 0xDF.
     * applyThemeColors(-1) in onCreate overwrites these only when the toolbar theme attribute
     * resolves to a non-zero value.
     */
    private int themeAccentColor = -1 ^ 0x20000000;
    private int backgroundColor;

    // Feature Flags
    private boolean ringtoneEnabled = false;
    /**
     * With ringtone, notification and alarm off, onCreateItemContextMenu never adds their entries
     * and their branches in onContextItemSelected do nothing. Share is on both in the row context
     * menu and in the options menu.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * refreshMenuItem is null until onCreateOptionsMenu finds the refresh item, and again after
     * that item is removed. refreshInProgress records that progress was asked for before the item
     * existed. needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean needRefreshAction;

    /**
     * Filled from the default display's rotation in onCreate; stays -1 if the display is null.
     */
    private int displayRotation = -1;

    private boolean blinkVisible = false;
    /**
     * Each tick flips the elapsed-time view. blinkVisible starts false, so the first tick hides
     * the view and sets the flag true, the second shows it again, and so on. stopBlinking forces
     * the view visible so that stopping mid-cycle does not leave it hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A negative index from the adapter is ignored; otherwise the track starts through playTrack
     * and a "Play" event is logged under the activity type "Radio".
     */
    @Override
    public void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(
                getActivityTypeForAnalytics(),
                "Play",
                "Shoutcastradio_1580736751_04787d6533");
    }

    /**
     * Every entry uses menuIndex as its item id, so onContextItemSelected reads the track index
     * back from getItemId and the action from getGroupId. Nothing is added when there is no
     * playlist or the index is out of range, and the track-info entry is added only when the item
     * itself is non-null.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int menuIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(menuIndex)) {
                AudioItem item = playlist.getItem(menuIndex);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_TRACK_INFO, menuIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Setting a ringtone also requires a device that reports telephony, matching the
                // check setRingtoneFromItem makes later.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(MENU_GROUP_RINGTONE, menuIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationSoundEnabled) {
                    menu.add(MENU_GROUP_NOTIFICATION, menuIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmSoundEnabled) {
                    menu.add(MENU_GROUP_ALARM, menuIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(MENU_GROUP_SHARE, menuIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is read through the binder's serviceRef; the null checks below
            // cover a get() that returns null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons straight away; updateProgress does nothing unless
            // the service holds this playlist.
            updateProgress();
            if (audioService != null) {
                // onStop stops the blink timer, so a return to a screen whose playlist is paused
                // restarts it here.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            // Swap in the AudioService Playlist for this instance
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases. The service already holds a non-empty playlist with the same
                // tracks: this screen adopts the service's instance, so the list and the player
                // share one current index and state. The service holds nothing or an empty list:
                // it takes this screen's playlist. The service holds a different non-empty
                // playlist: both are left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play is one-shot. An explicit track index from the launch intent wins over
                // auto-play of track 0, and both flags are cleared so a later rebind does not
                // start playback again. It never interrupts audio that is playing, or this
                // playlist's own pause.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: autoPlayTrackIndex 2 with the service paused on another station's list
                // starts track 2; paused on this playlist, nothing starts, yet the index is still
                // cleared to -1 and autoPlayOnStart to false.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheBound = true;
            // The shared cache file is selected before this screen's own cache file is preloaded;
            // the names are passed to the cache service as they stand.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Shoutcastradio_1580736751_04787d6533_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            // A lost cache connection also clears mediaState.
            mediaState = null;
        }
    };

    /**
     * Each run pushes the current position into the seek bar (when present) and the time text, and
     * re-posts itself one second later only while the service reports playing, so the loop ends by
     * itself on pause or stop. updateProgress removes any pending copy before posting, so at most
     * one is queued from that path. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Keep updating
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The runnable is queued on the seek bar when there is one and on the time
                        // view otherwise; onStop removes it from both views.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Keep updating
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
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

    /**
     * Builds share text for one item. Example: title "Song", album "A", artist "B", year "1999"
     * gives "Song (A, B, 1999)"; title with only year gives "Song (1999)"; title with artist and
     * year gives "Song (B, 1999)". A remote item then gets a space and its uri appended. With no
     * title the bare uri is used, and the result is wrapped in the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String what = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String album = item.album;
                String composer = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveComposer = composer != null && composer.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The parenthesised part is added only when at least one of album, artist or year
                // is non-empty, so a plain title gets no empty "()".
                if (haveAlbum || haveComposer || haveYear) {
                    String titleSeparator = " (";
                    String sep = ", ";
                    title += titleSeparator;

                    if (haveAlbum) {
                        title += album;
                        if (haveComposer) {
                            title += sep + composer;
                        }

                        if (haveYear) {
                            title = title + sep + year;
                        }
                    } else if (!haveComposer) {
                        if (haveYear) {
                            title = title + year;
                        }
                    } else {
                        title += composer;
                        if (haveYear) {
                            title = title + sep + year;
                        }
                    }

                    title = title + ")";
                }

                // Append the item's URI when it should be shared
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + ' ';
                    }
                    title += item.uri;
                }

                what = title;
            } else {
                // An item without a title falls back to its uri; if that is empty too, what stays
                // empty before formatting.
                if (item.uri != null && item.uri.length() > 0) {
                    what = item.uri;
                }
            }

        }
        return getString(R.string.listening_to, what);
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent is
     * started; the intent itself carries only the target file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1580736751_04787d6533_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Shoutcastradio_1580736751_04787d6533_playlist.json");
        Shoutcastradio_1580736751_04787d6533_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * From API 23 writing system settings needs a separate grant checked with
     * Settings.System.canWrite; on older versions the install-time grant is enough, so this
     * returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Parks the request, then asks the user whether to open the system write-settings screen. OK
     * opens it with request code 50, which onActivityResult matches to continue; Cancel and
     * dismissal clear the parked request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri makes the settings screen open on this app's
                                // own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Three outcomes. Storage permission already granted: the ringtone is set at once and the
     * parked request cleared. Not granted and a rationale is due: an explanation dialog comes
     * first. Not granted and no rationale: the system prompt is shown, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestRingtonePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener discardConfirmed = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog fires after this method returns, so it reads the
                                // request code from the field rather than the parameter.
                                ActivityCompat.requestPermissions(
                                        Shoutcastradio_1580736751_04787d6533.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(title, discardConfirmed, dialogCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps each request code to its RingtoneManager type; an unknown code does nothing but
            // still clears the parked request below.
            switch(requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by which: BUTTON_POSITIVE for OK,
     * BUTTON_NEGATIVE for Cancel. A back press or outside touch goes to the cancel listener
     * instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Contents of the track-info dialog. onSaveInstanceState writes them to the bundle and
     * onCreate reads them back, so the dialog can be refilled after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    private View trackInfoView;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * volatile, so a write from another thread is seen by the main thread's next read.
     */
    volatile String lastInvalidInfoUrl;

    /**
     * True when url is non-null and differs from the last URL whose info failed. With
     * lastInvalidInfoUrl null, any non-null url counts as new; with it equal to the item's uri,
     * the result is false.
     */
    private boolean isNewInvalidUrl(String url) {
        return url != null && !url.equals(lastInvalidInfoUrl);
    }

    /**
     * Clears trackInfoTask and trackInfoItem first, so a cancel or a state save after this point
     * sees no load in flight. The dialog work is posted to handler, which was created with the
     * activity on the main thread, so callers from a background callback still touch views safely.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutcast = "";
                    // The empty StreamInfo is compared by reference, so only the exact object from
                    // StreamInfo.empty() takes the no-data branch.
                    if (info != null && info != StreamInfo.empty()) {
                        String title = null;
                        String sep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song title "Tune" give "Station",
                            // two line separators, then "Tune".
                            title = item.title + sep + sep + info.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        trackInfoTitle = title;

                        // A non-zero status shows the online label, zero the offline label;
                        // listener counts and bitrate follow, one per line.
                        shoutcast += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        shoutcast += sep
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + sep
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + sep
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + sep
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {

                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Streams have no artist, album or year, so these are blanked and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewInvalidUrl(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }

    }

    /**
     * One Toast is created lazily and reused; each call replaces its text and shows it again. Null
     * or empty messages are ignored.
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
     * Installs newPlaylist on the service while keeping the service's position. A service with no
     * playlist just receives it. The receivers set the field playlist to newPlaylist before
     * calling this, so matches compares the service's list with the new one. If it does not match
     * and the tracks differ as well, the service is left untouched.
     */
    private void setCurrentPlaylistOnService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Check to see if we're already the master instance

                Playlist.ensureLoaded();
                if (!servicePlaylist.matches(playlist)) {
                    // A different playlist: leave the service playlist alone.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Same tracks: carry the playing track over into the new playlist.
                    // First, pick up the current track that the service is playing.

                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when the item at that index is the one
                    // the service is playing. Otherwise the playing item is searched in
                    // newPlaylist by item, then by uri. Example: service index -1 but playing X,
                    // and X sits at index 2 of newPlaylist: the new current index becomes 2; if X
                    // is not found, the result stays -1 and the current index is unchanged.
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {

                        // Couldn't match the current track by index, so look it up by item.

                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            currentTrack = newPlaylist.indexOf(currentTrackItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // Copying the playback state lets the list draw the current row as playing or
                // paused straight after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index with a non-null
     * item, not a live stream, and for a ringtone a telephony-capable device. Each failure shows a
     * long toast and returns. Success starts SetRingtoneService with the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int itemIndex, int requestedType) {
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeTitle = getRingtoneTypeLabel(requestedType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeTitle),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && requestedType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", requestedType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeTitle = getRingtoneTypeLabel(requestedType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeTitle),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label string; any other type throws
     * IllegalArgumentException, so callers pass only the alarm, notification or ringtone
     * constants.
     */
    private String getRingtoneTypeLabel(int requestedType) {
        int type = -1;
        switch (requestedType) {
            case RingtoneManager.TYPE_ALARM:
                type = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                type = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + requestedType);
        }
        return getString(type);
    }

    /**
     * Looks up the time view on first use; if the layout has none, the call does nothing.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * trackTitle is stored even when the view is missing, so onSaveInstanceState keeps it under
     * "StatusText".
     */
    private void setTrackTitle(String title) {
        trackTitle = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A primaryColor of -1 leaves the controls background unchanged. The secondary color goes on
     * to applyThemeColors, where -1 again means take the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // If we're using the background color, update the background to the new color
        if (primaryColor != -1) {
            backgroundColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }

        applyThemeColors(secondaryColor);
    }

    /**
     * -1 takes the text color of the toolbar theme (when that attribute resolves), any other value
     * is used directly. Play, pause and stop are tinted with SRC_IN, which keeps each icon's shape
     * but replaces its color, and the title and time texts take the same color. themeAccentColor
     * is worked out here but not applied to any view in this method.
     */
    private void applyThemeColors(int customThemeColor) {
        if (customThemeColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, theme);
                themeColor = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            themeColor = customThemeColor;
        }

        themeAccentColor = themeColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, theme);
            themeAccentColor = ThemeUtils.getAccentColor(themedContext, themeColor);
        }

        ImageView ib = (ImageView) findViewById(R.id.play);
        if (ib != null) {
            ib.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ib = (ImageView) findViewById(R.id.pause);
        if (ib != null) {
            ib.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        TextView cv = (TextView) findViewById(R.id.time_current);
        if (cv != null) {
            cv.setTextColor(themeColor);
        }

        ib = (ImageView) findViewById(R.id.stop);
        if (ib != null) {
            ib.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Empty body, so the base class's onUserLeaveHint is not called from here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The playlist's current index moves first, even when no item or service is available
     * afterwards. With both present, the service receives this playlist and a play intent carrying
     * the index. Clearing trackTitleView makes the next updateProgress reload the title, because
     * it only sets the title when that view reference is null.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                // Make sure audio service is tracking our playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clear the title view so the next progress update refreshes the title
                trackTitleView = null;

                // When not yet bound, the same play intent is used to bind, and
                // serviceBindRequested stops onStart from binding again; onServiceConnected then
                // refreshes the display.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateProgress();
                }
            }
        }
    }

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. removeDialog discards
     * a dialog, so the next showDialog with that id runs onCreateDialog again.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Runs each time a managed dialog is about to appear. For the info dialog it refills every
     * section from the trackInfo fields; for the progress dialog it starts the background load
     * that later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Requires showingTrackInfo and an inflated view; onCreateDialog sets the view,
                // and the OK button or a cancel clears the flag.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider line and text appear together when the value
                    // is non-empty and all three are GONE otherwise, so an empty field leaves no
                    // blank gap.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new description has been
                            // laid out; trackInfoScrollY comes from saved state and is 0 for a
                            // fresh dialog.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                // The item is read from the field set by the context menu or restored in onCreate;
                // loading starts here rather than in the menu handler.
                final AudioItem item = this.trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose URL last failed is not fetched again, and empty info
                        // is shown straight away. A status page that cannot be read stores the URL in
                        // lastInvalidInfoUrl.
                        if (isNewInvalidUrl(item.uri)) {
                            trackInfoItem = item;
                            // The load listener receives this activity and the item, and the task
                            // keeps it for its result.
                            StreamInfoTask.Callback loader = new Shoutcastradio_1580736751_04787d6533_TrackInfoLoadListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(loader);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        this.trackInfoItem = item;
                        MetadataCallback loader = new Shoutcastradio_1580736751_04787d6533_MediaMetadataCallback(this, item);

                        // Bundled asset items are read through a file descriptor. Example: folder
                        // "Shoutcastradio_1580736751_04787d6533" and uri "a.mp3" open
                        // "Shoutcastradio_1580736751_04787d6533/a.mp3"; an empty or null folder
                        // opens the uri as is.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(loader);
                            trackInfoTask = task;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any item that is neither a live stream nor an asset has its metadata
                            // read from its uri.
                            UrlInfoTask task = new UrlInfoTask(loader);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item there is nothing to load. Removal is posted so it runs after
                    // this onPrepareDialog call has returned.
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
            default:
                break;
        }
    }

    /**
     * The info dialog inflates a fresh layout and keeps it in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its children. OK or cancel clears showingTrackInfo. The
     * progress dialog is indeterminate; cancelling it stops the running task with interruption,
     * clears the load state and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    private static String getAnalyticsEventName() {
        // Lower-cases "Radio" and appends the suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A fresh playlist built from the expander is handed to the manager through its static setter,
     * and the EXPAND intent carries the resource array ids, the JSON file name and a request to
     * save after expanding. The refresh spinner starts, and PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        // Ask the playlist service to expand the playlist file(s)

        Intent intent = new Intent("com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1580736751_04787d6533_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Shoutcastradio_1580736751_04787d6533/radio_playlist_49";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle comes from getPlaybackOrder and repeat starts OFF; PlaylistManagerReceiver
        // overwrites both from the preferences once the expanded playlist arrives.
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        Shoutcastradio_1580736751_04787d6533_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra(
                "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1580736751_04787d6533_track_files);
        intent.putExtra(
                "com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1580736751_04787d6533_track_titles);
        intent.putExtra(
                "com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1580736751_04787d6533_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1580736751_04787d6533_track_types);
        intent.putExtra(
                "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Shoutcastradio_1580736751_04787d6533_playlist.json");
        intent.putExtra(
                "com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * With the refresh item present its action view is expanded at once and the pending flag
     * cleared. Without it the flag is set, and onCreateOptionsMenu calls back here once the item
     * exists. Example: expansion starts in onCreate before any menu, so refreshInProgress becomes
     * true; onCreateOptionsMenu then finds the item, calls this again, expands the view and the
     * flag drops to false.
     */
    private void showRefreshProgress() {
        boolean expandActionWillStart;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            expandActionWillStart = false;
        } else {
            expandActionWillStart = true;
        }
        refreshInProgress = expandActionWillStart;
    }

    /**
     * Collapses the action view if there is one and always clears the pending flag.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; a device that reports PHONE_TYPE_NONE,
        // such as a Wi-Fi-only tablet, returns false.
        if (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only in the MEDIA_MOUNTED state; read-only or unmounted storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A mode saved in PLAYLIST_MODE wins. Otherwise the local playlist's mode, then the service's,
     * then SEQUENTIAL is used. ShuffleMode.valueOf throws IllegalArgumentException if the stored
     * text is not a constant name.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        // The order chosen from the menu (setPlaybackOrder) comes first.
        String storedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playlistMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private static Playlist.RepeatMode RepeatMode_OFF() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to the service and to the local playlist, and stores its name under
     * REPEAT_MODE with a synchronous commit; the repeat button and the playlist receivers read it
     * back from there. A toast shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode playlistRepeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(playlistRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = playlistRepeatMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", playlistRepeatMode.name());
                prefsEditor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Updates both the local playlist and the service's playlist, which after an adoption in
     * onServiceConnected are the same object, and stores the name under PLAYLIST_MODE, where
     * getPlaybackOrder looks first.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode playlistMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
        }

        // Update preferences to save playlist mode
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", playlistMode.name());
                prefsEditor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * A named preferences file, so anything opening the same name reads these repeat and shuffle
     * choices; savePlaybackState uses this activity's own getPreferences file instead.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row under listIndex, and, when a playlist exists, its playback
     * state name and current index. A result of -1, when no row is fully visible, is stored as 0.
     * Nothing is written before onCreate has built the layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {

                    // Save list position and, if a playlist is loaded, the current track.
                    prefsEditor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved first row, 0 when nothing has been saved yet.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int itemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
    }

    /**
     * playlistExpandable decides whether the playlist manager loads and saves the list.
     * autoPlayOnStart and autoPlayTrackIndex are the one-shot auto-play requests from onCreate; -1
     * means no explicit track.
     */
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    private int autoPlayTrackIndex = -1;

    /**
     * Creates the adapter the first time and swaps the playlist in afterwards, then restores the
     * scroll position. Auto-play follows the same rule as onServiceConnected: whichever of the two
     * runs first with both a playlist and a service consumes the one-shot flags.
     */
    private void refreshAdapter() {
        // If we have the data context, tie it into the adapter
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The row layout resource belongs to this screen; this is passed as context, click
            // listener and context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1580736751_04787d6533));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // No explicit track and no auto-play request: return early, and the flag is
                // already false.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // One shot: don't auto-play again when we reappear
            autoPlayOnStart = false;
        }
    }

    /**
     * True whenever the service holds a playlist with the same tracks, whatever the playback
     * state.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Does nothing unless the service holds this playlist. The title is fetched only when the
     * title view reference is null, which happens after playTrack or onStop. While playing, the
     * one-second updater is removed and posted again, so repeated calls do not stack copies.
     * Buttons are updated last.
     */
    private void updateProgress() {
        // Make sure updateProgress does nothing if we're not playing this playlist!!
        if (audioService != null && isPlayingThisPlaylist()) {
            // Initialize track info if the audio service has a current track...

            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Play and pause swap visibility; the stop button is not changed. Example: playing true while
     * the service holds another station's list still shows play, because the flag is ANDed with
     * isPlayingThisPlaylist.
     */
    private void updatePlayControls(boolean playing) {
        // Only show the pause button while this playlist is playing
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1580736751_04787d6533_activity_title);
    }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1580736751_04787d6533_activity_title);

        // The stub is swapped for radio_controls. An inflated id of -1 (View.NO_ID) leaves the
        // inflated root with the id from its own layout; onToolbarSwatchReady later looks up
        // R.id.music_controls as a LinearLayout. A null result hides the stub.
        ViewStub mcStub = (ViewStub) findViewById(R.id.music_controls);
        if (mcStub != null) {
            mcStub.setLayoutResource(R.layout.radio_controls);
            mcStub.setInflatedId(-1);
            if (mcStub.inflate() == null) {
                mcStub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop get this activity as click listener here.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // No null check: the later code that reads recyclerView assumes the layout contains
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (tintColor == -1) {
            tintColor = AppUtils.getAppNameResId(this);
        }

        boolean restoreDialogs = false;

        // Restores the track-info dialog, the title and the refresh state. restoreDialogs is true
        // only when a track-info load was in flight when the state was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoreDialogs = (trackInfoItem != null) ? true : false;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Is this Activity starting up as a result of notification selection?
        boolean fromNotification = false;
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start; a recreated activity ignores them so it
        // does not replay the launch request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        if (savedInstanceState != null) {
            // Restored from config change...don't auto-start playing
            autoPlayOnStart = false;
        } else {
            // We don't autoPlayOnStart for a notification click.
            autoPlayOnStart = !fromNotification;
        }

        // If the playlist manager is busy, let it finish before we take any action!
        if (!Shoutcastradio_1580736751_04787d6533_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1580736751_04787d6533_track_types, R.array.Shoutcastradio_1580736751_04787d6533_track_files);

            if (playlistExpandable) {
                // Start by loading the saved playlist
                needRefreshAction = true;
                // 86400000 ms is 24 hours. The limit drops to 0 when the track-info dialog was
                // showing or loading, and the value goes to the manager with the LOAD request.
                long maxAgeMillis = (!showingTrackInfo && !restoreDialogs) ? 86400000L : 0;
                final String folder = "Shoutcastradio_1580736751_04787d6533";
                final String playlistFilename = folder + "_playlist.json";
                Intent pmIntent = new Intent("com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager.action.LOAD",
                        null, this, Shoutcastradio_1580736751_04787d6533_PlaylistManager.class);

                pmIntent.putExtra(
                        "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", playlistFilename);
                pmIntent.putExtra(
                        "com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);


                startService(pmIntent);
            } else {
                // A playlist the manager does not handle is built in place from the resource
                // arrays and shown at once, with no load or save through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                final String folder = "Shoutcastradio_1580736751_04787d6533";
                final String playlistPath = folder + "/radio_playlist_49";

                Playlist.PlaylistSource sourceType = Playlist.PlaylistSource.AUTOMATIC;

                expander.path = playlistPath;
                expander = expander.fromResources(this, R.array.Shoutcastradio_1580736751_04787d6533_track_files,
                        R.array.Shoutcastradio_1580736751_04787d6533_track_titles,
                        R.array.Shoutcastradio_1580736751_04787d6533_track_descriptions,
                        R.array.Shoutcastradio_1580736751_04787d6533_track_types);
                expander.source = sourceType;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = RepeatMode_OFF();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // If it is our first instance, be sure to set "playlistExpandable" so we don't
            // mess with things when the Playlist service returns

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1580736751_04787d6533_track_types, R.array.Shoutcastradio_1580736751_04787d6533_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Update refresh progress if re-expanding the playlist
            if (Shoutcastradio_1580736751_04787d6533_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // Get the display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 applies the colors from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch color.
        applyThemeColors(-1);
    }

    /**
     * Context menu items carry the action as group id and the track index as item id.
     * onCreateItemContextMenu here adds only the MENU_GROUP_* entries; the MENU_TYPE_* values have
     * branches in onContextItemSelected as well.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_TYPE_PLAY_AND_DOWNLOAD = 11;
    private static final int MENU_TYPE_DOWNLOAD = 12;
    private static final int MENU_TYPE_DOWNLOAD_CANCEL = 13;
    private static final int MENU_TYPE_PLAY = 14;
    private static final int MENU_TYPE_RESUME = 15;
    private static final int MENU_TYPE_PAUSE = 16;
    private static final int MENU_TYPE_STOP = 17;
    private static final int MENU_TYPE_PLAY_DOWNLOAD_AND_NEXT = 18;
    private static final int MENU_TYPE_DOWNLOAD_DELETE = 19;


    /**
     * An item id of -1 carries no track index and goes straight to the base class. Otherwise the
     * group id selects the action and the item id is the playlist index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuId = item.getItemId();

        if (menuId == -1) {
            // Not found, chain to base activity
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Without write-settings access the settings-screen flow runs first, and
            // onActivityResult then calls requestRingtonePermission with the parked values; with
            // access, the storage permission step starts at once.
            case MENU_GROUP_RINGTONE:
                // set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_REQUEST_RINGTONE, menuId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, menuId);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                // set as notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_REQUEST_NOTIFICATION, menuId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, menuId);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                // set as alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_REQUEST_ALARM, menuId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, menuId);
                    }
                }
                break;
            // Shares the text built by describeItem as plain text; an empty result is replaced by
            // "listening to" plus the app name.
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            String what = describeItem(audioItem);

                            if (what.length() == 0) {
                                what = getString(R.string.listening_to, AppUtils.getAppName(this, tintColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, what);
                        } else {
                            // Should never happen!
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Should never happen!
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only downloadable items that are not live streams are fetched, through the bound
            // cache service or, when unbound, through a DOWNLOAD intent with auto-play off.
            case MENU_TYPE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent download = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                }
                break;
            case MENU_TYPE_DOWNLOAD_CANCEL:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_TYPE_DOWNLOAD_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Builds a play intent for this track and playlist and wraps it in a PendingIntent, so
            // the cache service can start playback once the download finishes. It carries a second
            // PendingIntent that reloads the playlist JSON. Each PendingIntent gets its own code
            // from RequestCodes.next(), so neither replaces an earlier PendingIntent for the same
            // component.
            case MENU_TYPE_PLAY_AND_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Create a pending intent to play the file once downloaded
                            int downloadRequestCode = RequestCodes.next();
                            Intent playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);

                            Playlist playList = playlist;
                            String trackTitle = audioItem.title;

                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", menuId);
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                            if (playList != null) {
                                playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", playList.id);
                            }
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1580736751_04787d6533_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", trackTitle);
                            }

                            Intent load = Shoutcastradio_1580736751_04787d6533_PlaylistManager.createLoadIntent(this,
                                    "Shoutcastradio_1580736751_04787d6533_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    RequestCodes.next(), load, 0);

                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent downloadPendingIntent = PendingIntent.getService(this,
                                    downloadRequestCode, playIntent, 0);

                            if (downloadPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, downloadPendingIntent);
                                } else {
                                    Intent download = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                    download.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                    download.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", downloadPendingIntent);
                                    startService(download);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent(
                                        getActivityTypeForAnalytics(),
                                        "Play",
                                        "Shoutcastradio_1580736751_04787d6533");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Stores the item and shows the progress dialog; onPrepareDialog starts the load.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case MENU_TYPE_PLAY:
            case MENU_TYPE_RESUME:
                playTrack(menuId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(
                        getActivityTypeForAnalytics(),
                        "Play",
                        "Shoutcastradio_1580736751_04787d6533");
                break;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds.
            case MENU_TYPE_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean pauseThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuId);
                    if (pauseThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_TYPE_STOP:
                if (audioService != null && playlist != null) {
                    boolean stopThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuId);
                    if (stopThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track, playback is stopped and the cached progress is reset to 0;
            // for any other track, only the progress reset happens, and only with the cache
            // service bound. The list is redrawn when either step ran.
            case MENU_TYPE_PLAY_DOWNLOAD_AND_NEXT:
                if (audioService != null && playlist != null) {
                    boolean pauseThisTrack;
                    boolean pressedNextButton = false;
                    pauseThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuId);
                    if (pauseThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(menuId), 0);
                        }

                        pressedNextButton = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(menuId), 0);
                        pressedNextButton = true;
                    }
                    if (pressedNextButton) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every branch of the switch that does not call the base class reports the selection as
        // handled.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Each granted result sets the ringtone type for the parked item index; an empty result
        // array or a denial leaves it unset.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked request is cleared in every case, including codes passed on to the base
        // class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play installs this playlist on the service and resumes its current index, or 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);

                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(
                            getActivityTypeForAnalytics(),
                            "Play",
                            "Shoutcastradio_1580736751_04787d6533");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next go to the service;
                // otherwise only the local current index moves and the list is redrawn, without
                // starting playback.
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
            } else if (id == R.id.next) {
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
            } else if (id == R.id.indicator_shuffle) {
                // Toggles on the effective order: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL, each with its toast.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                // Cycle the repeat mode
                switch (Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", "OFF"))) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * Share is pinned to the toolbar when enabled and removed otherwise. The refresh item is kept
     * only when needRefreshAction is set, and a progress request made before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuShare = menu.findItem(R.id.share);
            if (menuShare != null) {
                menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuShare != null) {
                    menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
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
        boolean handled = false;

        switch (item.getItemId()) {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves scroll and track before the playlist is rebuilt, then starts the expansion and
            // logs the refresh twice, once with this screen's name and once without a label.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(
                        getActivityTypeForAnalytics(),
                        "Refresh",
                        "Shoutcastradio_1580736751_04787d6533");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }
            // The repeat entries count as handled only with a playlist; without one the selection
            // falls through to the base class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.share: {
                Intent intent = null;

                String what = "";

                // Share text comes from the now-playing text, with the no-track placeholder
                // skipped. Without a current track in the service, the playlist's current item is used. With
                // no text, the app's share title is the fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            what = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // A remote stream's uri is appended after a space; with no title text before
                    // it, the uri alone is shared.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (what.length() > 0) {
                            what = what + ' ';
                        }
                        what = what + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    what = describeItem(playlist.getCurrentItem());
                }

                if (what.length() == 0) {
                    what = getString(R.string.listening_to, AppUtils.getAppName(this, tintColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, what);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so the base class also receives these
            // selections.
            case R.id.shuffle_mode_off: {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position and track on every pause and marks that no configuration change is
     * under way.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();

        retainedForConfigChange = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on restart only for screens whose playlist the manager handles.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Lets us know whether we're going through a configuration change
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is saved only while a load is in flight; onCreate uses its presence to set
        // restoreDialogs.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        bundle.putString("LastBad7Html", lastInvalidInfoUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", trackTitle);
    }

    /**
     * onStart replaces this default with the player type from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Handles manager broadcasts for this screen's playlist: loaded and expanded lists replace the
     * current one, a failed load falls back to expansion, and a failed expansion stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so it compares the service's list with
                // the old playlist; a service holding no playlist counts as following this screen.
                boolean isPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // The repeat mode is the one chosen from the menu (OFF until one is). The shuffle
                // mode is taken from getPlaybackOrder().
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                // Update our playlist to the one restored
                Playlist loadedPlaylist = Shoutcastradio_1580736751_04787d6533_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistOnService(playlist);
                    refreshAdapter();
                    // A loaded playlist is saved back right away, so the file reflects the repeat
                    // and shuffle modes just applied.
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        // Update the audio service...
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgress();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, a fresh one is expanded from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                // Update our playlist to the one restored
                Playlist loadedPlaylist = Shoutcastradio_1580736751_04787d6533_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistOnService(playlist);
                    // Unlike the loaded branch there is no explicit save here, because
                    // expandPlaylist asked the manager to save after expanding.
                    refreshAdapter();

                    if (isPlayingThisPlaylist) {
                        // Update the audio service...
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws for an unknown name; only ERROR_EXPANDING
                    // stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    /**
     * Follows the player for this playlist only; broadcasts sent while the service holds another
     * list are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Preparing shows pause, resets the position to 0 and takes the new title.
                    // Stopped resets the position, shows play and blanks a real title. Playing
                    // restarts the progress loop. Paused shows play and starts the blink.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();

                        updatePlayControls(false);
                        stopBlinking();
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateProgress();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // The rows' cache states follow the player.
                cacheTask = new PlaylistCacheSyncTask();
                cacheTask.activity = Shoutcastradio_1580736751_04787d6533.this;
                cacheTask.execute();
                // Refresh the list view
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
                    int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty title becomes the no-track placeholder. While the service is stopped
                // and a real title is on screen, a new title is turned into "" so it does not
                // reappear after stop.
                String songTitle = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                if (songTitle == null || songTitle.length() == 0) {
                    songTitle = getString(R.string.no_track);
                } else {
                    // Ignore if the service is stopped, and we're not trying to clear the title
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            trackTitle != null &&
                            !trackTitle.equals(getString(R.string.no_track))) {

                        // Indicate that the song title has been erased
                        songTitle = "";
                    }
                }
                setTrackTitle(songTitle);
            } else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                // A service error message takes the title slot; a broadcast without a message
                // changes nothing.
                String msg = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Binds to AudioService with a START intent at most once per start, binds the cache service,
     * and registers the three receivers with the local broadcast manager. Each registration is
     * skipped when the receiver already exists, matching onStop, which unregisters and nulls them.
     * updateProgress runs last.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound) {
            audioCacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Track state of currently playing audio item.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app488490.Shoutcastradio_1580736751_04787d6533.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateProgress();
    }

    /**
     * Walks the playlist on a background thread and brings each row's cache state into line with
     * the files on disk and with the player; onPostExecute redraws the list when anything changed.
     * The activity field must be set before execute, because doInBackground reads its playlist and
     * services.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Shoutcastradio_1580736751_04787d6533 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A task cancelled in onStop does not touch the list, and the list is redrawn only
            // when at least one entry changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Refresh the list view
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * For each item the cache service knows: a cached flag is cleared when caching is off or
         * its file is gone, and a DOWNLOADED entry is either flagged cached or reset to NONE.
         * QUEUED entries restart their download when auto-download is on. A PLAYING or STREAMING
         * mark on any row other than the current one becomes STOPPED, and the current row gets
         * STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            // Synchronize the cache & audio state of the entire playlist

            boolean changed = false;
            Playlist p = activity.playlist;
            if (p != null && activity.audioCacheService != null) {
                boolean cacheSaved = CacheSettings.isCacheEnabled();
                boolean cacheAutomatically = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playing = p.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentAudioItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = p.size();
                    // Checking isCancelled on each pass lets cancel(true) from onStop end the walk
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = p.getItem(i);
                        if (item != null) {
                            String itemFilename = item.uri;
                            boolean current = item.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.isItemKnown(itemFilename)) {
                                CacheItem ci = activity.audioCacheService.getItem(itemFilename);
                                if (ci.cached) {
                                    // Saved items stay only while their file exists
                                    if (!(cacheSaved && activity.cachedFileExists(ci.fileName))) {
                                        activity.audioCacheService.setItemFlag(itemFilename, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheSaved && activity.cachedFileExists(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemFilename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemFilename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Update visual cache state (queued, playing, etc.)
                                CacheItem.CacheState state = ci.state;
                                if (cacheAutomatically && state == CacheItem.CacheState.QUEUED) {
                                    // Restart download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!playing || !current)) {
                                    activity.audioCacheService.setItemStatus(itemFilename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Is this the item we're currently playing?
                            if (playing && current) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps
                                    // whatever state the cache already has.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(itemFilename, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached-file checks run; play states are
                    // left as they are.
                    int count = p.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = p.getItem(i);
                        if (item != null) {
                            String itemFilename = item.uri;
                            if (activity.audioCacheService.isItemKnown(itemFilename)) {
                                CacheItem ci = activity.audioCacheService.getItem(itemFilename);
                                if (ci.cached) {
                                    if (cacheSaved && activity.cachedFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(itemFilename, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheSaved && activity.cachedFileExists(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemFilename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemFilename, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cs = activity.audioCacheService;
            }
            return changed;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the playlist unless the manager is already saving, cancels the cache task, stops the
     * blink and releases both services and all receivers. The progress loop is removed from both
     * views it may be queued on, and the cached view references are cleared so the next onStart
     * looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Only save playlist if it's saveable!
        if (playlistExpandable && !Shoutcastradio_1580736751_04787d6533_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // onServiceConnected starts the timer again after the next onStart if still paused.
        stopBlinking();

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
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
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Holds only the newest sync task started by AudioServiceReceiver.
     */
    private PlaylistCacheSyncTask cacheTask;
    /**
     * Created with the activity, so it posts to the main thread's looper; showTrackInfo and
     * onPrepareDialog use it to reach the UI.
     */
    private final Handler handler = new Handler();

    @Override
    public void onDestroy() {
        // Stops a track-info load still running and drops the service reference before the base
        // teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the content ad layout again when the base class reports a delayed
        // ad load.
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing while the time view has not been looked up; otherwise it stops the timer and
     * leaves the view visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then puts both bar and text back to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks the
     * file at the path the cache service gives for that name. The sync task calls this from its
     * background thread.
     */
    private boolean cachedFileExists(String localFile) {
        return audioCacheService != null && localFile != null && localFile.length() > 0
                && new File(audioCacheService.getItemPath(localFile)).exists();
    }
}
