/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls. Playback runs in a
 * bound AudioService, and a bound AudioCacheService keeps a cache state for each track. The
 * playlist is either built at once from resource arrays or loaded and expanded by a
 * PlaylistManager service, whose local broadcasts replace the playlist field and pass it on to the
 * audio service. onStart binds both services and registers three receivers, and onStop undoes all
 * of it, so those fields are only live between the two calls. A pending auto-play is used once, by
 * onServiceConnected or by refreshPlaylistAdapter, whichever first finds both a playlist and a
 * service.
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

public class Shoutcastradio_1580736672_e0a54a6668 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether a parent screen is reachable
	 * under the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Set in onCreate only for a fresh start that did not come from a notification.
	 * onServiceConnected or refreshPlaylistAdapter clears it once it has been handled, so playback
	 * starts at most once per launch.
	 */
	private boolean shouldAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retained;
	/**
	 * Whether the resource track arrays must be expanded by the PlaylistManager. onCreate uses it
	 * to choose between a service load and a direct build. It also gates saving in onStop and the
	 * ad refresh in onRestart, and it is kept across recreation through the saved bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Track index taken from the launch intent's AutoPlayTrack extra. -1 means none is pending,
	 * and it is reset to -1 as soon as it has been used.
	 */
	private int autoPlayTrack = -1;

	// Views that are displayed on screen:

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The options-menu refresh item. It is non-null only after onCreateOptionsMenu has run with
	 * needRefresh set, and expanding its action view shows refresh progress.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that refresh progress was asked for before the menu existed, so onCreateOptionsMenu
	 * can show it once refreshItem is found. It is saved in the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu. onCreate sets it only for an expandable
	 * playlist.
	 */
	private boolean needRefresh;

	// State information:
	boolean showingTrackInfo;
	/**
	 * These fields hold the text of the track-info dialog (id 2). showTrackInfo fills them,
	 * onPrepareDialog reads them, and onSaveInstanceState saves them so the dialog content
	 * survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while the progress dialog (id 3) is up. It is parcelled
	 * into the saved state, and on restore its presence alone marks the info as pending.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, kept so that cancelling the progress dialog or onDestroy can
	 * cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * isNewBadHtml compares item URIs against this value, which is carried through the saved
	 * bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog(2) and filled by
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. onSaveInstanceState reads it from the scroll view,
	 * onPrepareDialog applies it again, and showTrackInfo resets it to 0 for each new info.
	 */
	int trackInfoScrollY;
	private TrackInfoLoader trackInfoLoader;

	/**
	 * Keys for the instance-state bundle, plus AUTO_PLAY_TRACK, which names the launch intent
	 * extra.
	 */
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. This is the maximum playlist age sent with the LOAD
	 * request when onCreate allows an automatic refresh.
	 */
	private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

	/**
	 * The list this screen shows. PlaylistManager broadcasts replace it whole, and
	 * onServiceConnected can swap in the service's own instance, so no code should keep an older
	 * reference to it.
	 */
	private Playlist playlist;
	/**
	 * Set from the binder in onServiceConnected; most paths check it for null before use.
	 */
	private AudioService audioService;
	/**
	 * serviceBound follows the connection callbacks. bindRequested stops a second bindService
	 * while a bind is still in flight, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	// broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is created and registered with localBroadcastManager in onStart, then
	 * unregistered and nulled in onStop, so a null field means not registered.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private LocalBroadcastManager localBroadcastManager;

	// Ringtone permission management
	private int pendingRequestCode = -1;
	/**
	 * Holds the context-menu request (1 ringtone, 2 notification, 3 alarm) and its track index
	 * across the permission or settings round trip. -1 in both means nothing is pending.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Resolved in onCreate, where -1 means not yet resolved. It is used to fetch the app name for
	 * the fallback share text.
	 */
	private int iconResId = -1;
	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * The latest cache sync task. A STATE_CHANGED broadcast starts a new one each time, and onStop
	 * cancels the current one.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Reused, so showToast calls that follow each other replace the text of one toast instead of
	 * queueing several.
	 */
	private Toast toast = null;

	/**
	 * Views are looked up lazily by the setters below whenever the field is null. onStop nulls
	 * titleText and seekBar so they are found again after a restart.
	 */
	private TextView titleText;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeText;
	private SeekBar seekBar;
	/**
	 * applyThemeColors overwrites primaryColor, and accentColor starts there from primaryColor.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	private int toolbarColor;

	/**
	 * These flags decide which context-menu items onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them. The header share action follows showShareAction.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Blinking time display
	private boolean blinkVisible = false;
	/**
	 * Each tick flips timeText between visible and invisible, so the time display blinks while
	 * playback is paused. blinkVisible starts false, so the first tick hides the text, and
	 * stopTimeBlink forces it visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeText != null) {
				if (blinkVisible) {
					timeText.setVisibility(View.VISIBLE);
				} else {
					timeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// For tracking screen rotation.
	private int rotation = -1;

	// Resuming state information
	private static final String LIST_INDEX = "listIndex";
	/**
	 * Keys in the player preferences file; both hold enum constant names written with name() and
	 * read back with valueOf.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Created with the activity, so it posts to the main thread. It moves track-info results and
	 * error toasts there.
	 */
	private final Handler handler = new Handler();

	/**
	 * "Radio".toLowerCase() gives "radio", so this returns "radio_event".
	 */
	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * On connect it takes the service from the binder, refreshes the controls, and restarts the
	 * blink if the service is paused on this playlist. It then reconciles the two playlists and
	 * uses up any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			syncPlaybackUi();

			if (audioService != null && isPlaybackActive()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			// If the service has no playlist, give it this activity's playlist.
			// If it already plays the same playlist, adopt the service's copy.
			if (Shoutcastradio_1580736672_e0a54a6668.this.playlist != null && audioService != null) {
				// This local shadows the field; the field is reached through the qualified this.
				Playlist playlist = audioService.getPlaylist();
				if (playlist == null || playlist.size() == 0) {
					audioService.setPlaylist(Shoutcastradio_1580736672_e0a54a6668.this.playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (Shoutcastradio_1580736672_e0a54a6668.this.playlist.isSamePlaylist(playlist)) {
					Shoutcastradio_1580736672_e0a54a6668.this.playlist = playlist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					// The adapter follows the swap so its rows render from the adopted instance.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}

				// An explicit AutoPlayTrack wins over the default of track 0. Both flags are
				// cleared so refreshPlaylistAdapter cannot start playback a second time. As there,
				// only a stopped service, or one paused on a different playlist, is started.
				boolean isSame = Shoutcastradio_1580736672_e0a54a6668.this.playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					shouldAutoPlay = false;
				} else if (shouldAutoPlay) {
					if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
						playTrack(0);
					}
					shouldAutoPlay = false;
				}
			}
		}

		// Only serviceBound flips here; audioService keeps its last value.
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Switches the cache service to the shared audio_cache.dat file, then preloads this screen's
	 * own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.switchCurrentFile("audio_cache.dat");
			cacheService.preloadCache("Shoutcastradio_1580736672_e0a54a6668_cache.dat");
		}

		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;

			trackInfoLoader = null;
		}
	};

	/**
	 * True only when the bound service holds a playlist that isSamePlaylist matches to this
	 * screen's. UI updates and the audio receiver use it to ignore playback that belongs to other
	 * playlists.
	 */
	private boolean isPlaybackActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Pulls state from the service: the title (only when titleText is null, such as after onStop
	 * or playTrack cleared it), the elapsed time, the once-a-second progress poll, and the
	 * play/pause buttons.
	 */
	private void syncPlaybackUi() {
		// Only reflect the service state when it plays this activity's playlist.
		if (audioService != null && isPlaybackActive()) {
			if (audioService.hasCurrentTrack()) {
				if (titleText == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				// A position of -1 is treated as no position and shown as 0:00; any other value is
				// formatted by TimeFormatter.
				setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeText != null) {
					// Removing first leaves a single pending poll. Without it, repeated syncs
					// would stack several updaters that together tick more often than once a
					// second.
					timeText.removeCallbacks(progressUpdater);
					timeText.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Shows exactly one of play and pause. Pause shows only when playing is true and this screen's
	 * playlist is the one the service holds.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playbackActive = (playing && isPlaybackActive());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playbackActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playbackActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Makes position the current index, gives the playlist to the service and starts its play
	 * action with the track index. It binds here if not yet bound, or syncs the controls at once
	 * if already bound.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// Nothing is sent unless the adapter yields an item at this position and the service is
		// bound; the current index is set either way.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem currentItem = (adapter != null) ? adapter.getItem(position) : null;
		if (currentItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", position);
			startService(serviceIntent);

			// Cleared so that syncPlaybackUi finds the view again and writes the new track's
			// now-playing text into it.
			titleText = null;

			// startService has already started the play action. bindService is only added when no
			// binding exists, and its connection callback then syncs the UI.
			if (!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}

	/**
	 * Polls the service once a second while it plays, updating the seek bar (when present) and the
	 * time text. It reposts itself only while isPlaying is true, so a pause or stop ends the loop
	 * until syncPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeText.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Saves the list scroll position and the playback state to the shared preferences
	 */
	private void saveListState() {
		// Writes to the activity's private preferences (getPreferences), not the shared player
		// preferences file, together with the playlist's state name and current index.
		if (layoutManager != null) {
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is completely
			// visible, for example with an empty list, so 0 is stored instead.
			if (firstPosition == RecyclerView.NO_POSITION) {
				firstPosition = 0;
			}

			SharedPreferences settings = getPreferences(0);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, firstPosition);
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
	 * Restores the list scroll position from shared preferences
	 */
	private void restoreScrollPosition() {
		SharedPreferences settings = getPreferences(0);
		if (settings != null) {
			// Defaults to 0, the top of the list, when nothing has been saved yet.
			int index = settings.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Returns the shuffle mode to use for the playlist
	 * @return the playlist mode
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// The order chosen from the menu (setShuffleMode) comes first.
		String storedMode = getPlayerPreferences().getString(PLAYLIST_MODE, null);
		// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
		// constant. Without a stored value, the order is the playlist's mode, then the service's
		// mode, then SEQUENTIAL.
		Playlist.ShuffleMode mode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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
	 * Builds the share text for one item. For example, title "Song", artist "A", year "1999" and
	 * no album give "Song (A, 1999)". Title "Song" with album "LP" and year "1999" gives "Song
	 * (LP, 1999)", and a bare title stays "Song". The result is always passed through the
	 * listening_to format.
	 */
	private String describeItem(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				trackInfo = title;
				if (hasArtist || hasAlbum || hasYear) {
					trackInfo = trackInfo + " (";
					if (hasArtist) {
						trackInfo = trackInfo + artist;
						if (hasAlbum) {
							trackInfo = trackInfo + ", " + album;
						}
						if (hasYear) {
							trackInfo = trackInfo + ", " + year;
						}
					} else {
						if (hasAlbum) {
							trackInfo = trackInfo + album;
							if (hasYear) {
								trackInfo = trackInfo + ", " + year;
							}
						} else {
							if (hasYear) {
								trackInfo = trackInfo + year;
							}
						}
					}
					trackInfo = trackInfo + ")";
				}

				// Remote items add a space and their URI after the description, so the shared text
				// includes where the track comes from.
				if (item.isRemote()) {
					if (trackInfo.length() > 0) {
						trackInfo = trackInfo + " ";
					}
					trackInfo = trackInfo + item.uri;
				}
			} else {
				// An untitled item falls back to its raw uri. With no uri either, trackInfo stays
				// empty before it is formatted.
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * Named preferences file that holds the persisted shuffle and repeat choices read by
	 * getPlaylistMode, repeatToggle and the playlist receiver.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", 0);
	}

	/**
	 * Applies the mode both to this screen's playlist and to whatever playlist the service holds,
	 * even a different one. It then persists the choice and toasts msg when it is non-empty; the
	 * menu items pass null so no toast appears.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text still reaches the saved
	 * state and the Stopped checks in the receiver.
	 */
	private void setTrackTitle(String msg) {
		statusText = msg;
		if (titleText == null) {
			titleText = (TextView)findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(msg);
		}
	}

	private void setTimeText(String msg) {
		if (timeText == null) {
			timeText = (TextView)findViewById(R.id.time_current);
		}
		if (timeText != null) {
			timeText.setText(msg);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void startTimeBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopTimeBlink() {
		if (blinker != null && timeText != null) {
			blinker.stop();
			timeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks that a file exists on disk at the cache service's path for the name. It returns false
	 * when no cache service is bound or the name is null or empty.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Settings.System.canWrite exists only from API 23, so older devices are treated as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE rules out setting a
	 * ringtone.
	 */
	private boolean hasVoiceTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Stores the request, then asks for confirmation before opening the system write-settings
	 * screen for this package. onActivityResult continues the request if the permission was
	 * granted. A negative answer, any other button or a cancel drops it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										i.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
										startActivityForResult(i, REQUEST_WRITE_SETTINGS);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							},
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
								}
							});

	}

	/**
	 * If storage permission is already granted, it sets the sound at once. Otherwise it asks the
	 * user, first through an explanation dialog when the platform says a rationale is due.
	 * requestCode is reused as the permission request code so onRequestPermissionsResult can map
	 * it back to a type.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode is read when the button is pressed
										// and still holds requestCode unless a later request has
										// replaced it.
										ActivityCompat.requestPermissions(
												Shoutcastradio_1580736672_e0a54a6668.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Codes 1, 2 and 3 map to ringtone, notification and alarm, the same mapping the
			// context-menu groups and onRequestPermissionsResult use.
			switch (requestCode) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks in this order: external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and voice telephony is present (for the ringtone type only).
	 * The first failed check shows its toast. On success, item, folder and type go to
	 * SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int type) {

		if (isExternalStorageMounted()) {

			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasVoiceTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {

							Intent serviceIntent = new Intent(Shoutcastradio_1580736672_e0a54a6668.this, SetRingtoneService.class);
							serviceIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);

						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						// ringtoneTypeName throws for any type other than the three
						// RingtoneManager constants, and every caller in this class passes one of
						// them.
						Toast.makeText(this,
										getString(R.string.unable_to_set_live_stream,
												ringtoneTypeName(type)),
										Toast.LENGTH_LONG)
								.show();

					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		}
		else {
			Toast.makeText(this,
							getString(R.string.unable_to_set_no_external_storage,
									ringtoneTypeName(type)),
									Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. The current mode is read from the player
	 * preferences, defaulting to OFF, not from the playlist.
	 */
	private void repeatToggle() {
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString(REPEAT_MODE, "OFF"));

		switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
		}
	}

	/**
	 * Any mode other than SEQUENTIAL counts as on, so the toggle always returns to SEQUENTIAL from
	 * it.
	 */
	private void shuffleToggle() {
		if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		} else  {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
	}

	/**
	 * The SAVE intent carries only the file name. The playlist goes through the manager's static
	 * cached slot, which is set just before the service starts.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent(
				"com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.action.SAVE",
				null, this, Shoutcastradio_1580736672_e0a54a6668_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME",
								"Shoutcastradio_1580736672_e0a54a6668_playlist.json");

		Shoutcastradio_1580736672_e0a54a6668_PlaylistManager.setCachedPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Sets repeat on the service for whatever it holds and on this playlist, then persists it for
	 * repeatToggle and the playlist receiver to read.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Fills the manager's cached slot with a playlist built from the expander settings, then sends
	 * EXPAND with the four resource array ids and asks for the result to be saved under the
	 * playlist file name. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * hides it.
	 */
	private void requestPlaylistExpand() {
		Intent serviceIntent = new Intent(
				"com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Shoutcastradio_1580736672_e0a54a6668_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Shoutcastradio_1580736672_e0a54a6668/radio_playlist_48";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Shoutcastradio_1580736672_e0a54a6668_PlaylistManager.setCachedPlaylist(expander.build());

		serviceIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1580736672_e0a54a6668_track_files);
		serviceIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1580736672_e0a54a6668_track_titles);
		serviceIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1580736672_e0a54a6668_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1580736672_e0a54a6668_track_types);
		serviceIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Shoutcastradio_1580736672_e0a54a6668_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		showRefreshAction();
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the
	 * current track and playback state when the service already plays it.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without both a service and a new playlist. If the service already holds
		// a playlist, the current track and state are carried over before the new list replaces
		// it.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// When the service's list does not match this screen's playlist field but
				// isSamePlaylist holds for the new one, the current track is carried over. An
				// unrelated service playlist makes the method return and leaves the service as it
				// is.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept if it still points at the service's current
					// item. Otherwise the item is looked up in the new list, first by identity and
					// then by URI. For example, if the current item now sits at 5, index becomes
					// 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's state so the new list and the service agree on playing,
				// paused or stopped.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached when the service had no playlist, when it matched, or after a carry-over;
			// only the early return skips it.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml; null never counts as new.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Receives the fetch result and clears the pending fetch at once. The dialog work is posted to
	 * the main thread through handler: the progress dialog (3) is removed and the info dialog (2)
	 * is shown. Artist, album and year are set empty here, so only title, station and description
	 * sections can appear.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					String stationInfo;
					// Compared by reference with the empty() value that callers pass when no
					// stream info came back. A station name is shown only when the info differs
					// from it.
					if (info != null && info != StreamInfo.empty()) {
						String separator = System.getProperty("line.separator");

						String stationName = info.getSongTitle();
						// With a song title, trackInfoTitle becomes the item title, two line
						// separators, then the song title. For example, "Jazz" and "Tune" are
						// shown on separate lines with a blank line between.
						trackInfoTitle = ((stationName.length() > 0) ?
								item.title + separator + separator + info.getSongTitle() :
								item.title);
						// A status of 0 shows the offline text and any other value the online
						// text. It is followed by current and unique listeners, peak listeners,
						// max listeners and bitrate, each on its own line.
						stationInfo = getString((info.status != 0) ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						stationInfo = stationInfo + separator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						stationInfo = "";
					}
					trackInfoShoutcast = stationInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					Analytics.trackEvent(
							"Radio",
							"Show Track Info", (isNewBadHtml(item.uri) ?
							"Valid 7.html" : "Invalid 7.html"));
				}
			});
		}
	}

	/**
	 * If the menu item exists, its action view expands now. Otherwise startProgressWhenReady
	 * defers that to onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean wasReady = (refreshItem != null);
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
		startProgressWhenReady = !wasReady;
	}

	/**
	 * Also drops any deferred request, so a menu created later does not show stale progress.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Null or empty messages show nothing; otherwise the single reused toast gets the new text.
	 */
	private void showToast(final String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts, and throws
	 * IllegalArgumentException for any other value.
	 */
	private String ringtoneTypeName(int type) {
		int strId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				strId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				strId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				strId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(strId);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing by back or an outside tap goes to
	 * cancelListener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * -1 means no color was supplied, so the toolbar theme's text color is used. If that theme
	 * attribute is missing, primaryColor keeps its current value. The accent is derived from the
	 * toolbar theme, with primaryColor as the fallback. The control icons and the title and time
	 * texts are then tinted.
	 */
	private void applyThemeColors(int themeColor) {
		if (themeColor == -1) {
			int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				primaryColor = themeColor;
			}
		}
		else {
			primaryColor = themeColor;
		}

		accentColor = primaryColor;
		int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN keeps each icon's shape and replaces its color with primaryColor.
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Receives broadcasts from the audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Everything is ignored unless the service holds this screen's playlist, so broadcasts
		 * about other playback leave these controls untouched.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaybackActive()) {
				return;
			}

			if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {

				String playbackStateName = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
				switch (playbackState) {
					// Preparing shows the pause button, stops any blink and zeroes the progress
					// before the new track starts.
					case Preparing:
						// Next item is preparing
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();

						updatePlayPauseButtons(false);
						stopTimeBlink();

						// On stop the title is blanked, unless it already shows the no-track text,
						// which stays visible.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					// The blink runs until a Preparing, Playing or Stopped broadcast, or onStop,
					// ends it.
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}

				// The rows' cache states follow the player.
				cacheTask = new CacheSyncTask(Shoutcastradio_1580736672_e0a54a6668.this);
				cacheTask.execute();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is nulled in onStop and looked up again here.
				if (seekBar == null) {
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes no_track. A non-empty text that arrives while
				// the service is stopped is blanked, unless the title is unset or already shows
				// no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null) {
						AudioService.PlaybackState playbackState = audioService.getPlaybackState();
						if (playbackState == AudioService.PlaybackState.Stopped) {
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; a missing message leaves the title as
				// it is.
				String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives broadcasts from the audio cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives broadcasts from the set ringtone service
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives broadcasts from the playlist manager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both take the manager's cached playlist as the new field value,
		 * apply the persisted repeat and shuffle modes again, reconcile with the service and
		 * refresh the list. LOADED also saves the list and refreshes the controls, while EXPANDED
		 * ends the refresh progress. NOT_LOADED falls back to an expansion.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the field is replaced: the service gets the new list only if it
				// had none or held the previous one.
				boolean syncServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatModeToApply = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString(REPEAT_MODE, "OFF"));
				Playlist.ShuffleMode shuffleModeToApply = getPlaylistMode();

				// A null cached playlist leaves the field and the adapter as they were.
				Playlist result = Shoutcastradio_1580736672_e0a54a6668_PlaylistManager.getCachedPlaylist();
				if (result != null) {
					playlist = result;
					playlist.repeatMode = repeatModeToApply;
					playlist.shuffleMode = shuffleModeToApply;

					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// Writes the loaded list back through the manager under the same playlist file
					// name.
					savePlaylist();
					if (syncServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackUi();

					if (audioService != null && isPlaybackActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Without a loaded list, an expansion from the resource arrays is requested
				// instead.
				requestPlaylistExpand();
			}
			else if ("com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatModeToApply = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString(REPEAT_MODE, "OFF"));
				Playlist.ShuffleMode shuffleModeToApply = getPlaylistMode();

				Playlist result = Shoutcastradio_1580736672_e0a54a6668_PlaylistManager.getCachedPlaylist();
				if (result != null) {
					playlist = result;
					playlist.repeatMode = repeatModeToApply;
					playlist.shuffleMode = shuffleModeToApply;

					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();

					if (syncServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs whether or not a playlist came back, so the progress indicator ends either
				// way.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws on an unknown status name. Only ERROR_EXPANDING has an effect
					// here, ending the progress indicator.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
	 * Walks the playlist off the main thread. For each item it reconciles the cache record with
	 * the cache settings, the file on disk and the player's current item, and returns whether any
	 * record changed so onPostExecute can redraw the list once.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Shoutcastradio_1580736672_e0a54a6668 activity;

		CacheSyncTask(Shoutcastradio_1580736672_e0a54a6668 activity) {
			this.activity = activity;
		}

		protected Object doInBackground(Object... args) {
			boolean refreshList = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null) {

				// Both settings are read once per run and apply to every item in this pass.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean resumeDownloads = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service holds another playlist, every use of thisCurrent below is
					// also gated on currentIsSame, so no row counts as current.
					boolean currentIsSame =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem current = (currentIsSame) ? activity.audioService.getCurrentItem() :
							AudioItem.empty();

					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemKey = item.uri;
							boolean thisCurrent = item.isSameAs(current);
							if (activity.cacheService.isItemKnown(itemKey)) {
								CacheItem cacheItem =
										activity.cacheService.getItem(itemKey);

								// A flagged item is unflagged when caching is off or its file is
								// gone. A downloaded item is flagged when caching is on and its
								// file exists; otherwise it drops back to NONE.
								if (cacheItem.cached) {
									if (!cacheEnabled ||
											!activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(itemKey, false);
										refreshList = true;
									}
								} else if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled &&
											activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(itemKey, true);
									} else {
										activity.cacheService.setItemStatus(itemKey,
												CacheItem.CacheState.NONE);
									}
									refreshList = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// A QUEUED item resumes downloading only when auto-download is on
								// and it is a downloadable non-stream. A PLAYING or STREAMING mark
								// left on a row that is no longer current is reset to STOPPED.
								if (resumeDownloads &&
										state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!currentIsSame || !thisCurrent)) {
									activity.cacheService.setItemStatus(itemKey,
											CacheItem.CacheState.STOPPED);
									refreshList = true;
								}
							}

							// The current row's state then follows the player: STREAMING or
							// PLAYING while playing, PAUSED while paused, and nothing while
							// stopped. This also runs for items the cache service does not know
							// yet.
							if (currentIsSame && thisCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(itemKey,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(itemKey,
												CacheItem.CacheState.PLAYING);
									}
									refreshList = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(itemKey,
											CacheItem.CacheState.PAUSED);
									refreshList = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the cached flag and the DOWNLOADED state
					// are reconciled; playing marks and queued downloads are left alone.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemKey = item.uri;
							if (activity.cacheService.isItemKnown(itemKey)) {
								CacheItem cacheItem =
										activity.cacheService.getItem(itemKey);

								if (cacheItem.cached) {
									if (!cacheEnabled ||
											!activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(itemKey, false);
										refreshList = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (cacheEnabled &&
												activity.isCachedFilePresent(cacheItem.fileName)) {
											activity.cacheService.setItemFlag(itemKey, true);
										} else {
											activity.cacheService.setItemStatus(itemKey,
													CacheItem.CacheState.NONE);
										}
										refreshList = true;
									}
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			return refreshList;
		}

		protected void onCancelled() {
		}

		protected void onPostExecute(Object refreshListObj) {
			// Unboxes the result of doInBackground. The list is redrawn only for an uncancelled
			// run that changed something and while the RecyclerView exists.
			boolean refreshList = (Boolean)refreshListObj;
			if (!isCancelled() && refreshList && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the controls, restores track-info and menu state from the bundle, and reads auto-play
	 * from the intent on a fresh start. It then either asks the PlaylistManager to load the saved
	 * playlist or builds the playlist from resources right away. Services and receivers are left
	 * to onStart.
	 */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Shoutcastradio_1580736672_e0a54a6668_activity_title);

		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			// Inflates radio_controls in place of the stub. With NO_ID, the inflated root keeps
			// whatever id its own layout gives it.
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
	    }

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (iconResId == -1) {
			iconResId = AppUtils.getAppNameResId(this);
		}

		// True when track info was shown or being fetched before the restart.
		boolean trackInfoPending = false;
		// Restores the dialog content, the deferred refresh progress, the menu refresh flag and
		// expandability. A dialog that was showing, or a fetch still pending, sets
		// trackInfoPending.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			trackInfoPending = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				// Puts the saved title back so it is not blank until the service reconnects.
				setTrackTitle(statusText);
			}

			startProgressWhenReady =
					savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		boolean isFromNotification = false;

		Intent intent = getIntent();
		// Only a fresh start reads the intent, so recreating the screen does not auto-play the
		// track a second time.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
			isFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// For example, a first launch from the launcher gives true, while a notification launch or
		// a rotation gives false.
		shouldAutoPlay = (savedInstanceState == null && !isFromNotification);

		// While the manager is already loading or expanding, no new request is sent, and the
		// request in flight reports through the playlist receiver.
		if (!Shoutcastradio_1580736672_e0a54a6668_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Shoutcastradio_1580736672_e0a54a6668_track_types,
							R.array.Shoutcastradio_1580736672_e0a54a6668_track_files);

			if (playlistExpandable) {
				needRefresh = true;

				// If track info is on screen or being fetched, maxAge is 0. Otherwise it is
				// MILLISECS_PER_DAY (86,400,000).
				boolean autoRefresh = (!showingTrackInfo && !trackInfoPending);
				long maxAge = (autoRefresh ? MILLISECS_PER_DAY : 0);

				Intent serviceIntent = new Intent(
						"com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.action.LOAD",
						null, this, Shoutcastradio_1580736672_e0a54a6668_PlaylistManager.class);
				serviceIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME",
								"Shoutcastradio_1580736672_e0a54a6668_playlist.json");
				serviceIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(serviceIntent);
			}
			else {
				// For a playlist that is not expandable, the list is built at once from the four
				// resource arrays, and refreshPlaylistAdapter shows it immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Shoutcastradio_1580736672_e0a54a6668/radio_playlist_48";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Shoutcastradio_1580736672_e0a54a6668_track_files,
						R.array.Shoutcastradio_1580736672_e0a54a6668_track_titles,
						R.array.Shoutcastradio_1580736672_e0a54a6668_track_descriptions,
						R.array.Shoutcastradio_1580736672_e0a54a6668_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				refreshPlaylistAdapter();
			}
		}
		else {
			// Only a fresh start works out expandability again here; after recreation the restored
			// value stands.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Shoutcastradio_1580736672_e0a54a6668_track_types,
								R.array.Shoutcastradio_1580736672_e0a54a6668_track_files);
				needRefresh = playlistExpandable;
			}

			// An expansion that is already running gets its progress indicator back.
			if (Shoutcastradio_1580736672_e0a54a6668_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 selects the toolbar theme's text color as the primary color.
		applyThemeColors(-1);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);

		AdManager.loadBanner(this, contentAdLayout);
	}

	public void onResume () {
		super.onResume();
	}

	/**
	 * Saves the scroll position and playback state each time the screen leaves the foreground.
	 */
	public void onPause() {
		super.onPause();

		saveListState();
		retained = false;
	}

	/**
	 * After returning from the write-settings screen, a granted permission lets the pending
	 * request continue into the storage check. Otherwise the request is dropped.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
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
	public Object onRetainCustomNonConfigurationInstance() {
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	protected void onRestart()
	{
		super.onRestart();

		// Ads are refreshed on restart only when the playlist is expandable.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	/**
	 * Binds the audio service (once, guarded by bindRequested) and the cache service, registers
	 * the three local receivers and syncs the controls. onStop undoes each step.
	 */
	public void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent serviceIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// cacheBound takes the return value of bindService, so a bind that fails to start is
			// tried again on the next onStart.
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
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516441.app488490.Shoutcastradio_1580736672_e0a54a6668.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// onServiceConnected calls this again once the bind completes.
		syncPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
	 * the cache task, stops blinking and polling, unbinds both services, unregisters the
	 * receivers, and drops view references and refresh progress.
	 */
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Shoutcastradio_1580736672_e0a54a6668_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// onServiceConnected starts the timer again after the next onStart if still paused.
		stopTimeBlink();

		// bindRequested is cleared together with serviceBound so the next onStart binds again.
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

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// progressUpdater may be posted on either view, so both queues are cleared.
		if (timeText != null) {
			timeText.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// Nulling these makes setTrackTitle, syncPlaybackUi and the POSITION_CHANGED branch look
		// the views up again after a restart.
		titleText = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Cancels any running info fetch and drops the pending item and the service reference before
	 * the superclass tears down.
	 */
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only while a fetch is pending; onCreate treats its presence as pending track
		// info.
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The dialog's scroll offset is captured only while the dialog is showing; otherwise the
		// key is not written and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * Request codes 1 to 3 come from requestRingtonePermission, and a granted result sets that
	 * sound for pendingTrackIndex. Other codes go to the superclass.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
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

		// The pending request is cleared whatever the outcome, so a denial leaves nothing waiting.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist. It then restores
	 * the saved scroll position and uses up any pending auto-play if a service is bound.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_shoutcastradio_1580736672_e0a54a6668));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// An explicit autoPlayTrack wins over the default of track 0, and both requests are
		// cleared here, just as in onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				// A track is auto-played only when the service reports isStopped, or when it is
				// paused on a different playlist. Either way the request is consumed.
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				shouldAutoPlay = false;
			} else if (shouldAutoPlay) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
				shouldAutoPlay = false;
			}
		}
	}

	/**
	 * Called when the user taps a track in the list
	 * @param position the position of the tapped track
	 */
	@Override
	public void onItemClick(final int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Shoutcastradio_1580736672_e0a54a6668");
	}

	/**
	 * Each item carries the track position as its item id and the action as its group id (6 info,
	 * 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected dispatches on.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item also needs voice telephony, the same check setRingtone applies.
			if (ringtoneEnabled && hasVoiceTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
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
	 * The item id is the track position and the group id selects the action. Each handled group
	 * returns true even when its action does nothing. An id of -1 or an unknown group goes to the
	 * superclass.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					// Each ringtone-type group first goes through write-settings when writing is
					// not yet allowed, then through the storage permission. The chain resumes in
					// onActivityResult and onRequestPermissionsResult.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					return true;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					return true;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					return true;
				case 4:
					if (shareEnabled) {
						int strId;
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								// Uses the same text as the header share action's playlist
								// fallback, with the app-name message used when the text is empty.
								String trackInfo = describeItem(audioItem);
								if (trackInfo.length() == 0) {
									String appName = AppUtils.getAppName(this, iconResId);
									strId = R.string.listening_to;
									trackInfo = getString(strId, appName);
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
							} else {
								strId = R.string.error_could_not_get_selected_item;
								Toast
										.makeText(this, strId, Toast.LENGTH_LONG)
										.show();
							}
						} else {
							strId = R.string.error_no_playlist;
							Toast
									.makeText(this, strId, Toast.LENGTH_LONG)
									.show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					return true;
				case 6:
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							// The progress dialog (3) starts the info fetch from onPrepareDialog,
							// using pendingItem.
							pendingItem = track;
							showDialog(3);
						}
					}
					return true;
				case 11:
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (track.isDownloadable() && !track.type.isLiveStream()) {
								// Two request codes are drawn, one for the play PendingIntent and
								// one for the playlist load PendingIntent, so each gets its own
								// code.
								int next = RequestCodes.next();

								Playlist activityPlaylist = playlist;
								String trackTitle = track.title;

								Intent serviceIntent = new Intent(
										"com.mivorio.dev516441.app488490.audio.action.PLAY", null, this,
										AudioService.class);
								serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);
								serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE",
										3);

								if (activityPlaylist != null) {
									serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID",
											activityPlaylist.id);
								}

								serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX",
										Shoutcastradio_1580736672_e0a54a6668_PlaylistManager.getPrefix());
								if (trackTitle != null && !trackTitle.isEmpty()) {
									serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", trackTitle);
								}

								// The play intent carries a PendingIntent that reloads the saved
								// playlist file, and the whole play intent is wrapped as the
								// download's autoplay callback.
								Intent loadIntent = Shoutcastradio_1580736672_e0a54a6668_PlaylistManager.createLoadIntent(this,
										"Shoutcastradio_1580736672_e0a54a6668_playlist.json");
								serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(),
												loadIntent, 0));

								PendingIntent pendingIntent = PendingIntent.getService(this,
										next, serviceIntent, 0);
								if (pendingIntent != null) {
									// A bound cache service receives the callback directly.
									// Otherwise a DOWNLOAD intent carries it, with AUTOPLAY set to
									// true.
									if (cacheService != null) {
										cacheService.download(track.uri, false, true,
												pendingIntent);
									} else {
										Intent cacheServiceIntent = new Intent(
												"com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
										cacheServiceIntent.putExtra(
												"com.mivorio.dev516441.app488490.extra.FROM_URI", track.uri);
										cacheServiceIntent.putExtra(
												"com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
										cacheServiceIntent.putExtra(
												"com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT",
												pendingIntent);
										startService(cacheServiceIntent);
									}

									analyticsEventName();
									getActivityTitleForAnalytics();
									Analytics.trackEvent("Radio", "Play", "Shoutcastradio_1580736672_e0a54a6668");
								} else {
									Toast.makeText(this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					return true;
				case 12:
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (track.isDownloadable() && !track.type.isLiveStream()) {
								Intent cacheServiceIntent;
								// Downloads without playing, either through the bound cache
								// service or through a DOWNLOAD intent with AUTOPLAY false.
								if (cacheService == null) {
									cacheServiceIntent = new Intent(
											"com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									cacheServiceIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI",
											track.uri);
									cacheServiceIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY",
											false);
									startService(cacheServiceIntent);
								} else {
									cacheService.downloadFile(track.uri);
								}
							}
						}
					}
					return true;
				case 13:
					// Cancelling a download needs a bound cache service; without one nothing
					// happens.
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
					return true;
				case 14:
				case 15:
					// Both groups play the track directly, as a tap on the row does.
					playTrack(index);
					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Shoutcastradio_1580736672_e0a54a6668");
					return true;
				case 16:
					// Pause and stop act only when this row is the current track of the playlist
					// the service holds.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(serviceIntent);
					}
					return true;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(serviceIntent);
					}
					return true;
				case 18:
					// For the current track of the shared playlist, playback stops and its saved
					// progress resets to 0. For any other track, only the progress resets. The
					// list is redrawn when anything changed.
					if (audioService != null && playlist != null) {
						// This local shadows the needRefresh field, which stays unchanged.
						boolean needRefresh = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();

							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(index), 0);
							}

							needRefresh = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(index), 0);
							needRefresh = true;
						}

						if (needRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				case 19:
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							// Deleting the cached file goes through the bound cache service or,
							// without one, through a DELETE intent.
							if (cacheService == null) {
								Intent cacheServiceIntent = new Intent(
										"com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI",
										track.uri);
								startService(cacheServiceIntent);
							} else {
								cacheService.deleteCachedFile(track.uri);
							}
						}
					}
					return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Removes share or refresh when they are disabled. When refresh is kept, refreshItem is
	 * captured and any deferred progress request is shown now.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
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

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The shuffle items leave handled false, so the superclass also receives them.
	 */
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
			case R.id.refresh:
				// Saves the scroll position first, so refreshPlaylistAdapter restores it when the
				// expanded list arrives.
				saveListState();
				requestPlaylistExpand();

				handled = true;

				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Shoutcastradio_1580736672_e0a54a6668");
				Analytics.trackEvent("Radio", "Refresh", null);

				break;
			case R.id.share:
				String shareText = "";

				// If the service has a current track, its now-playing text is used, plus its URI
				// when remote. For example, "Tune" on a remote item gives the listening_to text, a
				// space and the URI. Otherwise this playlist's current item is described.
				if (audioService != null && audioService.hasCurrentTrack()) {

					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}

					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + current.uri;
					}
				}
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						shareText = describeItem(currentItem);
					}
				}

				// The app-name message is the last fallback when nothing produced text.
				if (shareText.length() == 0) {
					String appName = AppUtils.getAppName(this, iconResId);
					shareText = getString(R.string.listening_to, appName);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

				startActivity(shareIntent);

				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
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
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// This always shows the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * Runs before each showing of a managed dialog. For 2 it fills every section of the info view,
	 * hiding a section's heading, separator and text when its value is empty. For 3 it starts the
	 * fetch that suits pendingItem.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the track_has_no_title text.
					String title = ((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
					titleText.setText(title);
				}

				boolean sectionFound;
				View separator;
				TextView text;

				sectionFound = false;
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				separator = trackInfoView.findViewById(R.id.artist_line);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					sectionFound = true;
				}
				if (artistHeading != null) {
					artistHeading.setVisibility(sectionFound ? View.VISIBLE : View.GONE);
				}
				if (separator != null) {
					separator.setVisibility(sectionFound ? View.VISIBLE : View.GONE);
				}
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (text != null) {
					if (sectionFound) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					} else {
						text.setVisibility(View.GONE);
					}
				}

				sectionFound = false;
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				separator = trackInfoView.findViewById(R.id.album_line);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					sectionFound = true;
				}
				if (albumHeading != null) {
					albumHeading.setVisibility(sectionFound ? View.VISIBLE : View.GONE);
				}
				if (separator != null) {
					separator.setVisibility(sectionFound ? View.VISIBLE : View.GONE);
				}
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (text != null) {
					if (sectionFound) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					} else {
						text.setVisibility(View.GONE);
					}
				}

				sectionFound = false;
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				separator = trackInfoView.findViewById(R.id.year_line);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					sectionFound = true;
				}
				if (yearHeading != null) {
					yearHeading.setVisibility(sectionFound ? View.VISIBLE : View.GONE);
				}
				if (separator != null) {
					separator.setVisibility(sectionFound ? View.VISIBLE : View.GONE);
				}
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (text != null) {
					if (sectionFound) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					} else {
						text.setVisibility(View.GONE);
					}
				}

				sectionFound = false;
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				separator = trackInfoView.findViewById(R.id.shoutcast_line);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					sectionFound = true;
				}
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(sectionFound ? View.VISIBLE : View.GONE);
				}
				if (separator != null) {
					separator.setVisibility(sectionFound ? View.VISIBLE : View.GONE);
				}
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (text != null) {
					if (sectionFound) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					} else {
						text.setVisibility(View.GONE);
					}
				}

				sectionFound = false;
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				separator = trackInfoView.findViewById(R.id.description_line);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					sectionFound = true;
				}
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(sectionFound ? View.VISIBLE : View.GONE);
				}
				if (separator != null) {
					separator.setVisibility(sectionFound ? View.VISIBLE : View.GONE);
				}
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (text != null) {
					if (sectionFound) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout, when the content is tall
							// enough for the offset. It is only reached when a description is
							// shown.
							scrollView.post(new Runnable() { 
									public void run() { 
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					} else {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				if (item.type.isLiveStream()) {
					// Only a live stream whose URI differs from lastBadHtml is fetched. Otherwise
					// the dialog shows at once with StreamInfo.empty(), which shows no station
					// section.
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;

						StreamInfoTask.Callback onStreamInfoCompleted = new Shoutcastradio_1580736672_e0a54a6668_TrackInfoLoadListener(this, item);

						StreamInfoTask task = new StreamInfoTask(onStreamInfoCompleted);
						infoTask = task;
						task.execute(item.uri);
					}
					else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingItem = item;

					MetadataCallback onFileInfoCompleted = new Shoutcastradio_1580736672_e0a54a6668_MediaMetadataCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(onFileInfoCompleted);
						infoTask = task;
						try {
							String path = item.uri;

							// Asset paths are relative to the playlist folder when it is set. For
							// example, folder "f" and uri "a.mp3" open "f/a.mp3".
							String folder = this.playlist != null ? this.playlist.folder : null;
							if (folder != null && !folder.equals("")) {
								path = folder + "/" + path;
							}
							
							task.execute(getAssets().openFd(path));
						} catch (IOException ex) {
							ex.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
										public void run() {
											Toast toast =
													Toast.makeText(
															Shoutcastradio_1580736672_e0a54a6668.this,
															R.string.track_info_error,
															Toast.LENGTH_LONG);
											if (toast != null) {
												toast.show();
											}
											removeDialog(3);
										}
								});
							}
						}
					}
					else {
						UrlInfoTask task = new UrlInfoTask(onFileInfoCompleted);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else {
				// Without a pending item, for example after recreation, an error toast is shown
				// and the progress dialog removed.
				if (handler != null) {
					handler.post(new Runnable() {
							public void run() {
								Toast toast =
										Toast.makeText(
												Shoutcastradio_1580736672_e0a54a6668.this,
												R.string.track_info_error,
												Toast.LENGTH_LONG);
								if (toast != null) {
									toast.show();
								}

								removeDialog(3);
							}
					});
				}

				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Called once per id until removeDialog. Id 2 inflates trackInfoView for onPrepareDialog to
	 * fill, and id 3 is an indeterminate progress dialog whose cancel ends the fetch.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Closing the dialog clears showingTrackInfo so the dialog is not
								// marked showing after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				dialog = new ProgressDialog(this);
				ProgressDialog pdialog = (ProgressDialog)dialog;
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Only a running task lets cancel clear the pending state and remove the
						// dialog.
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

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	protected boolean isParentReachable() {
		return Shoutcastradio_1580736672_e0a54a6668.parentChecker.isReachable(this, "material");
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Class names come from the activity_000_classes string array resource.
	 */
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1580736672_e0a54a6668_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * -1 means no toolbar color, so the background stays. The foreground is still passed to
	 * applyThemeColors, which also treats -1 as a request for the theme text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarForeground) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicLayout = findViewById(R.id.music_controls);
			if (musicLayout != null) {
				musicLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(toolbarForeground);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play restarts the service on this playlist at its current index (0 when there is no
	 * playlist). Pause and stop go straight to the service. Previous and next go to the service
	 * only when it holds this playlist; otherwise they just move this list's current index and
	 * redraw.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent serviceIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int index = (playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);
					serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);

					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Shoutcastradio_1580736672_e0a54a6668");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// The service is used only when it holds this playlist, so the buttons never skip
				// tracks in another screen's playback.
				if (isPlaybackActive()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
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
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaybackActive()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(serviceIntent);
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
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				shuffleToggle();
			} else if (id == R.id.indicator_repeat) {
				repeatToggle();
			}
		}
	}
}
