/*
 * Shows a radio playlist in a RecyclerView, with play, pause and stop controls that drive a bound
 * AudioService, and a bound AudioCacheService that tracks a cache state for each row. On creation
 * the playlist is either built at once from resource arrays or requested from the
 * Radio114355_PlaylistManager service, whose broadcasts then install it, align it with the
 * service's current track, refresh the adapter and may start autoplay. onStart binds both services
 * and registers local broadcast receivers, and onStop releases them. Playback broadcasts update
 * the title, elapsed time, seek bar and play/pause buttons, and launch CacheSyncTask, which reads
 * the same playlist and service fields from a background thread. Context menu items set a track as
 * ringtone, notification or alarm sound after permission steps, share text, show a track info
 * dialog, or start cache downloads.
 */
package com.mivorio.dev516441.app488490;

import android.Manifest;
import android.app.Activity;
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
 * Acts as its own click listener for the control buttons and as the playlist adapter's item-click
 * and context-menu listener, so all row and button actions come back into this class.
 */
public class Radio114355 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Fixed answers to configuration hooks that MivorioActivity queries: this screen has a
     * toolbar, is not a detail screen, and does not take over the custom window colour.
     */
    protected boolean isToolbarEnabled() { return true; }
    protected boolean isDetailActivity() { return false; }
    protected boolean getHandleCustomWindowColor() { return false; }
    /**
     * Asks the shared static ParentChecker, with the key "material", whether this activity's
     * parent can be reached.
     */
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    /**
     * A color of -1 means no swatch colour. Any other value is kept in toolbarColor and painted
     * behind the music controls, if that layout exists. In every case titleColor goes to
     * applyThemeColors, which treats -1 as a request to take the text colour from the toolbar
     * theme.
     */
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(titleColor);

    }
    /**
     * The parent class names come from a string array resource, not from code.
     */
    public String[] getParentClassNamesArray() { return this.getResources().getStringArray(R.array.activity_000_classes); }

    private static boolean assertionsEnabled = true;

    /**
     * A single static checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Stays -1 until onCreate resolves it once. The share actions use it to name the app when no
     * track text is available.
     */
    int appNameResId = -1;
    /**
     * Obtained in onCreate. onStart registers the three receivers through it and onStop
     * unregisters them, so it has to exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the last text given to setTrackTitle, even when the title view could not be found, so
     * it can be saved in the instance state and compared against the no_track string when playback
     * stops.
     */
    private String statusText;
    /**
     * Starts as STREAM but is replaced in every onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays null until the playlist is built from resources or delivered by the playlist manager.
     * onServiceConnected may replace it with the service's own instance when both describe the
     * same playlist, so later index changes made by the service show up directly in the rows.
     */
    private Playlist playlist = null;
    /**
     * Launch-intent extra that names a track index to start playing on open.
     */
    protected static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    /**
     * Holds -1 when no autoplay index was requested. It is set only on a fresh launch and is reset
     * to -1 by whichever of refreshAdapter and onServiceConnected first runs with both a playlist
     * and a service, whether or not playback actually started.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Set on a fresh launch that did not come from the notification. When no explicit index was
     * requested, it asks for track 0 to play once the playlist and the service are both available,
     * and it is cleared after one attempt.
     */
    private boolean autoPlayOnLoad;
    /**
     * Set while the track info dialog (id 2) should show content, and cleared by that dialog's OK
     * button or by cancelling it. It is saved across recreation, and onCreate uses it to force a
     * fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Whether the resource track list needs expansion by the playlist manager. It decides whether
     * onStop saves the playlist and whether onRestart refreshes the ad, and it is saved in the
     * instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set to true when a non-configuration instance is retained and to false again on every
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Key names in this activity's own getPreferences file: the first fully visible row, the
     * playlist's playback state name and its current index, all written by saveListState.
     */
    private static final String PLAYLIST_LIST_INDEX_KEY = "listIndex";
    private static final String PLAYLIST_CURRENT_STATE = "playerState";
    private static final String PLAYLIST_CURRENT_TRACK = "currentTrack";
    /**
     * The control views are looked up lazily and cached. onStop drops seekBar and trackTitleView
     * so that they are looked up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Takes the boolean result of bindService, so it is true as soon as a bind was accepted,
     * before the connection callback runs.
     */
    private boolean audioCacheBound;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Holds only the most recently started sync task. onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;



    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * ringtone flow.
     */
    private static final int AUDIO_SETTINGS_REQUEST = 50;
    /**
     * These three codes serve both as pendingPermissionRequest values and as request codes for the
     * storage permission, and onRequestPermissionsResult maps each back to a RingtoneManager type.
     */
    private static final int PERMISSION_WRITE_SETTINGS_RINGTONE = 1;
    private static final int PERMISSION_WRITE_SETTINGS_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_SETTINGS_ALARM = 3;
    /**
     * -1 means no ringtone request is waiting. The arg holds the playlist position of the row that
     * started the request, and both fields are set together and cleared together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;
    private static final String ANALYTICS_ACTIVITY_TYPE = "Radio";
    private static final String ANALYTICS_ACTIVITY_NAME = "Radio114355";
    /**
     * One Toast is created lazily and reused by showToast, so a new message updates it instead of
     * creating another toast.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both colours start as white with 0xDF alpha until applyThemeColors resolves them from the
     * toolbar theme or from a swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int selectedTextColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested is set as soon as
     * a bind is issued, so onStart does not bind twice while a connection is still pending. onStop
     * clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private TrackInfoLoader trackInfoLoader;
    private View trackInfoView;
    /**
     * Track info dialog content, kept in fields so onPrepareDialog can fill the dialog and
     * onSaveInstanceState can restore it after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info the progress dialog (id 3) is fetching, and the task doing the fetch.
     * Both are cleared when showTrackInfo runs, when the progress dialog is cancelled, or when
     * opening an asset fails.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask pendingTrackInfoTask;
    /**
     * Compared against an item's uri by isNewBadHtml. Besides that read, it is only restored from
     * and saved to the instance state under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Toggled on each tick of blinkTimer to make the elapsed time flash.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created when the activity is constructed, on the main thread, so runnables posted to it
     * touch views on the main looper.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * refreshMenuItem exists only when refreshNeeded kept the refresh entry in the menu.
     * progressActive records a progress start that was requested before that menu item existed.
     */
    private MenuItem refreshMenuItem;
    private boolean progressActive = false;
    private boolean refreshNeeded = false;



    /**
     * Builds the share text for one item. A non-empty title is followed by a parenthesised list of
     * year, album and artist, in that order, joined by ", ", and for a remote item by a space and
     * its uri. Example: title "Song", year "1999", album "A", empty artist, local item gives "Song
     * (1999, A)". An item without a title falls back to its uri. The result is always passed
     * through the listening_to format, even when it is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String albumString = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {

                String year = audioItem.year;
                String album = audioItem.album;
                // The field read here is the item's artist, although the local variable is named
                // genre.
                String genre = audioItem.artist;
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);

                String artistText = trackTitle;
                // The parentheses are added only when at least one of the three parts is present,
                // and the nested branches make sure no part is preceded by a stray ", ".
                if (hasYear || hasAlbum || hasGenre) {
                    artistText += " (";
                    if (hasYear) {
                        artistText += year;
                        if (hasAlbum) {
                            artistText += ", " + album;
                        }
                        if (hasGenre) {
                            artistText += ", " + genre;
                        }

                    } else if (hasAlbum) {
                        artistText += album;
                        if (hasGenre) {
                            artistText += ", " + genre;
                        }

                    } else if (hasGenre) {
                        artistText += genre;

                    }
                    artistText += ")";
                }

                // artistText starts with the non-empty title, so the separating space is always
                // added before the uri.
                if (audioItem.isRemote()) {
                    if (artistText.length() > 0) {
                        artistText += " ";
                    }
                    artistText += audioItem.uri;
                }

                albumString = artistText;

            } else {
                // A missing or empty uri leaves albumString as "", so the formatted text carries
                // no item detail.
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    albumString = audioItem.uri;
                }

            }
        }

        return getString(R.string.listening_to, albumString);
    }

    /**
     * Records the request and then runs the storage permission step. When the permission is
     * missing, either a rationale dialog is shown first or the system prompt is raised directly,
     * and the answer arrives in onRequestPermissionsResult, which reads pendingPermissionArg. When
     * the permission is already granted, setAsRingtone runs at once and the pending fields are
     * cleared.
     */
    private void requestRingtonePermission(int permissionRequest, final int position) {

        pendingPermissionRequest = permissionRequest;
        pendingPermissionArg = position;

        if (ContextCompat.checkSelfPermission( this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Reads the field rather than the parameter, so the request code
                                // is whatever is still pending when OK is pressed.
                                ActivityCompat.requestPermissions(Radio114355.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            // Declining, or any other button, drops the pending request so a later
                            // result cannot act on a stale position.
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                };
                // Dismissing the rationale with Back or a touch outside also clears the pending
                // request, like the negative button does.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                };

                showConfirmDialog(message, onClickListener, onCancelListener);

            } else {
                // The system prompt uses the original request code, so onRequestPermissionsResult
                // can tell which ringtone type was asked for.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
            }

        } else {
            // Maps each request code to its RingtoneManager type. Any unknown code does nothing.
            switch (permissionRequest) {
                case PERMISSION_WRITE_SETTINGS_RINGTONE:

                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_WRITE_SETTINGS_NOTIFICATION:

                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_WRITE_SETTINGS_ALARM:

                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared after immediate handling, so onActivityResult and onRequestPermissionsResult
            // do not replay this request.
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }

    }


    /**
     * Called with fetched stream info, or with StreamInfo.empty() when no fetch is made. The
     * pending fetch is cleared right away, and all dialog work is posted to the handler so it runs
     * on the main looper whatever thread called in.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {

        // Clearing these before posting means a later onSaveInstanceState no longer records the
        // fetch as still running.
        pendingTrackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    // Dismisses the progress dialog and discards it, so the next showDialog(3)
                    // creates it again.
                    removeDialog(3);

                    String message;
                    // The empty sentinel is compared by identity, so only that exact instance
                    // counts as having no info. Any other StreamInfo fills in the listener and
                    // bitrate lines.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (streamInfo.getSongTitle().length() > 0) {
                            // Example: title "Station" with song title "Tune" gives "Station", two
                            // line separators, then "Tune".
                            trackInfoTitle = audioItem.title + newline + newline + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero status selects the online string and zero selects the offline
                        // string. The listener counts and the bitrate follow, each on its own
                        // line.
                        message = getString(streamInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        message += newline;
                        message += getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners);
                        message += newline;
                        message += getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners);
                        message += newline;
                        message += getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners);
                        message += newline;
                        message += getString(R.string.metadata_bitrate,
                                streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        message = "";
                    }

                    // The stream statistics go into the trackInfoShoutcast section, and artist,
                    // album and year are blanked so onPrepareDialog hides those sections.
                    trackInfoShoutcast = message;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A fresh dialog always opens scrolled to the top. Only a recreated dialog
                    // restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog case 2, which copies the fields set
                    // above into the dialog views.
                    showDialog(2);
                    // The analytics label depends on isNewBadHtml for the item's uri.
                    String label = isNewBadHtml(audioItem.uri) ?
                            "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent(ANALYTICS_ACTIVITY_TYPE, "Show Track Info", label);
                }
            });
        }

    }


    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object. It stores the mode name under PLAYLIST_MODE, which getPlaylistMode checks
     * before anything else, and shows the message as a toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;

        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistMode call right after this sees the
                // new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }


    /**
     * Unlike shuffle, repeat mode goes to the service through its setter and not through its
     * playlist. The stored REPEAT_MODE name is what the repeat indicator cycles from and what
     * freshly loaded playlists receive.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }




    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers Back and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnCancelListener onCancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        builder.create().show();

    }


    /**
     * The pause button shows only when the caller reports playing and the service is playing this
     * activity's playlist. In every other case the play button shows. Example: the service is
     * playing another screen's playlist, so this screen still offers play.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean showPauseButton = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }


    /**
     * True for any non-null value that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }



    /**
     * Sends the user to the system screen that grants this package write-settings access. The
     * result comes back to onActivityResult under AUDIO_SETTINGS_REQUEST, which continues with
     * requestRingtonePermission using the stored request and position. Cancel or dismiss drops
     * them.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int arg) {

        pendingPermissionRequest = permissionRequest;
        pendingPermissionArg = arg;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
                        startActivityForResult(intent, AUDIO_SETTINGS_REQUEST);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        };

        showConfirmDialog(message, onClickListener, onCancelListener);

    }



    /**
     * Null or empty messages are ignored, so callers can pass an optional message unchecked.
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
     * With -1, textColor comes from the toolbar theme's text colour when the theme attribute
     * resolves, and otherwise keeps its previous value. Any other value is used directly.
     * selectedTextColor then becomes the theme's accent colour, falling back to textColor. Play,
     * pause, stop, the title and the elapsed time are tinted with textColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeAttr = ThemeUtils.resolveAttr(
                    this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                textColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            textColor = color;
        }

        selectedTextColor = textColor;
        int themeAttr = ThemeUtils.resolveAttr(
                this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            selectedTextColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, themeAttr), textColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

    }


    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and a phone radio present (checked only for TYPE_RINGTONE). Each failure shows a
     * long toast naming the sound type. Example: on a device without telephony a notification
     * sound is still allowed, but a ringtone is refused. On success SetRingtoneService gets the
     * item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            String typename = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typename);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        } else {

            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typename = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typename);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    } else {
                        if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

    }


    /**
     * Caches the time view lookup. Unlike the title view and seek bar, onStop does not drop this
     * reference.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }

    }


    /**
     * Makes the index current, takes the item from the adapter, and only when both item and
     * service exist hands this playlist to the service, sets player type 3 and turns service
     * autoplay off before sending the play action with the index. recyclerView must already exist,
     * since it is read without a null check.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes updateNowPlayingUi fetch it again and set the
            // title from the service, because it sets the title only while this reference is null.
            trackTitleView = null;

            // Binding with the same play intent, when not yet bound, lets onServiceConnected
            // refresh the UI. When already bound, the UI refreshes at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                this.bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);

            } else {
                updateNowPlayingUi();
            }

        }

    }


    /**
     * statusText is updated even when the view cannot be found, so the text survives into the
     * saved state and the Stopped comparison.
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
     * Maps the three RingtoneManager types to their display names. Any other type throws
     * IllegalArgumentException, and the callers here pass only those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        final int NAME_ID;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                NAME_ID = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                NAME_ID = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                NAME_ID = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        }

        return getString(NAME_ID);
    }


    /**
     * Describes the playlist with an expander (resource path, automatic source, current shuffle
     * mode, repeat off, owning class) and hands it to the manager through a static slot. It then
     * starts the EXPAND action with the resource array ids, the JSON filename and a save-after
     * flag. The manager answers with PLAYLIST_EXPANDED or ERROR, and both stop the refresh
     * progress started here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                "com.mivorio.dev516441.app488490.Radio114355.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio114355_PlaylistManager.class);


        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio114355/radio_playlist_22";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // The static slot is filled before startService, so the service already has the descriptor
        // when it handles the intent.
        Radio114355_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio114355_track_files);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio114355_track_titles);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio114355_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio114355_track_types);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114355_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        this.startRefreshProgress();

    }


    /**
     * Lowercases the activity type and adds a suffix: "Radio" becomes "radio_event".
     */
    private static String getAnalyticsEventName() {
            return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }


    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114355_activity_title);
    }


    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }


    /**
     * A named preferences file that holds the shuffle and repeat modes. It is separate from the
     * per-activity getPreferences file that saveListState and restoreScrollPosition use.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", Activity.MODE_PRIVATE);
    }


    private Playlist.ShuffleMode getPlaylistMode() {
        // The order chosen from the menu comes first.
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf needs an exact enum name. setShuffleMode writes only mode.name(), so values
        // written here parse back.
        Playlist.ShuffleMode mode = (storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null);


        // With nothing stored, the mode falls back to the activity's playlist, then to the
        // service, then to SEQUENTIAL.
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


    /**
     * Scrolls to the position saved by saveListState, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {

        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(PLAYLIST_LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

    }


    /**
     * Saves the first fully visible row, turning -1 (no row fully visible, or an empty list) into
     * 0, and also the playback state and current index when a playlist exists. It runs on every
     * onPause and before a refresh, so restoreScrollPosition can return to the same place after
     * the adapter is rebuilt.
     */
    private void saveListState() {

        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }

            SharedPreferences prefs = Radio114355.this.getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PLAYLIST_LIST_INDEX_KEY, first);

                    if (playlist != null) {
                        editor.putString(PLAYLIST_CURRENT_STATE, playlist.playbackState.name());
                        editor.putInt(PLAYLIST_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }

            }

        }
    }


    /**
     * Creates the adapter on first use, with this activity as all three listeners and the radio
     * row layout, and afterwards only swaps in the current playlist. It then restores the scroll
     * position and handles a pending autoplay request when both the playlist and the service
     * exist.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {

            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_radio114355);
            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {

            if (autoPlayTrackIndex >= 0) {
                // Autoplay may start only when the service is stopped, or is paused on a different
                // playlist. Example: the service is paused on this same playlist, so the user's
                // paused track is kept and nothing new starts.
                boolean servicePlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayStart = audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaylistActive);
                if (mayStart) {
                    playTrack(autoPlayTrackIndex);
                }

                // The request is used up even when playback was not started, so later adapter
                // refreshes do not retry it.
                autoPlayTrackIndex = -1;
                autoPlayOnLoad = false;

            } else if (autoPlayOnLoad) {
                boolean servicePlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayStart = audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaylistActive);
                if (mayStart) {
                    playTrack(0);
                }

                autoPlayOnLoad = false;
            }
        }

    }


    // Carries the service's current track and state over to a newly loaded playlist.
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        // Without a service or a loaded playlist there is nothing to align.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service already holds the activity's current playlist, its index is not
                // carried over and only the playback state is copied. When it holds neither the
                // current nor the loaded playlist, the method returns before giving the service
                // anything.
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // The service's index is reused as is when it still points at the service's
                    // current item. Otherwise the current item is looked up in the loaded list,
                    // first with indexOf and then by uri. Example: the service is playing an item
                    // that the loaded list holds at index 4, so index 4 becomes current.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(servicePlaylistIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            servicePlaylistIndex = loadedPlaylist.indexOf(serviceItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }

                    // An index that is not valid in the loaded list, including -1, leaves the
                    // loaded list's current index as it was.
                    if (loadedPlaylist.isValidIndex(servicePlaylistIndex)) {
                        loadedPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }

                // Runs whenever the service has a playlist and the method did not return early, so
                // the new list reports the service's real playback state.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Once the method gets here, the service works on the loaded instance, as player type
            // 3.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * Write-settings access is checked at runtime only from API 23 (M) on. Earlier releases count
     * as always allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }


    /**
     * A missing TelephonyManager counts as available, and only PHONE_TYPE_NONE, meaning no phone
     * radio, counts as unavailable.
     */
    private boolean isPhoneAvailable() {
        final TelephonyManager telephonyManager =
                (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * True when the service's playlist is this activity's playlist, whether playback is running,
     * paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }


    private void startRefreshProgress() {
        // Without the menu item yet, remember to start the progress once it exists.
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }

        // progressActive records only a deferred start. When the menu item already exists, the
        // progress shows at once and the flag stays false.
        progressActive = startWhenReady;
    }


    /**
     * Collapses the refresh action if it exists and cancels any deferred start, so the next
     * onCreateOptionsMenu does not restart it.
     */
    private void stopRefreshProgress() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressActive = false;
    }


    /**
     * Does nothing unless the service is working on this playlist. The title is set only when the
     * title view was dropped, and the elapsed time shows "0:00" when the position is -1 or there
     * is no current track. While playing, any pending progressRunnable is removed before one is
     * scheduled 1000 ms later, so repeated calls never leave two polling loops running.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }

            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());

        }

    }


    /**
     * Hands the current playlist to the manager through the same static slot as expansion, then
     * asks it to write the JSON file. The resulting PLAYLIST_SAVED broadcast needs no action here.
     */
    private void savePlaylist() {

        Intent intent = new Intent(
                "com.mivorio.dev516441.app488490.Radio114355.PlaylistManager.action.SAVE", null,
                this, Radio114355_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114355_playlist.json");
        Radio114355_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);

    }



    /**
     * Aligns each row's cache entry with the files on disk and with the service's playback, off
     * the main thread. owner must be set before execute, because every field is read through it.
     * The Boolean result says whether any entry changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Radio114355 owner;


        /**
         * A cancelled AsyncTask gets this callback instead of onPostExecute, so a cancelled sync
         * never redraws the list.
         */
        @Override
        protected void onCancelled() {
            // Do nothing.
        }


        @Override
        protected Object doInBackground(Object[] args) {

            boolean hasChanges = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // With caching disabled, fileExists below is always false, so every cached flag is
                // cleared and every DOWNLOADED entry falls back to NONE.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // When the service is playing another playlist, a placeholder item stands in
                    // for the service's current item.
                    boolean playlistIsActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    AudioItem serviceItem = playlistIsActive ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop checks isCancelled before each row, so a cancel from onStop takes
                    // effect between rows.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            String fileUri = playlistItem.uri;
                            boolean serviceTrackActive = playlistItem.isSameAs(serviceItem);
                            if (owner.audioCacheService.isItemKnown(fileUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(fileUri);
                                // A row marked cached whose file is gone or has no file name loses
                                // its cached flag.
                                if (cacheItem.cached) {
                                    String localFileName = cacheItem.fileName;
                                    boolean fileExists = cachingEnabled && owner.audioCacheService != null &&
                                            localFileName != null && localFileName.length() > 0 &&
                                            new File(owner.audioCacheService.getItemPath(localFileName)).exists();

                                    if (!fileExists) {
                                        owner.audioCacheService.setItemFlag(fileUri, false);
                                        hasChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    String localFileName = cacheItem.fileName;
                                    boolean fileExists = cachingEnabled && owner.audioCacheService != null &&
                                            localFileName != null && localFileName.length() > 0 &&
                                            new File(owner.audioCacheService.getItemPath(localFileName)).exists();

                                    if (fileExists) {
                                        owner.audioCacheService.setItemFlag(fileUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(
                                                fileUri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }

                                // The state is read from the CacheItem fetched at the start of
                                // this row's iteration.
                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a QUEUED row starts downloading, but only
                                // when it is downloadable and not a live stream.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(playlistItem.uri);
                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playlistIsActive || !serviceTrackActive)) {
                                    owner.audioCacheService.setItemStatus(
                                            fileUri, CacheItem.CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }

                            // The service's active row then receives STREAMING, PLAYING or PAUSED
                            // from the live service. A stopped service leaves the row unchanged.
                            if (playlistIsActive && serviceTrackActive) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(
                                                fileUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(
                                                fileUri, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanges = true;

                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(
                                            fileUri, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }

                            }
                        }
                    }

                } else {
                    // Without a service only the flag repairs run, and there is no playback status
                    // or auto-download.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            if (owner.audioCacheService.isItemKnown(fileUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(fileUri);
                                if (cacheItem.cached) {
                                    String localFileName = cacheItem.fileName;
                                    boolean fileExists = cachingEnabled && owner.audioCacheService != null &&
                                            localFileName != null && localFileName.length() > 0 &&
                                            new File(owner.audioCacheService.getItemPath(localFileName)).exists();

                                    if (!fileExists) {
                                        owner.audioCacheService.setItemFlag(fileUri, false);
                                    } else {
                                        // A cached row whose file still exists needs no change, so
                                        // it skips setting hasChanges.
                                        continue;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    String localFileName = cacheItem.fileName;
                                    boolean fileExists = cachingEnabled && owner.audioCacheService != null &&
                                            localFileName != null && localFileName.length() > 0 &&
                                            new File(owner.audioCacheService.getItemPath(localFileName)).exists();

                                    if (fileExists) {
                                        owner.audioCacheService.setItemFlag(fileUri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(
                                                fileUri, CacheItem.CacheState.NONE);
                                    }

                                } else {
                                    // Rows that are neither cached nor DOWNLOADED are left alone
                                    // and do not count as changes.
                                    continue;
                                }

                                hasChanges = true;
                            }
                        }
                    }
                }

            }

            return hasChanges;
        }


        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast and the unboxing in the
            // condition always succeed.
            Boolean hasChanges = (Boolean) result;

            if (!isCancelled() && hasChanges && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }

    }


    protected void onUserLeaveHint() {
    }

    /**
     * Handles the bind requested by onStart or playTrack. It refreshes the UI, resumes blinking
     * when the service is paused on this playlist, makes sure the service and the activity share a
     * playlist, then handles any pending autoplay.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {

            // The binder gives access to the service through its serviceRef field.
            audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();

            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's playlist
                // with autoplay off. When both hold the same playlist, the activity adopts the
                // service's instance instead and points the adapter at it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // recyclerView is read without a null check, so it must already exist when the
                    // connection arrives.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Like refreshAdapter, this autoplay starts only when the service is stopped, or
                // paused on some other playlist. Whichever of the two runs first with both a
                // playlist and a service present consumes the request.
                boolean mayStart = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // playTrack runs while already bound, so it refreshes the UI directly instead of
                // binding again.
                if (autoPlayTrackIndex >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnLoad = false;

                } else if (autoPlayOnLoad) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayOnLoad = false;

                }
            }
        }


        // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {

            serviceBound = false;

        }

    };


    /**
     * On connect, the cache service first switches its current file to the shared cache file and
     * then preloads this screen's own cache file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
            audioCacheBound = true;

            audioCacheService.switchCurrentFile("audio_cache.dat");

            audioCacheService.preloadCache("Radio114355_cache.dat");

        }


        @Override
        public void onServiceDisconnected(ComponentName name) {

            audioCacheBound = false;

            // Disconnecting also drops the track info loader.
            trackInfoLoader = null;
        }

    };


    /**
     * Every broadcast is ignored unless the service's playlist is this activity's, so playback
     * from other screens never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (Radio114355.this.isPlaylistPlaying()) {

                if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
                    int type = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
                    // The STATE extra has to hold an exact PlaybackState name, because valueOf
                    // throws for any other value, including null.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the new track's title and the pause button, stops
                        // blinking with the time left visible, and resets the seek bar and time to
                        // zero.
                        case Preparing:

                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);

                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        case Playing:

                            // Playing refreshes the full now-playing UI, which also restarts the
                            // once-a-second progress polling.
                            updateNowPlayingUi();

                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            break;

                        case Paused:

                            // Paused shows the play button and starts the blinking elapsed time.
                            // The other states stop the blinking and leave the time visible.
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        case Stopped:

                            // The seek bar may have been dropped in onStop, so it is looked up
                            // again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) Radio114355.this.findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // On stop the title is cleared, unless it already shows the no_track
                            // text. Example: "Song" becomes "", while the no_track text stays.
                            if (statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        default:
                            break;
                    }

                    // The rows' cache states follow the player.
                    cacheSyncTask = new CacheSyncTask();
                    // A new sync task starts on every state change and its owner is set before
                    // execute. The field keeps only the latest task for onStop to cancel.
                    cacheSyncTask.owner = Radio114355.this;
                    cacheSyncTask.execute();

                    // Rows redraw at once, and the sync task redraws again later if it changed any
                    // cache entry.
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
                        // A missing SEEK_POSITION extra counts as position 0. The seek bar and the
                        // formatted time show the same value.
                        int newPosition = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);

                        String completeTimeString = TimeFormatter.format(newPosition);
                        setTimeText(completeTimeString);

                    } else {
                        // Without a seek bar only the time text is updated.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
                        String timeString = TimeFormatter.format(seekPosition);
                        setTimeText(timeString);

                    }

                } else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track string. Non-empty text is blanked while the
                    // service is stopped, unless the title already shows no_track. Example: the
                    // service is stopped, the title reads "Song", and "News" arrives, so the title
                    // becomes "".
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);

                } else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
                    // A player error replaces the title with the error message, and a missing
                    // message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }

                    return;
                }

            }

        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

        }

    }


    /**
     * Reacts to the playlist manager's results: a loaded or expanded playlist is installed, a
     * missing saved playlist triggers expansion, and an expansion error only stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev516441.app488490.Radio114355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist,
                // or holds the one about to be replaced, so the service can be moved onto the new
                // instance below.
                boolean servicePlaylistActive = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode is the one chosen from the menu (OFF until one is); the shuffle mode
                // comes from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded playlist comes from the manager's static slot, not from the broadcast
                // intent.
                Playlist loadedPlaylist = Radio114355_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    loadedPlaylist.repeatMode = repeatMode;
                    loadedPlaylist.shuffleMode = shuffleMode;
                    // syncWithServicePlaylist compares the service's playlist with the old
                    // playlist field, so it must run before that field is reassigned.
                    syncWithServicePlaylist(loadedPlaylist);
                    playlist = loadedPlaylist;

                    // Installs the list and may start autoplay. The load is then written straight
                    // back through savePlaylist.
                    refreshAdapter();
                    Radio114355.this.savePlaylist();
                    if (servicePlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes the now-playing UI and resumes blinking when the service is paused
                    // on the newly installed playlist.
                    updateNowPlayingUi();
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev516441.app488490.Radio114355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is rebuilt from the resource
                // arrays.
                expandPlaylist();

            } else if ("com.mivorio.dev516441.app488490.Radio114355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaylistActive = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio114355_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    loadedPlaylist.repeatMode = repeatMode;
                    loadedPlaylist.shuffleMode = shuffleMode;
                    // Same installation steps as for a loaded playlist, but without saving here,
                    // since the expand request already asked the manager to save afterwards.
                    syncWithServicePlaylist(loadedPlaylist);
                    playlist = loadedPlaylist;

                    refreshAdapter();
                    if (servicePlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                // Progress stops even when no playlist came back, so the refresh action cannot
                // keep spinning.
                stopRefreshProgress();

            } else if ("com.mivorio.dev516441.app488490.Radio114355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev516441.app488490.Radio114355.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra has to hold an exact PlaylistStatus name. Only
                    // ERROR_EXPANDING needs action here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }

            }

        }

    }


    // Makes the elapsed time blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time view between visible and invisible. The tick interval belongs
        // to BlinkTimer.
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;

            }

        }
    });


    /**
     * Polls the service position for the seek bar and the time text, and reposts itself every 1000
     * ms while the service is playing. A stop or pause ends the loop until updateNowPlayingUi
     * schedules it again.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (Radio114355.this.seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));

                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Reposts on the seek bar when one exists, and otherwise on the time view.
                        // onStop removes the callback from both views.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }


                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {

                        setTimeText(TimeFormatter.format(position));

                    } else {

                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // With no seek bar, the loop continues through the time view.
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }

        }
    };




    /***** Activity methods *****/

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }


    /**
     * Builds the controls and the list, restores saved dialog and progress state, then either asks
     * the playlist manager to load the saved playlist or builds the playlist from resources at
     * once. Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio114355_activity_title);

        // Fills the music_controls stub with the radio controls layout. With NO_ID the inflated
        // root keeps whatever id its own layout gives it.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }

        }

        // Only play, pause and stop get this activity as click listener here.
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
        // Fixed size tells RecyclerView that item changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean continuePlaying = false;
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState stored. A track info fetch still running at recreation
        // counts as getting track info, which later forces a fresh playlist load.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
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
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = this.getIntent();
        // Launch extras are read only on a fresh start, so recreation neither repeats an autoplay
        // nor re-reads the notification flag.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex = startIntent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            continuePlaying = startIntent.getBooleanExtra("fromNotification", false);

        }
        // Example: a fresh launch from the notification gives false, so the track that is already
        // playing is not restarted at index 0.
        autoPlayOnLoad = savedInstanceState == null && !continuePlaying;
        // When the manager is already loading or expanding, no new request is sent. Only the
        // expandable flag is worked out again on a fresh start, and an expansion in progress
        // restarts the refresh spinner.
        boolean performingInitCheck = !Radio114355_PlaylistManager.isLoadingOrExpanding(this);

        if (performingInitCheck) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio114355_track_types,
                    R.array.Radio114355_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // A dialog that is showing or pending sets the maximum age to 0, which forces a
                // fresh load. Otherwise a saved file up to 86,400,000 ms old (24 × 60 × 60 × 1000,
                // one day) is accepted.
                long maxAgeMillis = showingTrackInfo ||
                        gettingTrackInfo ?
                        0L :
                        86400000L;
                Intent intent = new Intent(
                        "com.mivorio.dev516441.app488490.Radio114355.PlaylistManager.action.LOAD", null,
                        this, Radio114355_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME",
                        "Radio114355_playlist.json");
                intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                startService(intent);

            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays and shown at once. Autoplay waits in onServiceConnected if the service is
                // not bound yet.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio114355/radio_playlist_22";
                expander = expander
                        .fromResources(this,
                                R.array.Radio114355_track_files,
                                R.array.Radio114355_track_titles,
                                R.array.Radio114355_track_descriptions,
                                R.array.Radio114355_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }

        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio114355_track_types,
                        R.array.Radio114355_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio114355_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }

        }

        // Volume keys on this screen change the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the screen orientation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Resolves text colours from the toolbar theme until a swatch colour arrives through
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareInActionBar set, share always shows as a toolbar icon. Otherwise the item is
        // removed from the menu.
        if (shareInActionBar) {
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

        // The refresh item exists only for expandable playlists. A progress start requested before
        // the menu existed begins here, and otherwise refreshMenuItem is cleared so the progress
        // helpers leave the menu alone.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressActive) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    /**
     * Items handled here return true. Items that leave result false also reach the base class,
     * which is why the shuffle items fall through after applying their mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        int menuItemId = item.getItemId();
        switch (menuItemId) {
            case R.id.goto_current_track:
                // This screen offers no jump to the current track, so the item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat modes change only when a playlist exists. Otherwise the base class gets
                // the item.
                result = playlist != null;
                if (result) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                result = playlist != null;
                if (result) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                result = playlist != null;
                if (result) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.refresh:
                // The list position is saved before expansion, so restoreScrollPosition returns to
                // it when the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_ACTIVITY_TYPE, "Refresh", ANALYTICS_ACTIVITY_NAME);
                Analytics.trackEvent(ANALYTICS_ACTIVITY_TYPE, "Refresh", null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop item sends the service's stop action, as the stop button does.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Builds the share text from the service's now-playing text when it has a track, and
            // otherwise from the playlist's current item. If both give nothing, the app name is
            // used. Example: service text "Song" with a remote item at uri U gives the
            // listening_to text for "Song", a space, then U.
            case R.id.share:
                String songTitle = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
                        songTitle = getString(R.string.listening_to, songTitle);
                    } else {
                        songTitle = "";
                    }

                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isRemote()) {
                        if (songTitle.length() > 0) {
                            songTitle += " ";
                        }
                        songTitle += serviceItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    songTitle = this.buildNowPlayingText(playlistItem);
                }

                if (songTitle.length() == 0) {
                    songTitle = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, songTitle);
                startActivity(sendIntent);
                break;

            default:
                result = false;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Dialog 2 is the track info dialog, and its view is kept in trackInfoView for
     * onPrepareDialog. Dialog 3 is the indeterminate progress dialog shown while info is fetched,
     * and cancelling it cancels the running task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case 2:

                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(
                        R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps a later recreation from
                                // showing the dialog's content again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();

                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs interrupts the task, clears the pending
                        // item and discards the dialog, so a late result finds nothing pending.
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }


    /**
     * Case 2 copies the stored fields into the info dialog, showing each section only when its
     * text is non-empty. Case 3 starts the fetch that matches the pending item, and its callbacks
     * later call showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:

                if (showingTrackInfo) {

                    if (trackInfoView != null) {

                        TextView titleTextView = (TextView) trackInfoView
                                .findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            // An empty or missing title shows the track_has_no_title text instead
                            // of a blank line.
                            String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title);
                            titleTextView.setText(titleText);
                        }

                        View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView
                                .findViewById(R.id.artist_text);
                        // Heading, divider and text are shown or hidden together, so an empty
                        // field leaves no empty heading behind. The album, year, stream info and
                        // description sections below follow the same rule.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeader != null) {
                                artistHeader.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeader != null) {
                                artistHeader.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView
                                .findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeader != null) {
                                albumHeader.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeader != null) {
                                albumHeader.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView
                                .findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeader != null) {
                                yearHeader.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeader != null) {
                                yearHeader.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        View urlHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View urlLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView urlTextView = (TextView) trackInfoView
                                .findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (urlHeader != null) {
                                urlHeader.setVisibility(View.VISIBLE);
                            }
                            if (urlLine != null) {
                                urlLine.setVisibility(View.VISIBLE);
                            }
                            if (urlTextView != null) {
                                urlTextView.setText(trackInfoShoutcast);
                                urlTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (urlHeader != null) {
                                urlHeader.setVisibility(View.GONE);
                            }
                            if (urlLine != null) {
                                urlLine.setVisibility(View.GONE);
                            }
                            if (urlTextView != null) {
                                urlTextView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView
                                .findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeader != null) {
                                descriptionHeader.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView)
                                        trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // scrollTo is posted so it runs after the new text has been
                                    // laid out, when the saved offset can be reached.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeader != null) {
                                descriptionHeader.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3:
                if (pendingTrackInfoItem != null) {

                    final AudioItem audioItem = pendingTrackInfoItem;

                    if (audioItem.type.isLiveStream()) {
                        // A live stream is queried for stream info unless its uri matches
                        // lastBadHtml. In that case the dialog opens at once with empty stream
                        // info.
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            StreamInfoTask task = new StreamInfoTask(new Radio114355_TrackInfoLoadListener(this, audioItem));
                            pendingTrackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });

                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }

                    } else {
                        pendingTrackInfoItem = audioItem;

                        final MetadataCallback callback = new Radio114355_MediaMetadataCallback(this, audioItem);

                        // Asset items are read through an asset file descriptor, and any other
                        // item is queried by uri.
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTrackInfoTask = task;
                            try {
                                String fileName = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder is put in front of the asset name when set.
                                // Example: folder "f" and uri "a.mp3" open "f/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[] { descriptor });

                            } catch (IOException ex) {
                                // If openFd fails, the pending fetch is cleared and the progress
                                // dialog is replaced through the handler by the item's own info.
                                ex.printStackTrace();
                                pendingTrackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Radio114355_TrackInfoErrorRunnable(this, audioItem));
                                }

                            }
                        } else {
                            UrlInfoTask task = new UrlInfoTask(callback);
                            pendingTrackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        }
                    }
                } else {

                    // With no pending item, an error runnable is posted and the failure is logged
                    // to analytics.
                    if (handler != null) {
                        handler.post(new Radio114355_UnableToGetTrackInfoRunnable(this));
                    }

                    String errorLabel = "Error (AudioItem null)";
                    Analytics.trackEvent(ANALYTICS_ACTIVITY_TYPE, "Show Track Info", errorLabel);
                }
                break;

            default:
                break;
        }

    }


    /**
     * After the system write-settings screen, the ringtone flow continues with the storage
     * permission step when access was granted and both pending values are set. Otherwise the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case AUDIO_SETTINGS_REQUEST:
                boolean canWriteSettings = canWriteSettings();

                if (canWriteSettings) {
                    if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
                        requestRingtonePermission(pendingPermissionRequest, pendingPermissionArg);
                    }

                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionArg = -1;
                }
                break;

            default:
                break;
        }

        // The base class sees every result, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);

    }


    /**
     * Acts only on a non-empty grant whose first entry is granted, and uses the stored position.
     * Pending values are cleared afterwards in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_WRITE_SETTINGS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_WRITE_SETTINGS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_WRITE_SETTINGS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }


    @Override
    public void onPause() {

        // Every onPause saves the scroll position and playback index.
        super.onPause();

        this.saveListState();

        retainingInstance = false;
    }


    @Override
    protected void onRestart() {

        super.onRestart();

        // The ad refreshes on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }


    @Override
    public void onResume() {

        super.onResume();

    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }



    /**
     * Reads the player type, binds the audio and cache services unless already bound, and
     * registers the three local receivers once each. All of it is undone in onStop.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked, so a bind already started by playTrack or an earlier onStart is
        // not duplicated.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playServiceConnection, Context.BIND_AUTO_CREATE);

        }
        if (!audioCacheBound) {
            // audioCacheBound takes bindService's return value, so a failed bind is tried again on
            // the next onStart.
            audioCacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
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
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev516441.app488490.Radio114355.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114355.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114355.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // audioService keeps its reference from an earlier bind until onDestroy, so after a
        // restart this can refresh the UI before the new connection arrives.
        updateNowPlayingUi();

    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being retained. onPause resets the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Stores the dialog, fetch and progress state that onCreate reads back. The dialog's
        // scroll offset is read from the live view only while the info dialog is showing, and
        // otherwise the last known value is not written.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {


        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers, stops polling and blinking,
     * and drops cached views so the next onStart looks them up again.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable && !Radio114355_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playServiceConnection);
            serviceBound = false;
            // Clearing serviceBindRequested lets the next onStart bind again.
            serviceBindRequested = false;
        }
        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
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

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // onServiceConnected starts blinking again after the next onStart if still paused.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Dropping the title view makes the next updateNowPlayingUi set the title from the service
        // again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }


    @Override
    public void onDestroy() {

        // A running track info fetch is cancelled so its result does not reach a destroyed
        // activity. The service reference is then released.
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();

    }



    /***** PlaylistAdapter.ItemClickListener implementation *****/

    @Override
    public void onItemClick(int position) {

        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        Analytics.trackEvent(ANALYTICS_ACTIVITY_TYPE, "Play", ANALYTICS_ACTIVITY_NAME);
    }

    /***** End PlaylistAdapter.ItemClickListener implementation *****/



    /***** View.OnClickListener implementation *****/

    @Override
    public void onClick(View view) {

        if (view != null) {
            int vid = view.getId();

            // Play resumes the playlist's current index, or 0 when there is no playlist, after
            // handing the playlist to the service as player type 3.
            if (vid == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    Analytics.trackEvent(ANALYTICS_ACTIVITY_TYPE, "Play", ANALYTICS_ACTIVITY_NAME);
                }

            } else if (vid == R.id.pause) {

                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            } else if (vid == R.id.stop) {

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (vid == R.id.prev) {

                // When the service holds this playlist it moves to the previous track itself.
                // Otherwise only the local selection moves and the rows redraw.
                if (isPlaylistPlaying()) {

                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                }

            } else if (vid == R.id.next) {

                // Next follows the same rule as previous, with a manual advance when the service
                // is not on this playlist.
                if (isPlaylistPlaying()) {

                    startService(new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass()));

                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (vid == R.id.indicator_shuffle) {

                // Toggles shuffle from the effective mode given by getPlaylistMode and confirms
                // the change with a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));

                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (vid == R.id.indicator_repeat) {

                // Cycles the stored repeat mode OFF, ONE_TRACK, ALL_TRACKS, back to OFF. A missing
                // stored value counts as OFF.
                switch (Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"))) {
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

    /***** End View.OnClickListener implementation *****/




    /***** PlaylistAdapter.ContextMenuListener implementation *****/

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Each entry's group id encodes the action and its item id carries the row position, which
        // onContextItemSelected decodes. The ringtone entry appears only on devices with a phone
        // radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Dispatches a context menu choice by group id, with the item id as the playlist position. An
     * item id of -1 goes to the base class.
     */
    public boolean onContextItemSelected(android.view.MenuItem item) {

        int groupId = item.getGroupId();

        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (groupId) {
            case 1:
                // Write-settings access is checked first. When it is present, the storage
                // permission step follows. When it is missing, the system settings detour runs and
                // onActivityResult resumes the flow. Notification and alarm below follow the same
                // path.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_WRITE_SETTINGS_RINGTONE, position);

                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_SETTINGS_RINGTONE, position);
                    }

                }

                return true;


            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                       requestRingtonePermission(PERMISSION_WRITE_SETTINGS_NOTIFICATION, position);

                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_SETTINGS_NOTIFICATION, position);
                    }
                }

                return true;


            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_WRITE_SETTINGS_ALARM, position);

                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_SETTINGS_ALARM, position);
                    }
                }

                return true;


            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Uses the same text format as the share menu item. The listening_to
                            // fallback with the app name applies when the built text is empty.
                            String text = buildNowPlayingText(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }

                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(sendIntent);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

                return true;


            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog reads it
                        // to start the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;


            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code from RequestCodes.next().
                        // PendingIntents with the same code and equal intents are merged, and
                        // extras do not make intents differ, so separate codes keep each row's
                        // play intent apart.
                        int itemId = RequestCodes.next();

                        Playlist servicePlaylist = playlist;
                        String title = audioItem.title;

                        int playerType = 3;

                        Intent playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", playerType);
                        if (servicePlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID",
                                    servicePlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio114355_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
                        }

                        // A nested PendingIntent for reloading the saved playlist travels with the
                        // play intent, next to the playlist id and the manager's action prefix.
                        Intent loadIntent = Radio114355_PlaylistManager.createLoadIntent(
                                this, "Radio114355_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        final PendingIntent pendingIntent = PendingIntent
                                .getService(this, itemId, playIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service downloads directly with the play intent
                            // attached. Otherwise a DOWNLOAD intent carries the uri, the autoplay
                            // flag and the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);

                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();

                            Analytics.trackEvent(ANALYTICS_ACTIVITY_TYPE, "Play", ANALYTICS_ACTIVITY_NAME);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                return true;


            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download without playback: a direct call when the cache service is
                        // bound, and otherwise a DOWNLOAD intent with autoplay off.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
                            startService(cacheIntent);

                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }

                return true;


            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                return true;


            // Groups 14 and 15 both just play the selected row.
            case 14:

            case 15:

                this.playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                Analytics.trackEvent(ANALYTICS_ACTIVITY_TYPE, "Play", ANALYTICS_ACTIVITY_NAME);
                return true;


            case 16:

                if (audioService != null && playlist != null) {
                    boolean servicePlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause is sent only when this row is the current one in the playlist the
                    // service is using. Otherwise the switch breaks out and the method still
                    // returns true.
                    boolean uiTrackAlreadyPlaying = servicePlaylistActive && playlist.isCurrentIndex(position);
                    if (uiTrackAlreadyPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                        return true;
                    }
                }
                break;


            case 17:

                if (audioService != null && playlist != null) {
                    boolean servicePlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean uiTrackAlreadyPlaying = servicePlaylistActive && playlist.isCurrentIndex(position);
                    if (uiTrackAlreadyPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;


            case 18:
                if (audioService != null && playlist != null) {
                    boolean notifyAdapter;
                    boolean servicePlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Resetting a row's progress to 0 also stops playback first when that row is
                    // the one playing. Rows redraw only when something changed.
                    boolean uiTrackAlreadyPlaying = servicePlaylistActive && playlist.isCurrentIndex(position);
                    if (uiTrackAlreadyPlaying) {
                        notifyAdapter = true;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }

                    } else if (audioCacheService != null) {
                        notifyAdapter = true;
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);

                    } else {
                        notifyAdapter = false;
                    }

                    if (notifyAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;


            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes the cached file directly when the cache service is bound, and
                        // otherwise through a DELETE intent carrying the uri.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);

                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }

                return true;


            default:

                return super.onContextItemSelected(item);
        }

        // Reached only when group 16 or 17 did not match the playing row, and the choice still
        // counts as handled.
        return true;
    }

    /***** End PlaylistAdapter.ContextMenuListener implementation *****/

}
