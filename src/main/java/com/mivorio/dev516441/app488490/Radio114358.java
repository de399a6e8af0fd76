/*
 * Runs a radio playlist screen: the list is shown in a RecyclerView, playback is driven through a
 * bound AudioService, and list rows are kept in step with a bound AudioCacheService. The playlist
 * is built directly from resource arrays, or loaded and expanded by Radio114358_PlaylistManager,
 * which answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist
 * reference handed on to the service. onStart binds both services and registers three receivers,
 * and onStop undoes each of these. Button, menu and context-menu actions go to the service as
 * intents; its state broadcasts come back to update the buttons, title, time text, blinking and
 * cache states. Track info is fetched in the background behind a progress dialog and then shown in
 * a second dialog whose contents survive recreation through the saved instance state.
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
 * Besides the control-button clicks, this class receives the row click and context-menu callbacks
 * of PlaylistAdapter; refreshList passes this activity to the adapter as all three listeners.
 */
public class Radio114358 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * serviceStarting is set before each bindService call, so onStart and playTrack do not issue a
     * second bind while one is still pending. Both flags are cleared together in onStop once the
     * connection is up.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    // Context menu options.
    private boolean ringtoneAllowed = false;
    /**
     * These flags gate the entries that onCreateItemContextMenu adds, and onContextItemSelected
     * checks them again before acting, so each action needs its flag both when the menu is built
     * and when the item is chosen.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Records a refresh spinner request made while refreshItem did not exist yet;
     * onCreateOptionsMenu replays it, and it is saved in the instance state so a recreated screen
     * replays it as well.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be expanded; onCreateOptionsMenu keeps the refresh action only
     * while this is set.
     */
    private boolean needRefresh;

    /**
     * These fields hold the content of track-info dialog 2. showTrackInfo and onCreate fill them,
     * onPrepareDialog reads them, and onSaveInstanceState stores them so the dialog can be rebuilt
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * The running metadata fetch; cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose info is being fetched. It is set before showDialog(3) and read in
     * onPrepareDialog, and it is saved under "GettingTrackInfo", so a non-null value at onCreate
     * means a fetch was in flight.
     */
    AudioItem pendingItem;

    // Used to display track info dialog.
    private View trackInfoView;
    /**
     * True while dialog 2 is meant to be up; OK or cancel clears it, and onPrepareDialog fills the
     * views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * isNewTrackInfo compares an item's uri against this value, and a match makes a live stream
     * skip its fetch. Declared volatile, so a write made on another thread is visible here.
     */
    volatile String lastBadHtml;

    /**
     * The list shown on screen. Load and expand broadcasts replace it, and onServiceConnected
     * replaces it with the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and nulled in onDestroy; nearly every use is null-checked because
     * the binding completes asynchronously.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Holds the return value of bindService, so onStop only unbinds a connection that was actually
     * requested.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TrackInfoLoader cacheListener;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only the latest sync task is kept, which is the one onStop cancels.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Looked up lazily when first needed and nulled in onStop, so a stale view is never reused
     * after the screen stops.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle, kept even when no view exists; it is saved in the
     * instance state and restored in onCreate.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    private int toolbarSwatch;
    /**
     * applyThemeColor overwrites this before it tints the controls.
     */
    private int themeTextColor = -536870913;
    private int themeAccentColor = -536870913;

    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, which is on the main thread, so the runnables
     * posted from showTrackInfo and onPrepareDialog run there.
     */
    private final Handler handler = new Handler();

    /**
     * The pending pair carries a ringtone choice across the permission dialog and the settings
     * screen round trip; -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the selector for the
     * ringtone type in setRingtoneWithPermission.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    /**
     * Used only as the activity request code for the system write-settings screen, and handled in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate resolves it through AppUtils; it is used for the app-name fallback in
     * shared text.
     */
    int appNameResId = -1;
    /**
     * Armed in onCreate for a fresh start that did not come from a notification. It is cleared by
     * whichever of refreshList or onServiceConnected completes the autoplay first.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * A track index from the AutoPlayTrack extra; it wins over the plain autoplay of track 0 and
     * is reset to -1 once consumed.
     */
    private int autoPlayIndex = -1;
    /**
     * Set in onCreate from Playlist.isExpandable and saved in the instance state. It decides
     * whether onStop saves the playlist and whether onRestart refreshes ads.
     */
    private boolean playlistExpandable;

    private int displayRotation = -1;

    /**
     * The refresh action, or null before the menu exists or when the action was removed;
     * showRefreshProgress and hideRefreshProgress expand and collapse it.
     */
    private MenuItem refreshItem;

    /**
     * Builds the text used for sharing a playlist item. The title is followed by a parenthesised
     * list of whichever of artist, album and year are non-empty; remote items add their uri, and
     * an item without a title falls back to its uri alone. For example, title "Song", artist "A",
     * year "2000" and no album give "Song (A, 2000)".
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one of the three details is present; a
                // title alone is used as it is.
                if (haveArtist || haveAlbum || haveYear) {
                    description = title + " (";

                    if (haveArtist) {
                        description += artist;

                        if (haveAlbum) {
                            description += ", " + album;
                        }

                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveAlbum) {
                        description += album;

                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveYear) {
                        description += year;
                    }

                    description += ")";
                } else {
                    description = title;
                }

                // Remote items add their uri after a space, so the shared text points at the
                // stream; the space is left out when there is no text before it.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }

        // Even an empty description is wrapped in the listening_to format resource.
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. When it is missing, either a
     * rationale dialog or the system prompt is shown, and the answer arrives in
     * onRequestPermissionsResult under this requestCode. When it is already granted, the ringtone
     * type matching the code is applied at once and the pending pair is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The positive button asks the system for the permission using pendingRequestCode,
                // which equals requestCode here; the negative button or any other choice drops the
                // pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio114358.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Backing out of the dialog also clears the pending pair, so a
                                // later result cannot act on a stale track index.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale to show, the system prompt is shown directly; the pending
                // pair stays set until onRequestPermissionsResult clears it.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // A code outside 1 to 3 sets nothing, but the pending pair is still cleared below.
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_NOTIFICATION:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_ALARM:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a dialog to display information about the specified audio item.
     *
     * @param item AudioItem to display information about.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The fetch that led here is finished, so its task and item are dropped; after this,
        // onSaveInstanceState stores no pending item.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing managed dialog 3, rather than dismissing it, makes onCreateDialog
                    // build a fresh progress dialog the next time it is shown.
                    removeDialog(3);

                    String online = "";

                    // The check is by reference, so only the object returned by StreamInfo.empty()
                    // counts as no info; any other object is treated as real stream data.
                    if (info != null && info != StreamInfo.empty()) {
                        String ls = System.getProperty("line.separator");
                        trackInfoTitle = item.title;

                        // A song title is appended after a blank line; for example, item title
                        // "Radio" with song "Tune" becomes "Radio", two separators, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += ls + ls + info.getSongTitle();
                        }

                        // The online or offline line comes from whether status is non-zero,
                        // followed by one line each for current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        online = new StringBuilder()
                                .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(ls)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(ls)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(ls)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(ls)
                                .append(getString(R.string.metadata_bitrate, info.bitrate))
                                .toString();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = online;
                    // Artist, album and year are blanked so that onPrepareDialog hides those rows;
                    // only the title, the stream statistics and the description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top; only a recreated dialog restores
                    // a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds dialog 2 once through onCreateDialog and then fills it in
                    // onPrepareDialog every time it is shown.
                    showDialog(2);
                    // The event label depends on whether the item's uri differs from lastBadHtml.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Writes the shuffle mode into both the screen's playlist and the service's playlist, which
     * may be the same object, and saves its name under PLAYLIST_MODE. getPlaylistMode reads that
     * saved name first, so later loads and toggles follow it. Menu callers pass a null message, so
     * no toast is shown for them.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }

        // Save preference.
        SharedPreferences prefs = getSettingsPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the repeat mode through the service's setter and directly on the screen's playlist,
     * and saves it under REPEAT_MODE. That saved value drives the repeat indicator cycle in
     * onClick and is forced onto every loaded or expanded playlist.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save preference.
        SharedPreferences prefs = getSettingsPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The same click listener serves both buttons, so callers switch on the button constant they
     * receive.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play only when force is true and the service is playing this screen's
     * playlist; otherwise play is shown. For example, force true while the service plays another
     * list still shows the play button.
     */
    private void updatePlayPauseButtons(boolean force) {
        boolean isPlaying = force && isPlayingThisPlaylist();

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

    /**
     * Null never counts as new; any other string is new unless it equals lastBadHtml. Callers pass
     * an item's uri.
     */
    private boolean isNewTrackInfo(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the pending pair, then offers to open the system write-settings screen for this
     * package. Its result comes back as REQUEST_CODE_WRITE_SETTINGS in onActivityResult, which
     * runs setRingtoneWithPermission with the stored pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast gets the new text and is
     * shown again.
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
     * An argument of -1 means the text colour is taken from the toolbar theme attribute; if the
     * attribute does not resolve, themeTextColor keeps its previous value. Any other value is used
     * as it is. The result tints the play, pause and stop buttons and colours the title and time
     * texts.
     */
    private void applyThemeColor(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                themeTextColor = swatchColor;
            }
        } else {
            themeTextColor = swatchColor;
        }

        themeAccentColor = themeTextColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeTextColor);
        }

        ImageView buttonView = (ImageView) findViewById(R.id.play);

        if (buttonView != null) {
            buttonView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.pause);

        if (buttonView != null) {
            buttonView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(themeTextColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(themeTextColor);
        }

        buttonView = (ImageView) findViewById(R.id.stop);

        if (buttonView != null) {
            buttonView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs its checks in order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and a phone present when the type is TYPE_RINGTONE. Each failure shows a long
     * toast and returns. For example, a device without telephony can still set a notification
     * sound, but not a ringtone. The work itself goes to SetRingtoneService.
     */
    private void setRingtoneFromItem(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist != null) {
            // An invalid index leaves item null, which leads to the could-not-get-selected-item
            // toast.
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // The item, the playlist folder and the type travel as extras; the service reports
                // back through the RINGTONE_SET and ERROR actions registered in onStart.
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
    }

    /**
     * The view is looked up on first use; if the layout has no such view, the text is dropped.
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
     * Moves the playlist to the track, takes the item from the adapter, hands the playlist to the
     * service with player type 3 and autoplay off, and sends the play action carrying the index.
     * startService keeps the service running beyond the binding. If the service is not bound yet,
     * binding is started and onServiceConnected updates the screen; otherwise the screen updates
     * now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        // recyclerView is set in onCreate before any caller can get here; the item comes from the
        // adapter rather than from the playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached view makes updateNowPlayingUi set the title again, because it
            // only calls setTrackTitle while this field is null.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when no view exists, so onSaveInstanceState can still keep it.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types are named; any other value throws
     * IllegalArgumentException, so callers must stick to those three.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    private static String getAnalyticsEvent() {
        // Lowercasing the literal gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with an empty playlist carrying the path, the modes and this class's name,
     * then asks it to expand using the four resource arrays and to save the result to the playlist
     * file. The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh spinner
     * runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114358.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio114358_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio114358/radio_playlist_23";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Repeat is OFF in the seed; the expanded handler replaces it with the saved repeat mode.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The seed playlist goes through the manager's static setter rather than as an extra, and
        // it is set before the service is started.
        Radio114358_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114358_track_files);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114358_track_titles);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114358_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114358_track_types);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114358_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist, and
     * restores the saved scroll row. It then finishes autoplay if the service is already bound.
     * Playback starts only when the service is stopped, or paused on a different playlist. For
     * example, on a fresh launch with a stopped service and no AutoPlayTrack extra, track 0
     * starts. Without a service, onServiceConnected completes the autoplay later.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter;

        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114358);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = ((PlaylistAdapter) recyclerView.getAdapter());

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean sameList;

            // A requested index is consumed whether or not it started playback, so it fires at
            // most once.
            if (autoPlayIndex >= 0) {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
            } else {
                if (autoPlayPending) {
                    sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                } else {
                    // With nothing to autoplay, the method returns without touching the pending
                    // flag.
                    return;
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Mode settings live in a private preferences file with a fixed name, separate from the
     * per-activity file that getPreferences uses for the list position.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved PLAYLIST_MODE wins. Without one, the mode comes from the screen's playlist, then
     * from the service, then defaults to SEQUENTIAL. An unknown saved name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode;
        // The order chosen from the menu (setPlaylistMode) comes first.
        String storedMode = getSettingsPrefs().getString("PLAYLIST_MODE", null);
        mode = (storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null);

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                mode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Reads the row saved by saveListPosition from the per-activity preferences, defaulting to row
     * 0, and scrolls so that row is visible.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);

        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);

            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();

                if (spe != null) {
                    spe.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        spe.putString("playerState", playlist.playbackState.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    spe.commit();
                }
            }
        }
    }

    /**
     * True only when both objects exist and the service's playlist is the same playlist. It
     * decides whether the receivers react at all and whether previous and next go to the service.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the check passes there.
     */
    private boolean canWriteSettings() {
        final boolean hasPermission;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            hasPermission = true;
        }

        return hasPermission;
    }

    /**
     * A missing TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE reports no
     * phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED passes; a read-only mount is a different state and fails.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the menu item present, its action view is expanded now; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any remembered request, so a recreated menu does not start the spinner again.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is fetched only when no
     * title view is cached. A position of -1 shows "0:00". While playing, the progress updater is
     * rescheduled on the time view one second later; removing it first keeps only one copy
     * pending.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int time = audioService.getPosition();
                String timeString = time != -1? TimeFormatter.format(time) : "0:00";
                setTimeText(timeString);

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Passes the playlist through the manager's static setter and asks it to save to the playlist
     * file; the PLAYLIST_SAVED broadcast that follows needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114358.PlaylistManager.action.SAVE", null,
                this, Radio114358_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114358_playlist.json");
        Radio114358_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Called when a track in the playlist is selected.
     *
     * @param trackIndex Index of track selected in playlist.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index is ignored; any other index starts playback of that track.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio114358");
    }

    /**
     * Called before a context menu is displayed and lets the
     * implementing class fill in the specified ContextMenu, passing
     * the itemIndex of the item on which the context menu is requested.
     *
     * @param menu ContextMenu to fill in.
     * @param trackIndex  Index of selected item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Only a valid index gets entries. The item id of each entry carries the track index back
        // to onContextItemSelected, and the group id picks the action: 6 for track info, 1 to 3
        // for the ringtone types, 4 for share.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a phone, matching the check in
                // setRingtoneFromItem.
                if (ringtoneAllowed && isPhoneAvailable()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114358_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings result is handled here. When the grant is now present and a request
     * is pending, it runs again through setRingtoneWithPermission, which still checks storage
     * access. Without the grant, the request is dropped. Every result is also passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the view id. Play sends the play action with the current index, or 0 without a
     * playlist. Pause and stop send their actions. Previous and next go to the service only while
     * it plays this playlist; otherwise they just move the local playlist's position and redraw
     * the rows. The shuffle and repeat indicators toggle and cycle the saved modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The playlist's current index is sent so the service starts at the row the
                    // list marks as current.
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio114358");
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
                // getPlaylistMode reads the saved value first, so the toggle flips whatever mode
                // was last saved.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The saved REPEAT_MODE, defaulting to OFF, drives the cycle OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF; for example, a saved ONE_TRACK becomes ALL_TRACKS
                // with the repeating_all_songs toast.
                switch (Playlist.RepeatMode.valueOf(getSettingsPrefs().getString("REPEAT_MODE", "OFF"))) {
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
        }
    }

    /**
     * Called when a menu item contained in the ContextMenu is selected.
     *
     * @param item MenuItem instance representing the selected item
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id is the action. Group 6 shows track info;
        // 1 to 3 set ringtone types; 4 shares; 11 downloads then plays; 12 caches; 13 cancels a
        // download; 14 and 15 play; 16 and 17 pause or stop the current track; 18 resets progress;
        // 19 deletes the cached file. An id of -1 or an unknown group goes to super; every handled
        // group returns true, even when it did nothing.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6: {
                // Track info.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        // onPrepareDialog for dialog 3 reads pendingItem to choose and start the
                        // fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 1:
                if (ringtoneAllowed) {
                    // The write-settings grant is checked first, and storage access next inside
                    // setRingtoneWithPermission; for example, on Android M or later without the
                    // grant, the settings screen opens and onActivityResult resumes the request.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, index);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, index);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM, index);
                    }
                }
                break;

            case 4: {
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String strToSend = describeTrack(audioItem);

                            // An empty description falls back to the listening_to text with the
                            // app name.
                            if (strToSend.length() == 0) {
                                strToSend = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, strToSend);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            case 11: {
                // Download through the cache and play when ready.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, because the system would
                        // otherwise match and reuse a PendingIntent whose intent and code are
                        // equal, merging separate downloads.
                        int requestCode = RequestCodes.next();
                        Playlist thisPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries everything the service needs to rebuild the
                        // playlist later: index, player type, playlist id, manager prefix,
                        // optional title, and a PendingIntent that loads the playlist file.
                        Intent playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);

                        if (thisPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", thisPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114358_PlaylistManager.getPackagePrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio114358_PlaylistManager.createLoadIntent(this,
                                "Radio114358_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY set hands over the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio114358");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                // Add to cache.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    // Only downloadable items that are not live streams are cached; the request
                    // goes to the bound service, or is sent as a DOWNLOAD intent with AUTOPLAY
                    // false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancel download.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio114358");
                break;

            case 16:
                // Pause applies only when this row is the service's current track of this same
                // playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // Stop follows the same rule as pause: only the service's current track of this
                // playlist is affected.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18: {
                // Reset playback progress.
                boolean preferencesChanged = false;

                // For the current track of this playlist, playback stops and the saved progress is
                // reset to 0; for any other row, only the progress is reset, and only with a bound
                // cache service. The rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }

                        preferencesChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        preferencesChanged = true;
                    }

                    if (preferencesChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                // Delete cached file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent with
                        // the item's uri is sent.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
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

    @Override
    public void onCreate(Bundle instance) {
        // Runs in order: toolbar title, control bar inflation, button wiring, list setup,
        // restoring saved fields, autoplay extras, then loading or building the playlist, ads,
        // display rotation and theme colours. The order matters, because refreshList may run
        // during the playlist step and needs recyclerView already set.
        super.onCreate(instance);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio114358_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        // The layout manager is kept in a field so the scroll position can be restored and saved.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean gettingTrackInfo;
        // Restores what onSaveInstanceState stored; a saved pending item marks a fetch that was in
        // flight when the screen went away.
        if (instance != null) {
            showingTrackInfo = instance.getBoolean("ShowingTrackInfo");
            lastBadHtml = instance.getString("LastBad7Html");
            pendingItem = (AudioItem) instance.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);
            trackInfoTitle = instance.getString("TrackInfoTitle");
            trackInfoAlbum = instance.getString("TrackInfoAlbum");
            trackInfoArtist = instance.getString("TrackInfoArtist");
            trackInfoYear = instance.getString("TrackInfoYear");
            trackInfoShoutcast = instance.getString("TrackInfoShoutcast");
            trackInfoDescription = instance.getString("TrackInfoDescription");
            trackInfoScrollY = instance.getInt("TrackInfoScrollY", 0);
            startProgressWhenReady = instance.getBoolean("StartProgressWhenActionReady");
            needRefresh = instance.getBoolean("NeedRefreshAction");
            playlistExpandable = instance.getBoolean("PlaylistIsExpandable");
            statusText = instance.getString("StatusText");

            // A restored title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        } else {
            gettingTrackInfo = false;
        }

        // Autoplay when there is no saved state and the activity
        // was not opened from a notification.
        boolean fromNotification = false;
        Intent intent = getIntent();

        // The extras are read only on a fresh start, so a recreated screen never repeats an
        // autoplay.
        if (intent != null && instance == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending is armed only for a fresh start that did not come from a notification.
        // An AutoPlayTrack extra in the intent is read on a fresh start only.
        autoPlayPending = instance == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded through it and arrives by
        // broadcast; otherwise the playlist is built here from the resource arrays and shown at
        // once. When the manager is busy, no second request is made and only the flags and spinner
        // are restored.
        if (!Radio114358_PlaylistManager.isLoadingOrExpanding(this)) {
            // Load or build the playlist here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio114358_track_types,
                    R.array.Radio114358_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = 0;

                // A track-info dialog that is showing or loading makes the load ask with a maximum
                // age of 0; otherwise the age is 86,400,000 ms, which is 24 hours.
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAge = 86400000L;
                }

                intent = new Intent("com.mivorio.dev516441.app488490.Radio114358.PlaylistManager.action.LOAD", null, this, Radio114358_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114358_playlist.json");
                intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio114358/radio_playlist_23";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio114358_track_files,
                        R.array.Radio114358_track_titles,
                        R.array.Radio114358_track_descriptions,
                        R.array.Radio114358_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (instance == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio114358_track_types,
                        R.array.Radio114358_track_files);
                // After recreation these flags come from the saved state, so they are recomputed
                // only on a fresh start.
                needRefresh = playlistExpandable;
            }

            if (Radio114358_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the text colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Track info.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                // Getting track info.
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The fetch is torn down only when a task exists; removing the dialog
                        // makes the next showing build a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareActionItem = menu.findItem(R.id.share);

            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            // Keeping this reference lets the spinner be started and stopped after the menu is
            // built.
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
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
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before expanding, so the list returns to it when
                // refreshList restores it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio114358");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                AudioItem currentItem = null;
                String strToSend = "";
                String currentTitle;

                // With a current track in the service, the text is its now-playing line plus the
                // uri for remote items; otherwise the screen's current playlist item is described;
                // if that is empty too, the app name is used.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    currentTitle = audioService.getNowPlayingText();

                    // The no_track placeholder is not worth sharing, so it leaves the text empty.
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        strToSend = getString(R.string.listening_to, currentTitle);
                    }

                    currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (strToSend.length() > 0) {
                            strToSend += " ";
                        }

                        strToSend += currentItem.uri;
                    }
                } else if (playlist != null) {
                    // An index of -1 means the playlist has no current item, so nothing is
                    // described.
                    if (playlist.getCurrentIndex() != -1) {
                        currentItem = playlist.getCurrentItem();
                        strToSend = describeTrack(currentItem);
                    }
                }

                if (strToSend.length() == 0) {
                    strToSend = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, strToSend);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The scroll row and playback state are saved each time the screen is paused.
        super.onPause();

        // Save current list position and playback state.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Called when a dialog is about to be displayed.
     *
     * @param id     Id of dialog about to be displayed.
     * @param dialog Instance of dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, the title is shown or replaced by track_has_no_title, and each of artist,
        // album, year, stream statistics and description shows its heading, divider and text only
        // when non-empty. For dialog 3, the fetch suited to pendingItem is started: a posted error
        // for no item, a stream query for live streams, an asset read, or a url read.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView name = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (name != null) {
                        String value = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        name.setText(value);
                    }

                    View headerView = null;
                    View rowView = null;
                    name = null;

                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    rowView = trackInfoView.findViewById(R.id.artist_line);
                    name = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }

                        if (name != null) {
                            name.setText(trackInfoArtist);
                            name.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }

                        if (name != null) {
                            name.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    rowView = trackInfoView.findViewById(R.id.album_line);
                    name = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }

                        if (name != null) {
                            name.setText(trackInfoAlbum);
                            name.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }

                        if (name != null) {
                            name.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    rowView = trackInfoView.findViewById(R.id.year_line);
                    name = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }

                        if (name != null) {
                            name.setText(trackInfoYear);
                            name.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }

                        if (name != null) {
                            name.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    rowView = trackInfoView.findViewById(R.id.shoutcast_line);
                    name = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }

                        if (name != null) {
                            name.setText(trackInfoShoutcast);
                            name.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }

                        if (name != null) {
                            name.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    rowView = trackInfoView.findViewById(R.id.description_line);
                    name = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }

                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }

                        if (name != null) {
                            name.setText(trackInfoDescription);
                            name.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout; before that, the
                                // scroll view has no content height to scroll within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }

                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }

                        if (name != null) {
                            name.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                AudioItem audioItem = pendingItem;

                if (audioItem == null) {
                    if (handler != null) {
                        // A missing item posts the unable-to-get-info runnable instead of starting
                        // a fetch.
                        handler.post(new Radio114358_UnableToGetTrackInfoRunnable(this));
                    }

                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                } else if (audioItem.type.isLiveStream()) {
                    // Streaming audio.
                    if (!isNewTrackInfo(audioItem.uri)) {
                        // A uri equal to lastBadHtml skips the network and shows the dialog at
                        // once without stream statistics.
                        showTrackInfo(audioItem, StreamInfo.empty());
                    } else {
                        pendingItem = audioItem;
                        // Results come back through the listener built here with this activity and
                        // the item; infoTask holds the task so it can be cancelled.
                        StreamInfoTask task = new StreamInfoTask(new Radio114358_TrackInfoLoadListener(this, audioItem));
                        infoTask = task;
                        task.execute(new String[] {audioItem.uri});
                    }
                } else {
                    pendingItem = audioItem;
                    // Assets and remote files share this callback object; only the task that fills
                    // it differs.
                    MetadataCallback infoLoader = new Radio114358_MediaMetadataCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoLoader);
                        infoTask = task;

                        try {
                            String path = audioItem.uri;
                            // Assets under a non-empty audio folder are opened as folder/path,
                            // e.g. folder "audio" and path "a.mp3" give "audio/a.mp3". A playlist
                            // that is not loaded yet counts as no folder.
                            String dir = playlist != null ? playlist.folder : null;

                            // Assets under a non-empty playlist folder are opened as folder/path;
                            // for example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (dir != null && !"".equals(dir)) {
                                path = dir + "/" + path;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] {fd});
                        } catch (IOException ex) {
                            // An asset that cannot be opened ends the fetch: the state is cleared
                            // and the progress dialog replaced on a later message by the item's own
                            // info.
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Radio114358_TrackInfoErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Other items are read from their uri in the background, reporting through
                        // the same callback.
                        UrlInfoTask task = new UrlInfoTask(infoLoader);
                        infoTask = task;
                        task.execute(new String[] {audioItem.uri});
                    }
                }
                break;
        }
    }

    /**
     * Called prior to a standard options menu being displayed.
     *
     * @param menu Menu being prepared.
     * @return True if we want to show the menu; otherwise, false.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                // If the request is cancelled by the user, the result array is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission was granted. Set ringtone now.
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_NOTIFICATION:
                // If the request is cancelled by the user, the result array is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission was granted. Set ringtone now.
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_ALARM:
                // If the request is cancelled by the user, the result array is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission was granted. Set ringtone now.
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Ads are refreshed on restart only for an expandable playlist.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instance) {
        super.onRestoreInstanceState(instance);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle instance) {
        super.onSaveInstanceState(instance);

        if (pendingItem != null) {
            instance.putParcelable("GettingTrackInfo", pendingItem);
        }

        instance.putString("LastBad7Html", lastBadHtml);
        instance.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);

            if (sv != null) {
                trackInfoScrollY = (sv).getScrollY();
                instance.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        instance.putString("TrackInfoTitle", trackInfoTitle);
        instance.putString("TrackInfoAlbum", trackInfoAlbum);
        instance.putString("TrackInfoArtist", trackInfoArtist);
        instance.putString("TrackInfoYear", trackInfoYear);
        instance.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instance.putString("TrackInfoDescription", trackInfoDescription);
        instance.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        instance.putBoolean("NeedRefreshAction", needRefresh);
        instance.putBoolean("PlaylistIsExpandable", playlistExpandable);
        instance.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action with player type 3 is the intent used to bind; serviceStarting blocks a
        // second bind while this one is pending.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, which leaves cacheBound
            // false so onStop does not unbind.
            cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114358.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114358.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app488490.Radio114358.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio114358_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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

        if (timeCurrentView != null) {
            // The updater may be queued on either view, so it is removed from both.
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // onServiceConnected starts blinking again after the next onStart if still paused.
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Dropped views are looked up again on next use, which keeps views from the stopped screen
        // from being reused.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 leaves the control bar's background as it is; textColor is passed on,
        // where -1 again means the theme colour.
        if (swatch != -1) {
            this.toolbarSwatch = swatch;
            LinearLayout cl = (LinearLayout) findViewById(R.id.music_controls);

            if (cl != null) {
                cl.setBackgroundColor(toolbarSwatch);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do for errors either.
                "com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handle load, expand and error broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist;

            if ("com.mivorio.dev516441.app488490.Radio114358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is computed before the playlist is replaced, so it compares the
                // service's list with the one shown until now; a service with no playlist also
                // counts as the same.
                samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Every load takes the repeat mode chosen from the menu (OFF until one is) and
                // shuffle from getPlaylistMode, whatever the stored playlist held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSettingsPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist thisPlaylist = Radio114358_PlaylistManager.getLoadedPlaylist();

                if (thisPlaylist != null) {
                    // Every load takes the saved repeat mode, OFF until one is chosen, and the
                    // shuffle mode from getPlaylistMode, whatever the stored playlist held.
                    playlist = thisPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist();
                    refreshList();
                    savePlaylist();

                    if (samePlaylist) {
                        // samePlaylist can only be true with a non-null audioService, because the
                        // expression above requires it.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // A paused service on this list restarts the blink, since nothing else would
                    // start it after a reload.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app488490.Radio114358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app488490.Radio114358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSettingsPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist thisPlaylist = Radio114358_PlaylistManager.getLoadedPlaylist();

                if (thisPlaylist != null) {
                    playlist = thisPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist();
                    refreshList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev516441.app488490.Radio114358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev516441.app488490.Radio114358.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException on a status name that PlaylistStatus
                    // does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }

        private void applyLoadedPlaylist() {
            // When the service holds a different playlist, it keeps its own and nothing changes.
            // When it holds the same playlist but not an exact match, the new list's current index
            // is aligned with the service's playing item. The playback state is copied, and the
            // new list is then handed to the service.
            Playlist playlist = Radio114358.this.playlist;

            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null) {
                    Playlist.ensureLoaded();

                    if (!servicePlaylist.matches(Radio114358.this.playlist)) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            return;
                        }

                        // Make sure that Playlist starts at the same
                        // position as AudioService's Playlist.
                        int position = servicePlaylist.getCurrentIndex();

                        // The service's own index is kept when that slot holds the item it is
                        // playing; otherwise the new list is searched by item, then by uri. For
                        // example, a service index of -1 with a current item found at index 3 of
                        // the new list gives 3.
                        if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                            AudioItem serviceItem = audioService.getCurrentItem();

                            if (serviceItem != null) {
                                position = playlist.indexOf(serviceItem);

                                if (position == -1) {
                                    position = playlist.indexOfUri(serviceItem.uri);
                                }
                            } else {
                                position = -1;
                            }
                        }

                        // An index that is not found, -1, leaves the new list's current index
                        // unchanged.
                        if (playlist.isValidIndex(position)) {
                            playlist.setCurrentIndex(position);
                        }
                    }

                    playlist.playbackState = audioService.getPlaybackState();
                }

                // Set AudioService's playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver that handles service updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Passing true shows pause while preparing, since the only other condition
                        // is that this playlist is playing.
                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // A pause shows the play button and starts blinking the time text;
                        // Preparing, Playing and Stopped stop the blink with the text left
                        // visible.
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // A stopped player clears the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // The rows' cache states follow the player.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Radio114358.this;
                cacheSyncTask.execute();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is nulled in onStop and looked up again here.
                if (seekBar == null) {
                    // seekBar is nulled in onStop and looked up again here; without it, only the
                    // time text moves.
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
                String status = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. A non-empty text while stopped is blanked when
                // the title shows something other than no_track; for example, a title showing
                // "Song X" turns empty.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                }

                setTrackTitle(status);
            } else if (!"com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                // Show error.
                String errorMsg = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");

                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Each tick flips the time text between visible and invisible; blinkVisible holds the state
     * for the next tick. It runs only while playback is paused.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until the time view has been looked up; blinkVisible flips only when
            // it has.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Connecting marks the service bound, refreshes the screen, restarts the blink for a paused
     * service on this list, and reconciles playlists: an empty service gets this playlist, while
     * the same playlist makes this screen and its adapter adopt the service's instance.
     * Disconnecting only clears the bound flag, and audioService keeps its last reference.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, is handed this screen's playlist
                // with autoplay off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's playlist instance.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Autoplay is also finished here because the playlist or the service may become
                // ready first. As in refreshList, it starts only when the service is stopped, or
                // paused on a different playlist. An AutoPlayTrack index wins over playing the
                // first track, and both flags are cleared so it happens once.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay is also completed here, because the playlist or the service may become
                // ready first. As in refreshList, it starts only when the service is stopped, or
                // paused on a different playlist; an AutoPlayTrack index wins over track 0, and
                // both flags are cleared so it happens once.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            String currentFilePath = "audio_cache.dat";
            cacheService.switchCurrentFile(currentFilePath);
            String cachePath = "Radio114358_cache.dat";
            cacheService.preloadCache(cachePath);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    private Runnable progressUpdater = new Runnable() {
        // Shows the service's position on the seek bar and time text, with -1 shown as "0:00", and
        // requeues itself every 1000 ms only while playing; it uses the seek bar when one is known
        // and the time view otherwise.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int progress = audioService.getPosition();

                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reconciles cache records with the files on disk for every playlist item, off the main
     * thread. The activity field must be set before execute. The task returns whether anything
     * changed, and onPostExecute redraws the rows only for an uncancelled task with changes.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio114358 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // The loops check isCancelled on each item, so onStop's cancel ends a long scan early.
            boolean hasChanges = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is used as the current
                    // one, and the current-track updates below are also gated on isPlaylist.
                    AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int trackIndex = 0; (trackIndex < size) && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);

                        if (item != null) {
                            String path = item.uri;
                            boolean current = item.isSameAs(currentItem);

                            if (activity.cacheService.isItemKnown(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);

                                // Check item status.
                                if (cacheItem.cached) {
                                    // Clear pinned items whose file is gone.
                                    boolean cachedFileExists = keepCached && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();

                                    if (!cachedFileExists) {
                                        activity.cacheService.setItemFlag(path, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = keepCached && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();

                                    // Only save the file if it already existed.
                                    // Otherwise, clear status.
                                    if (cachedFileExists) {
                                        activity.cacheService.setItemFlag(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    hasChanges = true;
                                }

                                CacheItem.CacheState itemStatus = cacheItem.state;

                                // Queued items start downloading only with auto-download on; a
                                // PLAYING or STREAMING mark stays only on the service's current
                                // track of this playlist and otherwise becomes STOPPED.
                                if (autoDownload && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylist || !current) {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing, or PAUSED
                            // while paused; a stopped service leaves its status alone.
                            if (isPlaylist && current) {
                                // Update currentItem status.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }

                                    hasChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; play states are left as
                    // recorded.
                    int size = activity.playlist.size();

                    for (int trackIndex = 0; (trackIndex < size) && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);

                        if (item != null) {
                            String path = item.uri;

                            if (activity.cacheService.isItemKnown(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);

                                // Check item status.
                                if (cacheItem.cached) {
                                    // Clear pinned items whose file is gone.
                                    boolean cachedFileExists = keepCached && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();

                                    if (!cachedFileExists) {
                                        activity.cacheService.setItemFlag(path, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = keepCached && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();

                                    // Only save the file if it already existed.
                                    // Otherwise, clear status.
                                    if (cachedFileExists) {
                                        activity.cacheService.setItemFlag(path, true);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            }

            return hasChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object flag) {
            // doInBackground returns a Boolean, so the cast holds.
            Boolean hasChanges = (Boolean) flag;

            if (!isCancelled() && hasChanges) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
