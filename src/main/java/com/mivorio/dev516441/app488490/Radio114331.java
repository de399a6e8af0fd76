/*
 * Runs a screen that lists radio and audio tracks in a RecyclerView and drives playback through a
 * bound AudioService, with AudioCacheService handling downloads and cached copies. onCreate either
 * builds the playlist from resource arrays or asks Radio114331_PlaylistManager to load or expand
 * it. The manager's local broadcasts later replace the playlist and hand it to the service.
 * onStart binds both services and registers three local receivers, and onStop saves, unbinds and
 * unregisters. Player broadcasts update the title, time, seek bar and play/pause buttons, and
 * start a CacheSyncTask that reconciles each row's cache state, while track info flows from
 * progress dialog 3 through a fetch task to dialog 2.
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
import android.text.TextUtils;
import android.text.format.DateUtils;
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
 * Serves as the player-button click listener and as the item-click and context-menu listener that
 * refreshList hands to PlaylistAdapter. Most state lives in fields shared among lifecycle methods,
 * receivers, managed dialogs and the nested callback classes, so a change to one field's meaning
 * usually touches several of these.
 */
public class Radio114331 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * serviceBound becomes true in onServiceConnected and false on disconnect or in onStop.
     * serviceBinding is set before each bindService call so onStart does not issue a second bind
     * while one is outstanding; onStop clears it together with serviceBound after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    /**
     * Set from the binder in playlistConnection.onServiceConnected and cleared in onDestroy;
     * onStop does not clear it, so it can still reference the service after unbinding. Nearly
     * every playback path checks it for null before use.
     */
    private AudioService audioService;
    /**
     * Assigned when cacheConnection connects. Callers fall back to starting AudioCacheService with
     * an intent when this is null, so downloads and deletes still work before the bind completes.
     */
    private AudioCacheService cacheService;
    /**
     * Starts as bindService's return value in onStart, becomes true on connect, and is what onStop
     * checks before calling unbindService.
     */
    private boolean cacheBound;

    /**
     * Each receiver is created and registered with broadcastManager in onStart only when its field
     * is null, then unregistered and nulled in onStop, so a null field means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Most recent sync task, replaced on every STATE_CHANGED broadcast and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;


    // Track Info
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 displays. Each fetch path fills them before
     * showDialog(2), onPrepareDialog copies them into trackInfoView, and onSaveInstanceState with
     * onCreate carries them across recreation; trackInfoScrollY restores the description's scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: context menu group 6 sets it before showDialog(3),
     * onPrepareDialog(3) reads it, and the success, error and cancel paths null it. A non-null
     * value is saved as GettingTrackInfo so a recreated activity knows a fetch was running.
     */
    AudioItem pendingItem;
    /**
     * Running fetch, one of StreamInfoTask, AssetInfoTask or UrlInfoTask; cancelling progress
     * dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * Written by TrackInfoDownloadListener.onError for error codes -3 and -1 and persisted as
     * LastBad7Html. isNewBadHtml compares an item's uri against it; a live stream whose uri equals
     * it skips the network request and shows only its title.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports the track arrays as expandable. The list then comes
     * from the playlist manager, is saved in onStop, and onRestart refreshes ads. Saved as
     * PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. refreshList or
     * onServiceConnected, whichever first runs with both a playlist and a service, consumes it
     * once and may start track 0.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    /**
     * -1 until onCreate fills it from AppUtils.getAppNameResId; both share paths use it for their
     * fallback text.
     */
    int appNameResId = -1;
    /**
     * Pending sound request: type 1 ringtone, 2 notification, 3 alarm, which also serves as the
     * permission request code, plus the playlist index of the track. Both are -1 when nothing is
     * pending and are reset whenever a request completes, is refused or is cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * Builds share text for one item: the title, then the non-empty artist, album and year in
     * brackets, then the uri for remote items, all wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String track = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            track = item.title;
            // Example: title Song, artist A, no album, year 1999 gives Song (A, 1999); album B
            // alone gives Song (B); a title with none of the three adds no brackets.
            if (hasArtist || hasAlbum || hasYear) {
                track += " (";
                if (hasArtist) {
                    track += artist;
                    if (hasAlbum) {
                        track += ", " + album;
                    }
                    if (hasYear) {
                        track += ", " + year;
                    }
                } else if (hasAlbum) {
                    track += album;
                    if (hasYear) {
                        track += ", " + year;
                    }
                } else if (hasYear) {
                    track += year;
                }
                track += ")";
            }
            // Remote items also carry their uri after a space, so the text names the stream, e.g.
            // Song (A) followed by the item's uri.
            if (item.isRemote()) {
                if (!TextUtils.isEmpty(track)) {
                    track += " ";
                }
                track += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            track = item.uri;
        }
        return getString(R.string.listening_to, track);
    }

    /**
     * Records the request in the pending fields before asking, because onRequestPermissionsResult
     * receives only the request code and reads the track index back from pendingPermissionTrack.
     */
    private void requestStoragePermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, a confirm dialog explains it first; OK then asks
            // for the permission, while Cancel, back or an outside touch drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, 1 to 3, which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Radio114331.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No rationale needed: request at once; the answer arrives in
                // onRequestPermissionsResult with type as the code.
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Already granted: act immediately. A type other than 1, 2 or 3 does nothing here, but
            // the pending fields are still cleared.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Shows stream info for a live item. It clears infoTask and pendingItem at once, then, through
     * the handler, removes progress dialog 3, fills the trackInfo fields and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // handler was created with the activity, so this Runnable runs on the main thread's
            // queue whichever thread the calling callback used.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // StreamInfo.empty() is compared by identity and means no stream info; only the
                    // item title is shown then.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Two separators leave a blank line between the item title and the
                            // song title.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Online status followed by one line each for current and unique
                        // listeners, peak listeners, maximum listeners and bitrate; a non-zero
                        // status counts as online.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Streams carry no tag data here, so artist, album and year are blanked and
                    // onPrepareDialog hides those three rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top of the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The event label depends on isNewBadHtml(item.uri), comparing the uri with
                    // whatever lastBadHtml holds at this point.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the order to the local playlist and to the service's playlist, often the same object
     * after onServiceConnected, then stores the enum name under PLAYLIST_MODE, which
     * getPlaylistMode reads before any playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist sharedPlaylist = null;
        if (audioService != null)
            sharedPlaylist = audioService.getPlaylist();
        if (sharedPlaylist != null)
            sharedPlaylist.shuffleMode = shuffleMode;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor ed = preferences.edit();
            if (ed != null) {
                // commit writes synchronously, so a getPlaylistMode call right after sees the new
                // value.
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        // Menu entries pass null to change the mode silently; the shuffle indicator passes a
        // message to toast.
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Pushes the mode to the service through setRepeatMode and to the local playlist, then stores
     * it under REPEAT_MODE. The repeat indicator's cycle and both playlist receivers read that key
     * rather than the playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor ed = preferences.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Both buttons share clickListener, which tells them apart by the id argument; back or an
     * outside touch reaches only cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the material
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Saved as
     * StatusText and compared with the no_track string to decide whether a stop or new text should
     * blank the title.
     */
    private String statusText;
    /**
     * primaryColor tints the play, pause and stop icons and the title and time text;
     * applyToolbarColors overwrites both colors from the theme or the toolbar swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Vibrant swatch color painted behind the controls bar.
     */
    private int toolbarColor;
    /**
     * With these three false, onCreateItemContextMenu adds no ringtone, notification or alarm
     * entries, and onContextItemSelected ignores those groups.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * shareMenuEnabled adds the per-row Share entry and enables its handler; shareActionVisible
     * keeps the toolbar Share item always shown, otherwise onCreateOptionsMenu removes it.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Remembers that the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it. Saved as StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefresh;
    private boolean blinkVisible = false;
    /**
     * True while dialog 2 is meant to be on screen; OK and cancel clear it, and onPrepareDialog(2)
     * fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. onServiceConnected may swap it for the service's instance of the
     * same list, after which both edit one object.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    private TrackInfoLoader trackInfoLoader;
    protected RecyclerView recyclerView;
    /**
     * View references are looked up lazily. onStop nulls titleText and progressBar so they are
     * found again, and a null titleText also tells updatePlayerUi to rewrite the title.
     */
    private SeekBar progressBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the same toast instead
     * of creating another.
     */
    private Toast toast = null;
    private final Handler handler = new Handler();
    private MenuItem refreshItem;
    private int lastRotation = -1;
    /**
     * Index from the AutoPlayTrack extra on a fresh launch, -1 for none; refreshList or
     * onServiceConnected acts on it once and resets it.
     */
    private int autoPlayIndex = -1;

    // Toggles the time text on each tick so that it blinks
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeText != null) {
                if (blinkVisible) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                // Flipped after each tick, so the field names what the next tick will apply;
                // callers that stop the timer force the text VISIBLE.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True for a non-null string that differs from lastBadHtml. While lastBadHtml is null every
     * non-null uri counts as new, and null input never does.
     */
    private boolean isNewBadHtml(String currentBadHtml) {
        return currentBadHtml != null && !currentBadHtml.equals(lastBadHtml);
    }

    /**
     * Stores the request, then asks before sending the user to the system write-settings screen
     * for this package with request code 50; onActivityResult resumes the pending request from
     * there.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                                // Request code 50 is the only code onActivityResult acts on.
                                startActivityForResult(writeSettingsIntent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track selected in it.
     * When the service's list neither matches the activity's list nor is the same list as
     * newPlaylist, it returns without touching the service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist sharedPlaylist = audioService.getPlaylist();
            if (sharedPlaylist != null) {
                Playlist.ensureLoaded();
                if (!sharedPlaylist.matches(playlist)) {
                    if (!sharedPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it still points at the service's
                    // current item; otherwise newPlaylist is searched by item and then by uri.
                    // Example: the playing item sat at 4 in the service's copy and sits at 2 in
                    // the reloaded list, so indexOf yields 2.
                    int index = sharedPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(sharedPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // -1 or any index outside newPlaylist leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state so the rows show the right
                // play state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, which then simply takes newPlaylist.
            // playerType 3 is the value this screen uses in every hand-over and PLAYER_TYPE extra.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty messages; the single toast is created on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void applyToolbarColors(int accentColor) {
        // -1 means no color was supplied, so the toolbar theme's text color is used. If the theme
        // attribute does not resolve, primaryColor keeps its previous value.
        if (accentColor == -1) {
            int attrNum = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attrNum != 0) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, attrNum);
                accentColor = ThemeUtils.getTextColor(toolbarTheme);
                primaryColor = accentColor;
            }
        } else {
            primaryColor = accentColor;
        }
        // secondaryColor defaults to primaryColor and becomes the theme's accent color when the
        // attribute resolves.
        secondaryColor = primaryColor;
        int attrNum = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attrNum != 0) {
            Context controlsTheme = ThemeUtils.getThemedContext(this, attrNum);
            secondaryColor = ThemeUtils.getAccentColor(controlsTheme, primaryColor);
        }
        // Each control is tinted only if the current layout contains it.
        ImageView controlV = (ImageView) findViewById(R.id.play);
        if (controlV != null) {
            controlV.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        controlV = (ImageView) findViewById(R.id.pause);
        if (controlV != null) {
            controlV.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tV = (TextView) findViewById(R.id.track_title);
        if (tV != null) {
            tV.setTextColor(primaryColor);
        }
        tV = (TextView) findViewById(R.id.time_current);
        if (tV != null) {
            tV.setTextColor(primaryColor);
        }
        controlV = (ImageView) findViewById(R.id.stop);
        if (controlV != null) {
            controlV.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index and item, not a
     * live stream, and for ringtones a telephony radio; each failure shows a long toast and stops.
     * Success hands item, folder and type to SetRingtoneService, whose outcome comes back as a
     * local broadcast.
     */
    private void setAsSound(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Only the ringtone, notification and alarm
     * types are valid; anything else throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameRes);
    }


    /**
     * Looks up the time view on first use; a missing view makes the call a no-op.
     */
    private void setTimeText(String timeStr) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(timeStr);
        }
    }

    /**
     * statusText is updated before the view check so the text still reaches onSaveInstanceState
     * when the view is absent.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Moves the local cursor, then, if the adapter has the item and the service is known, hands
     * the playlist to the service with auto play off and starts its play action with TRACK_INDEX.
     * With no service only the cursor moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate; the item comes from the adapter, which holds the same
        // playlist after refreshList.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Radio114331.this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleText makes the next updatePlayerUi write the now playing text, since
            // it only sets the title while titleText is null.
            titleText = null;
            // If the connection is not up, bind with the same intent and let onServiceConnected
            // refresh the controls; otherwise refresh them now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }


    private static String analyticsEventName() { return "Radio".toLowerCase() + "_event"; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio114331_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Delegates to the shared static parentChecker with the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Handles the return from the write-settings screen (request code 50). The result code is not
     * read; the grant is checked again with canWriteSettings, and when granted the pending sound
     * request continues to the storage permission step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50 :
                if (canWriteSettings()) {
                    // Both pending fields must still be set; a cancelled confirm dialog would
                    // already have reset them to -1.
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;

            default :
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player controls: play hands the playlist to the service and plays its current index, pause
     * and stop forward to the service, previous and next drive the service or only this list's
     * cursor, and the two indicators cycle shuffle and repeat.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            Intent i;
            // Without a bound service, play does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                i = new Intent(audioService.getPlayAction(), null,
                        Radio114331.this,
                        audioService.getClass());
                // Current index of this playlist, or 0 when there is none.
                i.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                startService(i);
                Analytics.trackEvent("Radio", "Play", "Radio114331");
            }
        } else if (id == R.id.pause) {
            Intent i = null;
            if (audioService != null) {
                i = new Intent(audioService.getPauseAction(), null,
                        Radio114331.this,
                        audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            Intent i = null;
            if (audioService != null) {
                i = new Intent(audioService.getStopAction(), null,
                        Radio114331.this,
                        audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            Intent i = null;
            // When the service plays another list, previous and next only move this list's cursor
            // and redraw the rows; the service's track is left alone.
            if (isPlayingThisPlaylist()) {
                i = new Intent(audioService.getPreviousAction(), null,
                        Radio114331.this,
                        audioService.getClass());
                startService(i);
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
            Intent i;
            if (isPlayingThisPlaylist()) {
                i = new Intent(audioService.getNextAction(), null,
                        Radio114331.this,
                        audioService.getClass());
                startService(i);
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
            // Toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode currentMode = getPlaylistMode();
            Playlist.ShuffleMode newMode = (currentMode == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
            String text;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                text = getString(R.string.audio_shuffle_is_on);
            } else {
                text = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(newMode, text);
        } else if (id == R.id.indicator_repeat) {
            // The cycle starts from the stored REPEAT_MODE, default OFF, not from the playlist:
            // OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to OFF. Stored
            // strings come from setRepeatMode's name(), which valueOf expects.
            Playlist.RepeatMode newMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", "OFF"));
            switch (newMode) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The menu item id is the playlist index, since onCreateItemContextMenu passes the row
     * position as the id, and the group id chooses the action; an id of -1 goes straight to super.
     * Handled groups return true even when a guard stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Track info: remember the item and open progress dialog 3; onPrepareDialog(3) then
            // starts the fetch.
            case 6 :
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Sound entries need two grants in turn, write settings first and storage second.
            // Without the first, requestWriteSettingsPermission stores the request and
            // onActivityResult later chains to requestStoragePermission.
            case 1 :
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2 :
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3 :
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            // Builds the text from buildTrackLabel and falls back to listening_to with the app
            // name when it is empty. Any failure leaves shareIntent null, so nothing is started.
            case 4 :
                if (shareMenuEnabled) {
                    AudioItem currentItem;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            String shareText = buildTrackLabel(currentItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download a remote, non-live item: directly through the bound cache service, or by
            // starting AudioCacheService with a DOWNLOAD intent and AUTOPLAY false.
            case 12 : {
                if (playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent i = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
            }
            break;

            // Delete the cached copy, by direct call or by a DELETE intent when the cache service
            // is not bound.
            case 19 : {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
            }
            break;

            // Cancel works only through the bound cache service; while it is not bound this group
            // does nothing.
            case 13 : {
                if (playlist != null) {
                    if (this.cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
            }
            break;

            // Download then play: builds the PLAY intent fired through a PendingIntent once the
            // download is done, carrying track index, player type, playlist id, manager prefix and
            // title, plus a PendingIntent that reloads the saved playlist file.
            case 11 : {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own code from RequestCodes.next, so the
                        // load and play PendingIntents are kept apart.
                        int requestCode = RequestCodes.next();
                        Playlist sharedPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                        if (sharedPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", sharedPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114331_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Radio114331_PlaylistManager.createLoadIntent(this, "Radio114331_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent is reported as failure to start the audio service.
                        if (autoPlayIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            Analytics.trackEvent("Radio", "Play", "Radio114331");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Reset the track's saved progress to 0. When the item is the service's current track
            // on this list, playback is stopped first; otherwise only the cache record changes,
            // and only while the cache service is bound.
            case 18 : {
                boolean updated = false;
                if (playlist != null && audioService != null) {
                    boolean listDirty = false;
                    if (audioService != null) {
                        Playlist sharedPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(sharedPlaylist) && playlist.isCurrentIndex(index)) {
                            listDirty = true;
                        }
                    }
                    if (listDirty) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Pause only when the chosen row is the current track of the list the service is
            // playing; any other row is ignored.
            case 16 : {
                boolean listDirty = false;
                if (audioService != null && playlist != null) {
                    Playlist sharedPlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(sharedPlaylist) && playlist.isCurrentIndex(index)) {
                        listDirty = true;
                    }
                }
                if (listDirty) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            Radio114331.this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

            // Stop follows the same rule as pause: only the current track of the list being
            // played.
            case 17 : {
                boolean listDirty = false;
                if (audioService != null && playlist != null) {
                    Playlist sharedPlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(sharedPlaylist) && playlist.isCurrentIndex(index)) {
                        listDirty = true;
                    }
                }
                if (listDirty) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getStopAction(), null,
                            Radio114331.this,
                            audioService.getClass());
                    startService(i);
                }
            }
            break;

            // Both groups play the chosen row through playTrackAt.
            case 14 :
            case 15 : {
                playTrackAt(index);
                Analytics.trackEvent("Radio", "Play", "Radio114331");
            }
            break;

            default :
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the
     * RecyclerView and layout manager exist before any refreshList, and saved state is restored
     * before the playlist loading path is chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio114331_activity_title);

        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep its own id rather than take the stub's.
            playerStub.setInflatedId(View.NO_ID);
            View controlsView = playerStub.inflate();
            if (controlsView == null) {
                playerStub.setVisibility(View.GONE);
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

        // No null check: the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // A saved bundle marks recreation; intent extras and auto play are then skipped so a
        // rotation does not restart playback.
        boolean configChange = savedInstanceState != null;
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch running at save time counts as pending track info even when no dialog was
            // showing.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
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
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean notification = false;
        // Launch extras are read only on a fresh creation.
        if (intent != null && !configChange) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            notification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = !configChange && !notification;

        // Three paths: not loading and expandable sends a LOAD request to the manager; not loading
        // and not expandable builds the list from resources now; already loading keeps the list and
        // only shows the spinner if loading is still running.
        if (!Radio114331_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio114331_track_types,
                    R.array.Radio114331_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A one-day max age is sent only when no track info dialog is open or pending;
                // otherwise max age 0 goes with the LOAD request.
                long maxAge = 0;
                if (!showingTrackInfo && !trackInfoPending)
                    maxAge = DateUtils.DAY_IN_MILLIS;
                Intent loadIntent = new Intent("com.mivorio.dev516441.app488490.Radio114331.PlaylistManager.action.LOAD", null,
                        Radio114331.this,
                        Radio114331_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114331_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Path, source and owner match those built in expandPlaylist; the owner is the class
                // name.
                builder.path = "Radio114331/radio_playlist_13";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio114331_track_files,
                        R.array.Radio114331_track_titles,
                        R.array.Radio114331_track_descriptions,
                        R.array.Radio114331_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is still loading, only a fresh launch recomputes expandability; a
            // recreated activity keeps its restored value.
            if (!configChange) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio114331_track_types,
                        R.array.Radio114331_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio114331_PlaylistManager.isLoading(this))
                showRefreshProgress();
        }

        // Hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info alert built around trackInfoView, 3 the indeterminate
     * progress shown while info loads. Both get their content in onPrepareDialog, which runs on
     * every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2 :
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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

            case 3 : {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel stops and forgets the fetch only when one is running;
                        // removeDialog discards dialog 3 so a later showDialog(3) creates it
                        // afresh.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share and refresh items are decided from flags; refreshItem is remembered so
     * showRefreshProgress and hideRefreshProgress can expand and collapse its action view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionVisible) {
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
        // A spinner requested before the menu existed is shown now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshProgress();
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
     * Cancels a running fetch and drops the service reference before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true and the rest fall through to super; goto_current_track only
     * reports that there is no current track.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        Playlist.ShuffleMode shuffleMode;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track : {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            // Refresh saves the scroll position, then asks the manager to rebuild the playlist
            // from resources; the answer arrives as PLAYLIST_EXPANDED.
            case R.id.refresh : {
                saveListState();
                expandPlaylist();
                Analytics.trackEvent("Radio", "Refresh", "Radio114331");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
            }
            break;

            case R.id.repeat_mode_all : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_off : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            // Share prefers the service's now playing text when a track is loaded, skipping the
            // no_track placeholder, and appends the uri for remote items; otherwise it describes
            // this list's current item, and as a last resort the app name.
            case R.id.share : {
                // Create Sharing intent
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Same text as the per-row Share entry, built for the current item.
                    text = buildTrackLabel(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameResId));
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                handled = true;
            }
            break;

            case R.id.shuffle_mode_off : {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
            }
            break;

            case R.id.shuffle_mode_on : {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
            }
            break;

            // Stop counts as handled even when the service is not bound.
            case R.id.stop : {
                if (audioService != null) {
                    i = new Intent(audioService.getStopAction(), null, Radio114331.this,
                            audioService.getClass());
                    startService(i);
                }
                handled = true;
            }
            break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores scroll position and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2 :
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its field is non-empty; otherwise all three
                // are GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    View labelView;
                    TextView textView;

                    // An empty or null title falls back to track_has_no_title.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));

                    labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView sv = scrollView;
                                // Posted so the scroll runs after the text is laid out; only the
                                // description branch restores trackInfoScrollY.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        labelView = trackInfoView.findViewById(R.id.description_heading);
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            // Starts the fetch for pendingItem: live streams use StreamInfoTask unless the uri
            // equals lastBadHtml, asset tracks read an asset file descriptor through
            // AssetInfoTask, and other tracks go to UrlInfoTask. Results return through
            // TrackInfoDownloadListener or TrackMetadataCallback.
            case 3 :
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoDownloadListener callback = new TrackInfoDownloadListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        } else {
                            // A uri matching lastBadHtml skips the request and shows the title
                            // alone.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackMetadataCallback callback = new TrackMetadataCallback(this, item);
                        try {
                            if (item.isAsset()) {
                                AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                                infoTask = assetInfoTask;
                                String filename = item.uri;
                                // Asset names are relative to the playlist folder: folder Radio
                                // and uri a.mp3 open Radio/a.mp3; a null or empty folder uses the
                                // uri unchanged.
                                if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
                                    filename = this.playlist.folder + "/" + filename;
                                }
                                assetInfoTask.execute(getAssets().openFd(filename));
                            } else {
                                UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
                                infoTask = urlInfoTask;
                                urlInfoTask.execute(item.uri);
                            }
                        } catch (IOException e) {
                            // openFd failed: clear the fetch state, then remove the progress
                            // dialog and toast from a posted Runnable, which runs after this
                            // showDialog call returns.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio114331.this, getString(R.string.error_unable_to_get_track_info), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                } else {
                    // With no item nothing can be fetched: the dialog is removed and a short error
                    // toast shown from a posted Runnable.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio114331.this, getString(R.string.error_unable_to_get_track_info), Toast.LENGTH_SHORT).show();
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the pending types. A grant sets the sound for
     * pendingPermissionTrack, a refusal does nothing, and the pending fields are cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * An expandable list also refreshes ads when the screen returns.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the trackInfo fields, flags and status text that onCreate reads back. The scroll
     * offset is read from the live dialog view only while the dialog is showing; otherwise the
     * offset key is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and the cache service, registers the three local
     * receivers, and refreshes the controls; updatePlayerUi does nothing until the audio service
     * is connected and playing this list.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        // The binding flags prevent a second bind while one is pending or already up.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, Radio114331.this, AudioService.class);
            i.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(i, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent within this process.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114331.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114331.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114331.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable list unless a save is running, cancels the sync task,
     * unbinds both services, unregisters the receivers, stops the progress ticker, stops blinking
     * and collapses the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio114331_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // progressTicker may be queued on either the time view or the seek bar, so both are
        // cleared.
        if (timeText != null) {
            timeText.removeCallbacks(progressTicker);
        }
        if (progressBar != null) {
            progressBar.removeCallbacks(progressTicker);
        }

        // onServiceConnected starts blinking again after the next onStart if still paused.
        if (blinkTimer != null && timeText != null) {
            blinkTimer.stop();
            timeText.setVisibility(View.VISIBLE);
        }

        // Dropped so later broadcasts look the views up again and updatePlayerUi rewrites the
        // title.
        titleText = null;
        progressBar = null;

        hideRefreshProgress();
    }

    /**
     * -1 means no vibrant color: the controls keep their background, but the dark color still
     * reaches applyToolbarColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int darkColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(darkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass over the playlist that reconciles each known cache record with its file on
     * disk and, when the service is known, with the player's state. It returns true when any
     * record changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsUpdate = false;
            if (playlist != null && cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, the comparison item is
                    // AudioItem.empty(); playback states below are written only when
                    // isCurrentPlaylist is true.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    String currentPath;
                    int itemCount = playlist.size();
                    // isCancelled is checked per item, so cancelling in onStop ends the walk
                    // early.
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            boolean isCurrent = false;
                            String url;
                            url = item.uri;
                            isCurrent = item.isSameAs(currentItem);
                            if (cacheService.isItemKnown(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A record flagged as cached whose file is missing is unflagged.
                                // With caching disabled or no file name, exists stays false, so
                                // every flagged record is unflagged.
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (cacheEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        currentPath = cacheService.getItemPath(cacheItem.fileName);
                                        File pathFile = new File(currentPath);
                                        if (pathFile.exists()) exists = true;
                                    }
                                    if (!exists) {
                                        cacheService.setItemFlag(url, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    currentPath = null;
                                    boolean exists = false;
                                    if (cacheEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        currentPath = cacheService.getItemPath(cacheItem.fileName);
                                        File pathFile = new File(currentPath);
                                        if (pathFile.exists()) exists = true;
                                    }
                                    if (exists) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, a QUEUED remote non-live item starts
                                // downloading.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track on this list is set to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrent) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }
                            // The current track takes STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; a stopped service leaves its state
                            // alone.
                            if (isCurrentPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    needsUpdate = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only file presence is reconciled; playback states are
                    // left as they are.
                    String currentPath;
                    int itemCount = playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.isItemKnown(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (cacheEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        currentPath = cacheService.getItemPath(cacheItem.fileName);
                                        File pathFile = new File(currentPath);
                                        if (pathFile.exists()) exists = true;
                                    }
                                    if (!exists) {
                                        cacheService.setItemFlag(url, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    currentPath = null;
                                    boolean exists = false;
                                    if (cacheEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        currentPath = cacheService.getItemPath(cacheItem.fileName);
                                        File pathFile = new File(currentPath);
                                        if (pathFile.exists()) exists = true;
                                    }
                                    if (exists) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            return needsUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object value) {
            final Boolean needsUpdate = (Boolean) value;
            // A cancelled task never redraws, and a false result means nothing changed.
            if (!isCancelled() && needsUpdate && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connect: take the service, refresh the controls, resume blinking when paused on this
     * list, then share the playlist with the service and run any pending auto play.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused && blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist sharedPlaylist = audioService.getPlaylist();
                // A service with no or an empty playlist takes this one; a service already holding
                // this same list keeps its instance, which this activity and its adapter adopt.
                if (sharedPlaylist == null || sharedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(sharedPlaylist)) {
                    playlist = sharedPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(sharedPlaylist);
                    }
                }
                // Computed after the hand-over, so a list just given to the service counts as the
                // same.
                boolean restartPlayback = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto play runs at most once: a stopped service always plays, a paused one only
                // when paused on another list. Example: paused on this list with autoPlayIndex 3
                // leaves playback alone and resets the index to -1.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !restartPlayback) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !restartPlayback) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Each time the cache service connects, it switches to one cache file and then preloads this
     * screen's file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.preloadCache("Radio114331_cache.dat");
        }

        // cacheService keeps its reference after a disconnect; only cacheBound and trackInfoLoader
        // are cleared.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

        }
    }

    /**
     * Mirrors player broadcasts into the controls, but only while the service plays this
     * activity's list; all other broadcasts are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                int serviceType = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing resets progress and time to 0:00, shows the pause button and
                    // stops blinking the time.
                    case Preparing : {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeText != null) {
                            blinkTimer.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing : {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeText != null) {
                            blinkTimer.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused : {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Stopped : {
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeText != null) {
                            blinkTimer.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        // Stopping blanks the title unless it already reads no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // The rows' cache states follow the player.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.execute();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up on the first position update. SEEK_POSITION, default
                // 0, drives both the bar and the formatted time; without a bar only the time
                // changes.
                if (progressBar == null) {
                    progressBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (progressBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped with a real title showing, the new text
                // is replaced by an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                // Service errors replace the title with their message; a missing message changes
                // nothing.
                String message = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
                /* NOOP */
            } else if ("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action)) {
                /* NOOP */
            }
        }
    }

    /**
     * Reacts to the playlist manager: LOADED and EXPANDED adopt the manager's current playlist,
     * NOT_LOADED rebuilds from resources through expandPlaylist, and an ERROR_EXPANDING status
     * hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app488490.Radio114331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service receives the new list only
                // when it had none or held the old one.
                boolean pendingAutoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode pendingRepeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode pendingShuffleMode = getPlaylistMode();
                Playlist pendingPlaylist = Radio114331_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    // A newly loaded list starts with the repeat mode chosen from the menu (OFF
                    // until one is); shuffle follows getPlaylistMode.
                    playlist.repeatMode = pendingRepeatMode;
                    playlist.shuffleMode = pendingShuffleMode;
                    // Order: sync with the service so the current track carries over, redraw the
                    // rows, save the list, then hand it to the service and refresh the controls.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    savePlaylist();
                    if (pendingAutoPlay && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused && blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.Radio114331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list: build it from resource arrays; the result returns as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app488490.Radio114331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED without the save, since expandPlaylist asks the manager to
                // save after expanding; the spinner is hidden even when no playlist came back.
                boolean pendingAutoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode pendingRepeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode pendingShuffleMode = getPlaylistMode();
                Playlist pendingPlaylist = Radio114331_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = pendingRepeatMode;
                    playlist.shuffleMode = pendingShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (pendingAutoPlay && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev516441.app488490.Radio114331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app488490.Radio114331.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the field and carries a PlaylistStatus name; only
                // ERROR_EXPANDING has an effect.
                String statusText = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING :
                            hideRefreshProgress();
                            break;

                        default :
                            break;
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        Analytics.trackEvent("Radio", "Play", "Radio114331");
    }

    /**
     * Builds the per-row menu: the row position becomes each entry's item id, and the group id
     * names the action handled in onContextItemSelected. An invalid index yields an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int clickedIndex) {
        int position = clickedIndex;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs hasTelephony(), the same check setAsSound applies.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sources in order: the stored PLAYLIST_MODE, the local playlist, the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The order chosen from the menu (setShuffleMode) comes first.
        String storedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode currentMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (currentMode == null) {
            if (playlist != null)
                currentMode = playlist.shuffleMode;
            else if (audioService != null)
                currentMode = audioService.getShuffleMode();
            else
                currentMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return currentMode;
    }

    /**
     * One shared preferences file holds PLAYLIST_MODE and REPEAT_MODE; list scroll and track state
     * use the activity's own preferences instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True only when both exist and the service's playlist is the same list as this one; most UI
     * updates and every AudioServiceReceiver action are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist runningPlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(runningPlaylist)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Scrolls to the row stored by saveListState, or row 0 when none was stored.
     */
    private void restoreListScroll() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1, meaning no row is fully visible, is stored as 0.
        if (index == -1) {
            index = 0;
        }
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putInt("listIndex", index);
                if (playlist != null) {
                    // The playlist's playback state name and current index are stored too when a
                    // playlist exists.
                    ed.putString("playerState", playlist.playbackState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * Before Android 6.0 this grant does not exist, so it counts as given.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise only PHONE_TYPE_NONE means
     * none.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item is not in the menu yet, the request is remembered in refreshInProgress;
     * once the action view expands the flag is cleared.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            refreshInProgress = true;
            return;
        }
        refreshInProgress = false;
    }

    /**
     * Always clears the remembered request, even with no menu item.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Refreshes title, time and buttons only while the service plays this list; a position of -1
     * shows 0:00 and any other is formatted by TimeFormatter.
     */
    private void updatePlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleText == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int currentPosition = audioService.getPosition();
                String currentTime;
                if (currentPosition != -1) {
                    currentTime = TimeFormatter.format(currentPosition);
                } else {
                    currentTime = "0:00";
                }
                setTimeText(currentTime);
                // Removing before posting keeps a single ticker chain when this runs repeatedly.
                if (audioService.isPlaying() && timeText != null) {
                    timeText.removeCallbacks(progressTicker);
                    timeText.postDelayed(progressTicker, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when show is true and the service plays
     * this list.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean showPause = show && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the bar and time once, then re-posts itself one second later while the service is
     * playing. It posts on the seek bar when that is set, else on the time view, and ends when
     * playback stops or onStop removes it.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        progressBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Seeds the manager's current playlist with the builder's path, source, modes and owner, then
     * sends EXPAND with the four resource array ids and the JSON file name, asking for a save
     * afterwards. The spinner stays until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev516441.app488490.Radio114331.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Radio114331_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio114331/radio_playlist_13";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        // Repeat starts OFF here; the receiver later applies the stored REPEAT_MODE to the
        // expanded list.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio114331_PlaylistManager.setCurrentPlaylist(builder.build());
        loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114331_track_files);
        loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114331_track_titles);
        loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114331_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114331_track_types);
        loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114331_playlist.json");
        loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call with this activity in all three listener roles and
     * later only swaps its playlist; then restores scroll and, when both playlist and service
     * exist, runs pending auto play once.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114331));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            boolean restartPlayback = false;
            if (autoPlayIndex >= 0) {
                restartPlayback = playlist.isSamePlaylist(audioService.getPlaylist());
                // Read as isStopped() || (isPaused() && !restartPlayback): plays when the service
                // is stopped, or paused on a different playlist. The flags are cleared even when no
                // track starts.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !restartPlayback) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Same rule with track 0 for a plain fresh launch.
                restartPlayback = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !restartPlayback) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Publishes this playlist as the manager's current one and starts a SAVE to the same JSON file
     * the LOAD and EXPAND requests name.
     */
    private void savePlaylist() {
        Intent playlistSaveIntent = new Intent("com.mivorio.dev516441.app488490.Radio114331.PlaylistManager.action.SAVE", null,
                Radio114331.this,
                Radio114331_PlaylistManager.class);
        playlistSaveIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114331_playlist.json");
        Radio114331_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistSaveIntent);
    }

    /**
     * Stream info callback for one live item: success shows the info through showTrackInfo.
     */
    static final class TrackInfoDownloadListener implements StreamInfoTask.Callback {
        final Radio114331 radio;
        final AudioItem item;

        TrackInfoDownloadListener(Radio114331 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onStreamInfo(StreamInfo info) {
            radio.showTrackInfo(item, info);
        }

        @Override
        public final void onError(String html, int errorCode) {
            // Error codes -3 and -1 record the returned text as lastBadHtml; other codes leave it
            // unchanged.
            if (errorCode == -3 || errorCode == -1) {
                radio.lastBadHtml = html;
            }
        }
    }

    /**
     * Fallback display after an asset error: removes the progress dialog, clears the fetch state
     * and opens dialog 2 with only the item's title and description.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        private final Radio114331 radio;
        private final AudioItem item;

        TrackInfoErrorRunnable(Radio114331 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            radio.infoTask = null;
            radio.pendingItem = null;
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
     * Metadata callback for non-live items: the title comes from the item and artist, album and
     * year from the metadata, blanked when metadata is null, before dialog 2 opens.
     */
    static final class TrackMetadataCallback implements MetadataCallback {
        final Radio114331 radio;
        final AudioItem item;

        TrackMetadataCallback(Radio114331 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onMetadata(MediaMetadata metadata) {
            radio.removeDialog(3);
            radio.infoTask = null;
            radio.trackInfoTitle = item.title;
            if (metadata != null) {
                radio.trackInfoArtist = metadata.artist;
                radio.trackInfoAlbum = metadata.album;
                radio.trackInfoYear = metadata.year;
            }
            else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            // All fields must be set before the dialog is shown.
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.pendingItem = null;
            radio.showDialog(2);
            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Removes the progress dialog and shows a long toast saying the track info could not be read.
     */
    static final class UnableToGetTrackInfoRunnable implements Runnable {

        private final Radio114331 radio;

        UnableToGetTrackInfoRunnable(Radio114331 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
