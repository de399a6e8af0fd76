/*
 * Runs a radio playlist screen: it lists the tracks in a RecyclerView and drives playback through
 * a bound AudioService, with an AudioCacheService for per-track downloads. On create it either
 * builds the playlist directly from resource arrays or asks Radio114326_PlaylistManager to load or
 * expand a saved JSON playlist, and PlaylistManagerReceiver installs the result when the manager
 * broadcasts it. onStart binds both services and registers three local receivers, and onStop
 * undoes all of that, so every UI path tolerates a null service or view. Player broadcasts update
 * the buttons, the elapsed time and a blinking pause indicator, and they start CacheSyncTask to
 * reconcile each row's cache state with the files on disk. Context and options menus lead to
 * ringtone setting (behind storage and write-settings permission flows), sharing, track-info
 * dialogs, downloads and playback commands.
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

public class Radio114326 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean cacheEnabled = true;
    /**
     * One instance shared by every Radio114326 activity; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog mechanism.
	 * ACTION_MANAGE_WRITE_SETTINGS is the request code given to startActivityForResult and matched
	 * again in onActivityResult.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	static final int ACTION_MANAGE_WRITE_SETTINGS = 50;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * -1 means the app name resource has not been resolved yet; onCreate fills it once, and share
	 * text falls back to that app name.
	 */
	int appNameResId = -1;

	/**
	 * Set when showRefreshAction runs before the options menu exists. onCreateOptionsMenu then
	 * expands the refresh item. Kept across recreation through the saved state.
	 */
	private boolean progressWanted;
	/**
	 * Decides whether the refresh menu item is kept; it is true when the playlist is expandable
	 * from resources.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshItem;
	/**
	 * Both hold the ringtone action in progress while a permission dialog or the system settings
	 * screen is open: the context menu group (1 ringtone, 2 notification, 3 alarm) and the row
	 * index. -1 means nothing is pending, and every outcome resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private LocalBroadcastManager localBroadcastManager;
	private TextView trackTitleView;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private TrackInfoLoader cacheObserver;
    /**
     * Created lazily and reused by showToast, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
	/**
	 * Feature switches that decide which context menu entries are added and acted on; only share
	 * is on by default.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
    private Playlist playlist;
    /**
     * True when the playlist must be expanded by the playlist manager rather than built directly.
     * It picks the load path in onCreate, the save in onStop and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;

	private AudioService audioService;
	/**
	 * serviceBound becomes true only in onServiceConnected, but bindRequested is set as soon as
	 * bindService is called. Together they stop onStart and playTrack from binding twice while a
	 * connection is still pending. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Flipped on each blink tick so the elapsed-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * True only on a fresh launch that did not come from the notification. Whichever of
	 * refreshList or onServiceConnected first sees both a playlist and a service consumes it and
	 * clears it.
	 */
	private boolean autoPlayPending;
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, read once in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
	 * precedence over autoPlayPending and is reset after one use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the AudioService binding. On connect it reconciles the screen's playlist with the
	 * one the service holds and then resolves any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceRef.get(), which may return null, so
			// each later step checks audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// The service may already be playing when the screen binds, so the title, time and
			// buttons are brought up to date before anything else.
			updatePlaybackUi();
            if (audioService != null
			&&  isPlayingCurrentPlaylist()
			&&  audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// Resumes the blinking elapsed time for a paused track of this playlist, just as
				// the Paused state broadcast does.
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}

            // Playlist handoff. A service with no or an empty playlist receives this one. If the
            // service already holds the same playlist, this screen adopts the service's instance
            // so that its current index and state show in the list, and the adapter is pointed at
            // it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}

                // Decided after the handoff, so samePlaylist reflects what the service now holds.
                // Example: autoPlayTrack 2 with a stopped service plays track 2, while a service
                // paused on this same playlist is left alone.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    // An explicit auto-play track takes precedence over a pending auto-play.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // As in refreshList, auto-play starts only when the service is stopped, or
                    // paused on another playlist.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

    private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Receives the AudioCacheService binding. Each connection repeats the switch to the shared
	 * cache data file and the preload of this screen's cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.preloadCache("Radio114326_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Dropped together with the binding, because it depends on the cache service.
			cacheObserver = null;
		}
	};

	/**
	 * The last text given to setTrackTitle. It survives view recreation through the saved state
	 * and is compared with the no_track string to decide whether a stopped player should blank the
	 * title.
	 */
	private String statusText;
    /**
     * Swatch and colours applied to the controls; applyToolbarTheme and onToolbarSwatchReady
     * overwrite the initial values.
     */
    private int toolbarSwatch;
    private int toolbarColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True while the track info dialog should be shown. The dialog's OK and cancel handlers clear
	 * it, it is saved across recreation, and onPrepareDialog fills the dialog only while it is
	 * set.
	 */
	boolean showingTrackInfo;
	/**
	 * Each tick toggles the elapsed-time view, so the time flashes while paused. Callers that stop
	 * it also force the view back to VISIBLE, because the last tick may have left it hidden.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Self-rescheduling position poll. It reposts itself every 1000 ms only while the service
	 * reports playing, so the chain ends by itself after pause or stop. It posts through the seek
	 * bar when one exists, otherwise through the time view, and onStop removes it from both.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int milliseconds = audioService.getPosition();
					// getPosition() returns -1 when there is no position. In that case the seek
					// bar still receives -1 while the text shows "0:00".
					if (milliseconds != -1) {
						seekBar.setProgress(milliseconds);
						setCurrentTimeText(TimeFormatter.format(milliseconds));
					} else {
						seekBar.setProgress(milliseconds);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int milliseconds = audioService.getPosition();
					if (milliseconds != -1) {
						setCurrentTimeText(TimeFormatter.format(milliseconds));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	/**
	 * Ringtones can only be set while external storage is mounted; startSetRingtone checks this
	 * first.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

    /**
     * A missing TelephonyManager counts as having telephony, so only a device that reports
     * PHONE_TYPE_NONE loses the ringtone entry.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Before Android M the WRITE_SETTINGS permission is granted at install time, so only M and
	 * later need the runtime check through Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

    /**
     * True only when the service is bound and holds the playlist shown here. Most playback UI
     * updates are gated on this, so playback started from another playlist does not change this
     * screen's controls.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows exactly one of play and pause. A request to show pause is downgraded when the service
     * is on another playlist. Example: showPause true while another screen's playlist plays
     * results in the play button showing. Buttons are looked up lazily because onStop does not
     * clear them but they may not exist yet.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton == null) {
        } else if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A row tap plays that row; negative positions are ignored. The analytics event is recorded
     * after playback has been requested.
     */
    @Override
    public final void onItemClick(int i) {
        if (i >= 0) {
            playTrack(i);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio114326");
        }
    }

    /**
     * Sets the playlist's current index first, so the list highlights the row even when nothing
     * can be played. Playback starts only when the adapter has an item at that index and the
     * service is bound. In that case the service receives this playlist, a play intent with the
     * track index is started, and the UI refreshes or a bind is requested.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(i);
        }

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The intent action and target class both come from the service instance itself, so
            // the start request reaches the same service class.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", i);
            startService(intent);

            // Clearing the cached view makes updatePlaybackUi fetch the now-playing text again,
            // because it only sets the title when this reference is null.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                // Binding with the play intent still lets onServiceConnected do the playlist
                // handoff and UI refresh once the service is up.
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Contents of the track info dialog. showTrackInfo writes them, onPrepareDialog reads them,
     * and they are saved and restored with the instance state. trackInfoScrollY is the description
     * scroll offset.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; a non-null value survives recreation so the fetch can
     * be started again.
     */
    AudioItem pendingItem;
    /**
     * The running info task. onDestroy and cancelling the progress dialog cancel it, and a
     * finished result clears it.
     */
    TrackInfoTask currentTask;
    /**
     * A live-stream URI for which no info query is made; isNewTrackInfoHtml compares against it.
     * It is volatile, so a write from another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
	private View trackInfoView;

	/**
	 * Takes RingtoneManager type values, not menu groups: 1 ringtone, 2 notification, 4 alarm. Any
	 * other value throws, so the alarm menu group 3 must be mapped to 4 before it gets here.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case 1:
			return getString(R.string.ringtone);
		case 2:
	        return getString(R.string.notification_sound);
		case 4:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
	}

	/**
	 * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)", and a remote item then gets " " plus its URI. An item without a
	 * title uses its URI alone. The result is always wrapped in the listening_to format string,
	 * even when the description is empty.
	 */
	private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    trackDescription = trackTitle + " (";
                    if (haveArtist) {
                        trackDescription += trackArtist;
                        if (haveAlbum) {
                            trackDescription += ", " + trackAlbum;
                        }
                        if (haveYear) {
                            trackDescription += ", " + trackYear;
                        }
                    } else if (haveAlbum) {
                        trackDescription += trackAlbum;
                        if (haveYear) {
                            trackDescription += ", " + trackYear;
                        }
                    } else if (haveYear) {
                        trackDescription += trackYear;
                    }
                    trackDescription += ")";
                } else {
                    trackDescription = trackTitle;
                }
                if (item.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            } else {
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

	/**
	 * ringtoneType is the context menu group (1, 2 or 3) and is also used as the permission
	 * request code. Without storage permission it asks, with a rationale dialog when Android says
	 * one should be shown, and returns; onRequestPermissionsResult finishes the job using
	 * pendingTrackIndex. With permission it maps group 3 to alarm type 4 and starts the ringtone
	 * service, then clears the pending state.
	 */
	private void setAudioWithPermission(int ringtoneType, int trackIndex) {
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;
		Context context = this;
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        showConfirmDialog(
		        	getString(R.string.file_save_permission_request),
		        	new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int option) {
						switch (option) {
						case DialogInterface.BUTTON_POSITIVE:
							// The saved pendingRequestCode is reused as the request code, so
							// onRequestPermissionsResult can tell which sound type was asked for.
							ActivityCompat.requestPermissions(Radio114326.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
		        }, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
		        });
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
			return;
		}

		// Any group other than 1, 2 or 3 leaves type at 0, and nothing is started.
		int type = 0;
		switch (ringtoneType) {
		case 1:
			type = 1;
			break;
		case 2:
			type = 2;
			break;
		case 3:
			type = 4;
			break;
		}

		if (type != 0) {
			startSetRingtone(trackIndex, type);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The same click listener serves both OK and Cancel; callers tell them apart by the button
	 * constant and treat everything except BUTTON_POSITIVE as a refusal. Back or an outside tap
	 * goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Called with fetched stream info and shows the result dialog. The dialog work is posted to
	 * the handler, which was created on the activity's thread, so the progress dialog is removed
	 * and the info dialog shown there. currentTask and pendingItem are cleared at once, so a later
	 * cancel of the progress dialog finds no task.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {

        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // Info that is the same object as StreamInfo.empty() is treated like null, and
                    // only the item title is shown.
                    if (info != null && info != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song title "Tune" give "Station",
                            // two line separators, then "Tune".
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online/offline from status (any non-zero counts as online),
                        // current and unique listeners, peak listeners, max listeners and bitrate.
                        shoutcast =  getString(
                                info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + separator + getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + separator + getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + separator + getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners)
                                + separator + getString(
                                R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Stream info has no artist, album or year, so those sections stay hidden in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top; only a recreated dialog
                    // restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The event label depends on whether the item's URI differs from lastBadHtml.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewTrackInfoHtml(item.uri)
                                    ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

	/**
	 * Background pass over every playlist item that reconciles the cache service's records with
	 * the files on disk and, when a service is bound, with the player's state. It returns a
	 * Boolean that is true if any record changed, and onPostExecute then redraws the list. The
	 * activity field must be set before execute, because doInBackground dereferences it straight
	 * away.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Radio114326 activity;

		@Override
		protected final Object doInBackground(Object... args) {
			boolean result = false;

			// Nothing can be checked without a playlist or a bound cache service; the result is
			// false.
			if (activity.playlist == null || activity.audioCacheService == null) {
				return result;
			}

			// With playback caching disabled every cached file is treated as missing below, so the
			// flags get cleared.
			boolean playbackEnabled = CacheSettings.isCacheEnabled();
			boolean transferEnabled = CacheSettings.isAutoDownloadEnabled();
			if (activity.audioService != null) {
				boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

				// When the service plays another playlist the empty item acts as a placeholder.
				// isCurrentItem is only ever used together with samePlaylist, so a match against
				// it has no effect.
				AudioItem currentItem = samePlaylist
					? activity.audioService.getCurrentItem()
					: AudioItem.empty();
				int count = activity.playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) break;
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) continue;
					String itemUri = item.uri;
					boolean isCurrentItem = item.isSameAs(currentItem);

					/*
					 * Check if cache state is valid and update or reset flags as necessary.
					 * Also start any queued download.
					 */

					boolean itemChanged = false;
					if (activity.audioCacheService.isItemKnown(itemUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                        // A record marked cached whose file is gone, or whose file cannot be used
                        // because caching is off, loses its cached flag.
                        if (cacheItem.cached) {
                            boolean fileExists = false;
                            if (playbackEnabled
									&& activity.audioCacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                fileExists = true;
                            }
                            if (!fileExists) {
								itemChanged = true;
                                activity.audioCacheService.setItemFlag(itemUri, false);
                            }
                        } else {
                            // A record in the DOWNLOADED state without the cached flag is set to
                            // cached when its file exists and reset to NONE otherwise. It counts
                            // as a change either way.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (playbackEnabled
										&& activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                    fileExists = true;
                                }
								itemChanged = true;
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(itemUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
							}
						}

                        CacheItem.CacheState itemStatus = cacheItem.state;
						// Queued items are downloaded only while auto-download is enabled and only
						// when they are downloadable and not live streams. Otherwise a row still
						// marked PLAYING or STREAMING that is not the service's current track (for
						// example after the player moved on) is set to STOPPED.
						if (transferEnabled && itemStatus == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								activity.audioCacheService.downloadFile(item.uri);
							}
						} else if ((itemStatus == CacheItem.CacheState.PLAYING
						         || itemStatus == CacheItem.CacheState.STREAMING)
								&& (!samePlaylist
						         || !isCurrentItem)) {
							itemChanged = true;
							activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
						}
					}

					/*
					 * Update status of current item to match playback state, if applicable.
					 */

					if (samePlaylist && isCurrentItem) {
						CacheItem.CacheState playbackStatus;
						if (activity.audioService.isPlaying()) {
							playbackStatus = activity.audioService.isStreaming()
									? CacheItem.CacheState.STREAMING
									: CacheItem.CacheState.PLAYING;
						} else if (activity.audioService.isPaused()) {
							playbackStatus = CacheItem.CacheState.PAUSED;
						} else {
							if (itemChanged) {
								result = true;
							}
							continue;
						}
                        activity.audioCacheService.setItemStatus(itemUri, playbackStatus);
						itemChanged = true;
					}

					if (itemChanged) {
						result = true;
					}
				}

			} else {

				// Without a bound player only the file checks run; no downloads are started and no
				// play states are touched.
				int count = activity.playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) break;
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) continue;
					String itemUri = item.uri;

					/*
					 * Check if cache state is valid and update or reset flags as necessary.
					 */

					boolean itemChanged = false;
					if (activity.audioCacheService.isItemKnown(itemUri)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
						if (cacheItem.cached) {
							boolean fileExists = false;
							if (playbackEnabled
									&& activity.audioCacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0
									&& new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
								fileExists = true;
							}
							if (!fileExists) {
								itemChanged = true;
								activity.audioCacheService.setItemFlag(itemUri, false);
							}
						} else {
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (playbackEnabled
										&& activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
									fileExists = true;
								}
								itemChanged = true;
								if (fileExists) {
									activity.audioCacheService.setItemFlag(itemUri, true);
								} else {
									activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
								}
							}
						}
					}

					if (itemChanged) {
						result = true;
					}
				}
			}

			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A task cancelled by onStop or replaced in onStop must not redraw the list.
			if (isCancelled()) return;
			// doInBackground returns a Boolean on every path, so the cast holds.
			if (((Boolean) result).booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Handles the row context menu. The item id is the row index and the group id selects the
	 * action: 1 to 3 set sounds, 4 shares, 6 shows info, 11 downloads with auto-play, 12
	 * downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 resets progress,
	 * 19 deletes the cached file. Only groups 1, 2, 3, 4 and 6 are added by
	 * onCreateItemContextMenu. Unknown groups and the id -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
			case 1:
				// The sound groups need both the feature switch and WRITE_SETTINGS. Without
				// WRITE_SETTINGS the user is first sent to the system settings screen, and
				// onActivityResult resumes the action.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
                    // Shares the row's description; without a playlist or item it shows an error
                    // toast and starts nothing.
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String shareText = describeTrack(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
										AppUtils.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
			case 6:
                if (playlist != null) {
                    // The local variable shadows the field and is copied into it, so
                    // onPrepareDialog for the progress dialog knows which item to query.
                    AudioItem pendingItem = playlist.getItem(trackIndex);
                    if (pendingItem != null) {
                        this.pendingItem = pendingItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
			case 11:
			    {
			        if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(trackIndex);
                        // Only downloadable items that are not live streams are offered for
                        // download.
                        if (downloadItem != null
                                && downloadItem.isDownloadable()
                                && !downloadItem.type.isLiveStream()) {
                            // Two separate request codes keep the two PendingIntents from matching
                            // each other or earlier ones, since PendingIntents with the same
                            // request code and an equal intent are reused.
                            int downloadRequestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String downloadTitle = downloadItem.title;
			                // A play request for this track that carries the index, player type 3,
			                // playlist id, manager prefix and optional title. It also carries a
			                // pending load of the saved playlist file, so that it can be started
			                // later through a PendingIntent without this screen.
			                Intent autoPlayIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY",
									null,
									this,
									AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX",
									trackIndex);
                            autoPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE",
									3);
                            if (playlist != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID",
										playlist.id);
                            }

                            autoPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio114326_PlaylistManager.getActionPrefix());
                            if (downloadTitle != null && !downloadTitle.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", downloadTitle);
                            }

							Intent loadPlaylistIntent = Radio114326_PlaylistManager.createLoadIntent(
									this,
									"Radio114326_playlist.json");
							PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(
									this,
									RequestCodes.next(),
									loadPlaylistIntent,
									0);
							autoPlayIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT",
									loadPlaylistPendingIntent);

                            PendingIntent intent = PendingIntent.getService(this,
									downloadRequestCode,
									autoPlayIntent,
									0);
                            if (intent != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // download request, with auto-play and the pending play intent, is
                                // delivered as a start intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(downloadItem.uri,
											false,
											true,
											intent);
                                } else {
                                    Intent serviceIntent = new Intent(
											"com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
                                            null,
											getApplicationContext(),
											AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI",
                                            downloadItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY",
                                            true);
                                    serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT",
                                            intent);
                                    startService(serviceIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio114326");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

			case 12:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(trackIndex);
					// Items that are missing, not downloadable or live streams are skipped.
					if (downloadItem == null
					||  !downloadItem.isDownloadable()
					||  downloadItem.type.isLiveStream()) {
					} else {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(downloadItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null) {
					// Cancelling needs the bound cache service; without it nothing happens.
					if (audioCacheService != null) {
						AudioItem downloadItem = playlist.getItem(trackIndex);
						if (downloadItem != null) {
							audioCacheService.cancelDownload(downloadItem.uri);
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrack(trackIndex);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio114326");
				break;
			case 16:
                // Pause and stop act only when the row is the service's current track on this
                // playlist, so other rows and other playlists are unaffected.
                if (audioService != null
                &&  playlist != null
                &&  playlist.isSamePlaylist(audioService.getPlaylist())
				&&  playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
                if (audioService != null
                &&  playlist != null
                &&  playlist.isSamePlaylist(audioService.getPlaylist())
				&&  playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
                if (audioService != null
                &&  playlist != null) {
					// Resets a track's saved progress to 0. For the track now playing, playback is
					// stopped first. Either way the list is redrawn, so the row shows the reset.
					boolean requiresListUpdate = false;
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						}
						requiresListUpdate = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						requiresListUpdate = true;
					}

					if (requiresListUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(trackIndex);
					if (downloadItem != null) {
						// Without a bound cache service the delete goes out as a start intent
						// carrying the item URI.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(downloadItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", downloadItem.uri);
							startService(downloadIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Every recognised group consumes the event, including ones whose conditions did
			// nothing.
			return true;
		}
		return super.onContextItemSelected(item);
	}

    /**
     * Builds a row's context menu, using the row index as each entry's item id so
     * onContextItemSelected can find the track again. An invalid index produces an empty menu. The
     * info entry is added only for an existing item, and the ringtone entry only on devices with
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                        trackIndex,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1,
                        trackIndex,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2,
                        trackIndex,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3,
                        trackIndex,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4,
                        trackIndex,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

	/**
	 * ringtoneType here is a RingtoneManager type (1, 2 or 4). Checks run in this order: storage
	 * mounted, playlist present, item present, not a live stream, and telephony for ringtones.
	 * Each failure shows a toast. On success the item, the playlist folder and the type go to
	 * SetRingtoneService.
	 */
	private void startSetRingtone(int ringtoneIndex, int ringtoneType) {
        AudioItem ringtoneItem = null;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(ringtoneIndex)) {
                    ringtoneItem = playlist.getItem(ringtoneIndex);
                }
                if (ringtoneItem != null) {
                    if (ringtoneItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
			            Intent intent = new Intent(this, SetRingtoneService.class);
			            intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			            intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			            startService(intent);
		            }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
            Toast.makeText(this, getString(
                            R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
		            Toast.LENGTH_LONG)
		            .show();
		}
	}

    /**
     * Applies the repeat mode to the service, to this playlist and to preferences. The mode is
     * stored by enum name because it is read back with valueOf. commit writes synchronously, so
     * the next read already sees the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both the screen's playlist and the service's playlist are updated, because they may be
     * different objects when the service plays something else. The stored name takes precedence in
     * getPlaylistMode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist audioServicePlaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = order;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored. One Toast is reused, so rapid toggles replace the text
     * rather than stacking.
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
	 * Preference file shared by the repeat and shuffle settings. The list position uses
	 * getPreferences, which is a separate per-activity file.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Saves the pending action and asks the user before opening the system WRITE_SETTINGS screen.
	 * The answer comes back through onActivityResult, which retries setAudioWithPermission;
	 * declining or cancelling clears the pending action.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

	    showConfirmDialog(
	    	getString(R.string.write_settings_permission_request),
	    	new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int option) {
				switch (option) {
				case DialogInterface.BUTTON_POSITIVE:
			        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			        // The package URI makes the settings screen open on this app's own toggle.
			        intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
			        startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS);
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
	    }, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
	    });
	}

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save
     * it. A playlist built from expander settings is published as the manager's current one before
     * the intent is started. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the refresh
     * progress shows until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev516441.app488490.Radio114326.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio114326_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio114326/radio_playlist_10";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();

		Playlist loadedPlaylist = pe.build();
		Radio114326_PlaylistManager.setCurrentPlaylist(loadedPlaylist);

        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio114326_track_files);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio114326_track_titles);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio114326_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio114326_track_types);
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME",
                "Radio114326_playlist.json");
        expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Scrolls back to the first fully visible row saved by saveListState; 0 when nothing was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

	/**
	 * Installs the current playlist in the list: the adapter is created once and afterwards only
	 * receives the new playlist. Then it resolves auto-play if the service is already bound;
	 * otherwise onServiceConnected does it. autoPlayTrack wins over autoPlayPending. Example:
	 * pending auto-play with the service paused on another playlist plays track 0, but paused on
	 * this playlist it does not.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    Radio114326.this,
				    Radio114326.this,
                    playlist,
                    R.layout.audio_list_row_radio114326);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so an explicit track also consumes a pending auto-play.
            autoPlayPending = false;
        }
    }

	/**
	 * Always yields "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

    /**
     * The manager reads the playlist to save from its static current playlist, so
     * setCurrentPlaylist has to come before startService.
     */
    private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev516441.app488490.Radio114326.PlaylistManager.action.SAVE",
				null,
				this,
				Radio114326_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME",
                "Radio114326_playlist.json");

		Radio114326_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
    }

	// Carries the service's current track and state over to a playlist that replaces the service's one.
	private void syncWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.ensureLoaded();
				// When the service's playlist matches the screen's current one, only the playback
				// state is copied below. A service playlist unrelated to the new one returns
				// early, and the service keeps what it plays.
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Finds the service's track in the new playlist. The service playlist's index
					// is trusted only if its item is the service's current item. Otherwise the
					// track is searched by identity, then by URI. Example: index 5 holding a
					// different item leads to indexOf, and if that gives -1, to indexOfUri.
					int itemIndex = audioPlaylist.getCurrentIndex();
					if (itemIndex == -1
							|| !AudioItem.areSame(audioPlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
						AudioItem audioServiceTrack = audioService.getCurrentItem();
						if (audioServiceTrack != null) {
							itemIndex = newPlaylist.indexOf(audioServiceTrack);
							if (itemIndex == -1) {
								itemIndex = newPlaylist.indexOfUri(audioServiceTrack.uri);
							}
						} else {
							itemIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(itemIndex)) {
						newPlaylist.setCurrentIndex(itemIndex);
					}
				}
				// The new playlist takes over the player's state, so the list shows the right
				// playing or paused marks.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also runs when the service had no playlist at all.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the title can be restored after
	 * recreation.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
	    if (trackTitleView == null) {
	    	trackTitleView = (TextView) findViewById(R.id.track_title);
	    }
	    if (trackTitleView != null) {
	    	trackTitleView.setText(titleText);
	    }
	}

	private void setCurrentTimeText(String timeText) {
	    if (timeCurrentView == null) {
	    	timeCurrentView = (TextView) findViewById(R.id.time_current);
	    }
	    if (timeCurrentView != null) {
	    	timeCurrentView.setText(timeText);
	    }
	}

	/**
	 * Refreshes the title, time and buttons only while the service plays this playlist. The title
	 * is fetched only when the cached view reference is null, which playTrack and onStop arrange.
	 * The position poll is removed and posted again, so only one chain runs.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int milliseconds = audioService.getPosition();
				setCurrentTimeText(
					milliseconds != -1
					? TimeFormatter.format(milliseconds)
					: "0:00");
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        // Only the write-settings request is handled here; the base class still receives every
        // result.
        switch (requestCode) {
		case ACTION_MANAGE_WRITE_SETTINGS:
			// Permission granted in the settings screen: the saved action is retried, which may
			// still ask for storage permission next. Refusal drops the pending action.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
        }
		super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * color -1 means the text colour of the toolbar theme is used. If the theme attribute is
	 * missing, toolbarColor keeps its previous value. The accent comes from the theme when
	 * possible, otherwise it equals the toolbar colour. The play, pause and stop icons and both
	 * text views are then tinted.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme == 0) {
			} else {
				toolbarColor = ThemeUtils.getTextColor(
					ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			toolbarColor = color;
		}

		accentColor = toolbarColor;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme == 0) {
		} else {
			accentColor = ThemeUtils.getAccentColor(
				ThemeUtils.getThemedContext(this, theme),
				toolbarColor);
		}

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Receives the playlist manager's answers to the load, expand and save requests sent by this
	 * screen.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            if ("com.mivorio.dev516441.app488490.Radio114326.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: true when the service has no
				// playlist or still holds the old one of this screen. In that case it is switched
				// to the new one below.
				boolean playlistChanged = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode defaults to "OFF"; an unknown stored name makes valueOf throw.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode playMode = getPlaylistMode();
                Playlist newPlaylist = Radio114326_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    // Syncing first hands the new playlist to the service, so refreshList's
                    // auto-play check then sees it as the same playlist.
                    syncWithService(playlist);

                    refreshList();

					// The loaded playlist is saved back at once through the manager.
					savePlaylist();

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null
                    &&  isPlayingCurrentPlaylist()
					&&  audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					}
				}
            } else if ("com.mivorio.dev516441.app488490.Radio114326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app488490.Radio114326.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same takeover as for a loaded playlist, except there is no save here, because
				// the expand request already asked the manager to save afterwards. The refresh
				// progress is hidden even when no playlist arrived.
				boolean playlistChanged = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode playMode = getPlaylistMode();
                Playlist newPlaylist = Radio114326_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;

                    syncWithService(playlist);

                    refreshList();

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
				}

				hideRefreshAction();

            } else if ("com.mivorio.dev516441.app488490.Radio114326.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev516441.app488490.Radio114326.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING has an
                // effect, which is ending the refresh progress.
                String statusName = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
	 * Mirrors player broadcasts on this screen. It ignores all of them while the service is
	 * unbound or plays another playlist.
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
				// Stopped: seek bar and time go back to zero, play shows, and the blink ends with
				// the time visible. The title is blanked unless it already shows no_track.
				case Stopped:
	                if (seekBar == null) {
	                    seekBar = (SeekBar) findViewById(R.id.seekbar);
	                }
	                if (seekBar != null) {
	                	seekBar.setProgress(0);
	                }
					setCurrentTimeText("0:00");
	                updatePlayPauseButtons(false);
					if (blinkHandler != null
					&&  timeCurrentView != null) {
						blinkHandler.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
	                if (statusText != null
                    && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
	                }
					break;
				// Preparing already shows pause and the now-playing title, and the time starts
				// from "0:00".
				case Preparing:
	                if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkHandler != null
					&&  timeCurrentView != null) {
						blinkHandler.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
	                if (seekBar != null) {
	                    seekBar.setProgress(0);
	                }
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updatePlaybackUi();
	                updatePlayPauseButtons(true);
					if (blinkHandler != null
					&&  timeCurrentView != null) {
						blinkHandler.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused: play shows and the elapsed time starts blinking.
				case Paused:
	                updatePlayPauseButtons(false);
					if (blinkHandler != null) {
						blinkHandler.start();
					}
					break;
				default:
					break;
				}

                // The rows' cache states follow the player.
                cacheSyncTask = new CacheSyncTask();
                // Each state change starts a new task; cacheSyncTask keeps only the latest one,
                // and that is the one onStop cancels.
                cacheSyncTask.activity = Radio114326.this;
                cacheSyncTask.execute();

                /*
                 * Notify adapter for change to current item.
                 */

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redrawn at once for the now-playing marks; the task redraws again later if cache
                // records changed.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

			} else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
        			// A missing position extra counts as 0.
        			int milliseconds = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
    				seekBar.setProgress(milliseconds);
    				setCurrentTimeText(TimeFormatter.format(milliseconds));
                } else {
        			int milliseconds = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
    				setCurrentTimeText(TimeFormatter.format(milliseconds));
                }
			} else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A stopped player blanks a real title instead.
				// Example: title "Song" after stop becomes "", while a title already equal to
				// no_track is set again unchanged.
				if (nowPlaying == null || nowPlaying.length() == 0) {
				    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
				        && statusText != null
				        && !statusText.equals(getString(R.string.no_track))) {
				    nowPlaying = "";
                }
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
				// An error message, when present, replaces the title.
				String errorNowPlaying = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
				if (errorNowPlaying != null) {
				     setTrackTitle(errorNowPlaying);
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

			if ("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play hands this playlist to the service and plays its current
	 * index, or 0 without a playlist. Pause and stop go to the service whatever it plays. Previous
	 * and next go to the service only when it plays this playlist; otherwise they move this
	 * screen's selection and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
		} else {
			int id = view.getId();
			if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio114326");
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
                if (isPlayingCurrentPlaylist()) {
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
                if (isPlayingCurrentPlaylist()) {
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
                // The shuffle button toggles the mode getPlaylistMode resolves and shows a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
			} else if (id == R.id.indicator_repeat) {
                // The repeat button cycles through the stored mode: OFF, then ONE_TRACK, then
                // ALL_TRACKS, then OFF again.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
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
	}

	/**
	 * Supplies the layout to the base activity.
	 */
	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Sets up the screen and starts loading the playlist. Order matters: the controls stub is
	 * inflated before the buttons are looked up, and the list exists before any playlist is
	 * installed. Saved state, if any, is restored before the load decision, because it can change
	 * the maximum age of the saved playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		boolean showingPending = false;
		boolean fromNotification = false;
        setToolbarTitle(R.string.Radio114326_activity_title);

		// The radio controls are inflated into the stub; if inflation returns null the stub is
		// hidden.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(-1);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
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
		// The recycler view must exist in the layout; no null check follows.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

		/*
		 * Restore UI state.
		 */

		if (savedInstanceState != null) {
			// showingPending is true when the info dialog was open or an info fetch was under way;
			// a pending item makes the fetch start again.
			showingPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingPending = true;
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

			progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        Intent intent = getIntent();
        // Intent extras are read only on a first creation, so a rotation does not auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the notification gives false, a plain first launch gives
        // true, and any recreation gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        /*
         * Set up list.
         */

        if (Radio114326_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, 
                        R.array.Radio114326_track_types, 
                        R.array.Radio114326_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio114326_PlaylistManager.isExpanding(this)) {
            	showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                    this, 
                    R.array.Radio114326_track_types, 
                    R.array.Radio114326_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // A saved playlist is reused for up to a day, unless track info is being shown.
                long requestedAgeMilliseconds = 24*60*60*1000;
				if (showingTrackInfo || showingPending) {
					requestedAgeMilliseconds = 0;
				}

                Intent loadIntent = new Intent(
                        "com.mivorio.dev516441.app488490.Radio114326.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio114326_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME",
                        "Radio114326_playlist.json");
                // 24*60*60*1000 = 86,400,000 ms, which fits in an int before it is widened to
                // long; 0 while track info is shown.
                loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS",
					requestedAgeMilliseconds);
                startService(loadIntent);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once, without the playlist manager.
                Playlist.PlaylistExpander playlistExpander
                        = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio114326/radio_playlist_10";
                Playlist.PlaylistExpander resourceExpander
                        = playlistExpander
                        .fromResources(this, 
                            R.array.Radio114326_track_files, 
                            R.array.Radio114326_track_titles,
                            R.array.Radio114326_track_descriptions,
                            R.array.Radio114326_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();

                playlist = resourceExpander.build();
                refreshList();
            }
        }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme for theme colours until onToolbarSwatchReady supplies real
		// ones.
		applyToolbarTheme(-1);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are refreshed on return only for expandable playlists.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	/**
	 * Share is always forced into the toolbar when enabled. The refresh item is kept only when a
	 * refresh can happen, and a progress request made before the menu existed is applied now that
	 * refreshItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

		// Passes the inflater and true to the base class overload, which finishes building the
		// menu.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch and stops the blink; the service was already unbound in onStop,
	 * so only the reference is dropped.
	 */
	@Override
	public void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		if (blinkHandler != null) {
			blinkHandler.stop();
		}
		audioService = null;
		super.onDestroy();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean doneWithThis = true;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
	        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	break;
        case R.id.refresh:
            // The list position is saved before the playlist is rebuilt.
            saveListState();
            expandPlaylist();

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio114326");

			Analytics.trackEvent("Radio", "Refresh", null);

            break;
        // Without a playlist the repeat items fall through to the base class.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                doneWithThis = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                doneWithThis = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                doneWithThis = false;
            }
            break;
        case R.id.share:
            {
				String shareText = "";
				String nowPlaying = null;
				AudioItem nowPlayingItem = null;
				// The share text prefers the service's now-playing text, unless it is empty or
				// no_track, with a remote item's URI appended. Without a current service track it
				// uses the playlist's current item. With nothing at all it uses the app name.
				if (audioService != null && audioService.hasCurrentTrack()) {
					nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += nowPlayingItem.uri;
                    }
                } else if (playlist != null
                		&& playlist.getCurrentIndex() != -1) {
                	shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
            }
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // The shuffle items also reach the base class, because doneWithThis stays false.
            doneWithThis = false;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            doneWithThis = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        default:
            doneWithThis = false;
            break;
        }
        return doneWithThis || super.onOptionsItemSelected(item);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Creates the two dialogs once; later showDialog calls go through onPrepareDialog. The info
	 * view is kept in a field so onPrepareDialog and onSaveInstanceState can read it. Cancelling
	 * the progress dialog cancels the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			result = new AlertDialog.Builder(this)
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
			    })
			    .create();
			break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            result = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // A cancel with no running task leaves the dialog for the base handling.
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        default:
            result = super.onCreateDialog(id);
            break;
		}
		return result;
	}

	/**
	 * Runs every time a dialog is shown. For the info dialog it fills the fields. For the progress
	 * dialog it starts the fetch, so showing DIALOG_GETTING_TRACK_INFO is what triggers the query.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section (artist, album, year, stream info, description) shows its heading,
			// divider and text only when its value is non-empty; otherwise all three are hidden.
			if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String titleString = trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    titleText.setText(titleString);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView
                                = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // a saved offset would otherwise be cut to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
			}
			break;
        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem record = pendingItem;
            // Live streams use StreamInfoTask, files bundled as assets use AssetInfoTask, and
            // anything else uses UrlInfoTask on the URI. The running task is kept in currentTask
            // so it can be cancelled.
            if (record != null) {
                if (record.type.isLiveStream()) {
                    // Live streams are queried through StreamInfoTask unless this URI equals
                    // lastBadHtml. In that case empty info is shown at once.
                    if (isNewTrackInfoHtml(record.uri)) {
                        pendingItem = record;
                        StreamInfoTask.Callback listener = new Radio114326_TrackInfoLoadListener(this, record);

                        StreamInfoTask shoutcastTask = new StreamInfoTask(listener);
                        currentTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{record.uri});
                        return;
                    }
                    showTrackInfo(record, StreamInfo.empty());
                    return;
                }

                pendingItem = record;
                MetadataCallback metadataListener = new Radio114326_MediaMetadataCallback(this, record);

                // Asset paths are prefixed with the playlist folder when one is set. Example:
                // folder "music" and uri "a.mp3" open "music/a.mp3".
                if (record.isAsset()) {
	                AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
	                currentTask = assetTask;

	                try {
	                	String uri = record.uri;
	                	String folder = playlist != null ? playlist.folder : null;
	                	String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
	                	assetTask.execute(getAssets().openFd(path));
	                    return;
	                } catch (IOException re) {
	                    re.printStackTrace();

	                    currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
			                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Analytics.trackEvent("Radio", "Show Track Info", "Error");
                                }
                            });
                        }
                        return;
	                }
                }

                UrlInfoTask htmlTask = new UrlInfoTask(metadataListener);
                currentTask = htmlTask;
                htmlTask.execute(new String[]{record.uri});

                return;
            }
            // With no item there is nothing to fetch. Removal goes through the handler, so the
            // dialog is removed after the showDialog call preparing it has finished.
            if (handler != null) {
                final int dialogId = id;
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(dialogId);
                    }
                });
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            break;
		}
	}

	/**
	 * False for a null URI or the one stored in lastBadHtml.
	 */
	private boolean isNewTrackInfoHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * The list position is saved on every pause, so restoreListPosition finds it after any return.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Request codes 1 to 3 are the context menu groups passed as request codes in
	 * setAudioWithPermission; group 3 maps to alarm type 4. Pending state is cleared for every
	 * code, including ones handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match those read in onCreate. The description scroll offset is read from the live view
	 * only while the info dialog is showing; otherwise the key is left out and onCreate falls back
	 * to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWanted);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player (START action, player type 3) unless a bind is already pending, and binds
	 * the cache service. It registers the three local receivers, which therefore only get
	 * in-process broadcasts. The UI update at the end does nothing until the service is connected.
	 */
	@Override
	public void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound stores bindService's return value, so a failed bind is not unbound later;
            // the connection callback sets it true again.
            cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            //noinspection ConstantConditions
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            //noinspection ConstantConditions
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
		}

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114326.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114326.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114326.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app488490.Radio114326.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            //noinspection ConstantConditions
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
	 * the sync task, unbinds both services, unregisters the receivers and stops the position poll.
	 * Cached title and seek views are dropped, so they are looked up again on return.
	 */
	@Override
	public void onStop() {
		super.onStop();

        if (playlistExpandable) {
            if (!Radio114326_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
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
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
	}

    /**
     * A swatch of -1 leaves the controls' background as it is; themeColor goes to
     * applyToolbarTheme, where -1 means the theme's colour is used.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
            LinearLayout musicControls
                    = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarTheme(themeColor);
    }

	/**
	 * Saves the first fully visible row; -1 (no row fully visible) is stored as 0. With a
	 * playlist, its playback state name and current index are saved too.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * Shuffle mode resolution: the stored preference first, then this playlist's mode, then the
	 * service's mode, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
        // The mode chosen from the menu (setPlaylistMode) comes first.
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // An unknown stored name makes valueOf throw.
        Playlist.ShuffleMode playlistMode = (storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null);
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

	@Override
	protected boolean isParentReachable() {
        // The check is delegated to the shared static checker.
        return parentChecker.isReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio114326_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names are read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Collapses the refresh item's action view when the menu exists, and always withdraws a
	 * deferred progress request.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWanted = false;
	}

	// Without a menu item yet, the progress is shown once the options menu is created.
	private void showRefreshAction() {
		// Expanding now clears the flag, so onCreateOptionsMenu does not expand the item a second
		// time.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWanted = false;
		} else {
			progressWanted = true;
		}
	}
}
