/*
 * Drives a radio playlist screen. It builds or loads a playlist and shows it in a RecyclerView.
 * Playback runs by sending action intents to a bound AudioService, and the screen follows the
 * service's state through local broadcasts. The playlist comes either straight from resource
 * arrays or from Radio114321_PlaylistManager, whose LOAD, EXPAND and SAVE requests answer through
 * PlaylistManagerReceiver; in both cases refreshPlaylistAdapter rebinds the list and, together
 * with audioConnection, fires a one-time auto-play. A bound AudioCacheService tracks downloads,
 * and CacheSyncTask reconciles its per-row records with files on disk and with the player after
 * each state change. Services and receivers are attached in onStart and released in onStop.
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
import android.graphics.Color;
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
import com.mivorio.dev516441.app488490.CacheItem.CacheState;

/**
 * The activity is its own click listener for the control buttons and also the adapter's row-click
 * and context-menu callback. The buttons are wired in onCreate and the adapter is built with this
 * in refreshPlaylistAdapter, so onClick, onItemClick and onCreateItemContextMenu all receive their
 * events here.
 */
public class Radio114321 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True only when the service is connected, a playlist exists, and the service holds the same
	 * playlist (by isSamePlaylist, not identity). The broadcast receiver, play/pause button state
	 * and prev/next routing all depend on this check.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private TextView timeCurrentView;

	/**
	 * Color.WHITE marks this as not yet resolved. onCreate replaces it with
	 * AppUtils.getAppNameResId on its first pass, and both share paths use the result for their
	 * fallback "listening to" text.
	 */
	int appNameResId = Color.WHITE;
	/**
	 * Together with the next field, this remembers a sound-setting request across the permission
	 * dialogs. This field holds the request code (1, 2 or 3, matching the ringtone, notification
	 * and alarm menu groups) and the next holds the row position. A value of -1 in either field
	 * means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;

	private LocalBroadcastManager localBroadcastManager;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar progressBar;
	private Toast toast = null;
	/**
	 * Default tint for the control icons and text until applyToolbarColor replaces it with a
	 * theme-derived or swatch color.
	 */
	private int themeColor = 0xdfffffff;
	private int toolbarTextColor = 0xdfffffff;
	/**
	 * serviceBound becomes true only when the connection callback arrives, while
	 * serviceBindRequested is set as soon as bindService is called. This keeps onStart from
	 * issuing a second bind while one is still pending; onStop clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set from bindService's return value in onStart, so it is true once the bind request is
	 * accepted, before cacheConnection delivers the service.
	 */
	private boolean cacheBound;
	private boolean playlistExpandable;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;
	private TextView trackTitleView;
	private final Handler handler = new Handler();
	/**
	 * True on a fresh launch that did not come from the notification. It is cleared once
	 * audioConnection or refreshPlaylistAdapter, whichever finds both playlist and service, has
	 * had its chance to start the first track.
	 */
	private boolean autoPlayPending;

	private boolean timeBlinkVisible = false;

	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The row whose track info is being fetched; non-null marks a lookup in progress. It is kept
	 * in the saved state, and showTrackInfo, a cancel or a failed asset open clears it.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	private TrackInfoLoader pendingRequest;
	private View trackInfoView;
	boolean showingTrackInfo;
	private CacheSyncTask cacheTask;
	private int toolbarColor;

	/**
	 * Volatile, so a write from any thread is visible to isNewHtml. A stream URL equal to this
	 * value skips the StreamInfoTask fetch, and the value is carried across recreation in the
	 * saved state.
	 */
	volatile String lastInvalidHtml;

	private boolean retainingInstance;
	private int rotation = -1;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra, where -1 means none. It takes
	 * priority over autoPlayPending and is reset to -1 once it has been considered.
	 */
	private int autoPlayTrackIndex = -1;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation is requested before the options menu exists.
	 * onCreateOptionsMenu starts the animation once refreshMenuItem has been found, and the flag
	 * survives recreation.
	 */
	private boolean progressWhenActionReady;
	/**
	 * Whether the refresh menu item is kept; it follows playlistExpandable.
	 */
	private boolean needRefreshAction;
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;

	private static boolean enabled = true;
	private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio114321_activity_title);
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName serviceClass, IBinder binder) {
			// The binder carries a reference to the service, not the service itself. The null
			// check below covers the case where get() returns null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Update the UI if we are out of sync or just restored
			updatePlaybackState();
			if (audioService != null) {
				if (isPlayingPlaylist()) {
					// A service that is already paused on this playlist gets the blinking elapsed
					// time straight away, just as a Paused broadcast would start it.
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}

				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// An idle service (no playlist or an empty one) takes this screen's playlist,
					// with auto-play switched off.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					} else {
						// When both describe the same playlist, adopt the service's instance. The
						// current index and playback state read here are then the ones the service
						// updates, and the adapter is pointed at that instance.
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(playlist);
							}
						}
					}

					// This runs only if the playlist was ready before the service connected;
					// refreshPlaylistAdapter runs the same check for the opposite order, and
					// clearing the flags limits it to one start. An explicit index wins over row
					// 0. A service that is playing, or paused on this same playlist, is left
					// alone.
					if (autoPlayTrackIndex >= 0) {
						if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist())) {
							playTrack(autoPlayTrackIndex);
						}
						autoPlayTrackIndex = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist())) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName serviceClass) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName serviceClass, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// On connect, the service switches to one cache data file and then preloads the file
			// named for this screen, in that order.
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.preloadCache("Radio114321_cache.dat");
		}

		public void onServiceDisconnected(ComponentName serviceClass) {
			// Losing the cache connection also drops any pending track-info request.
			cacheBound = false;
			pendingRequest = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time view between visible and invisible. The timer is started on
	 * a Paused state, stopped with the view made visible on Playing, Stopped and Preparing, and
	 * stopped again in onDestroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second while playing. It writes the position, or 0:00 when
	 * getPosition returns -1, and reposts itself 1000 ms later only if isPlaying is still true, so
	 * it stops by itself on pause or stop. It posts on the progress bar when one has been found,
	 * otherwise on the time view.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						progressBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						// setProgress clamps the -1 up to the bar's minimum, and the label shows
						// 0:00.
						progressBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio114321_activity_title);

		// The control strip is inflated from radio_controls into the stub. -1 is View.NO_ID, so
		// the inflated root keeps the id from its own layout rather than taking one from the stub.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(-1);
			View musicControls = musicControlsStub.inflate();
			if (musicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only while their fields are still null, and this activity handles
		// their clicks in onClick.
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

		// Resolve the app-name resource once, using Color.WHITE as the unresolved marker set on
		// the field.
		if (appNameResId == Color.WHITE) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		boolean needTrackInfo = false;

		// Restores the track-info dialog state and status text after recreation. A dialog that was
		// showing, or a lookup in flight, sets needTrackInfo, and that forces maxAge 0 for the
		// playlist load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			if (showingTrackInfo) {
				needTrackInfo = true;
			}

			lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				needTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Re-shows the last status text without waiting for a broadcast from the service.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean openedFromNotification = false;
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start; after recreation the auto-play decision
		// was already made by the earlier instance.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			openedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a fresh launch from the launcher gives true. A fresh launch with
		// fromNotification true, or any recreation, gives false.
		autoPlayPending = (savedInstanceState == null) && !openedFromNotification;

		// If the playlist manager is not already loading, either ask it to load the saved JSON
		// playlist (the expandable case) or build the playlist synchronously from the resource
		// arrays. If it is already loading, the result arrives later through
		// PlaylistManagerReceiver.
		if (!Radio114321_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio114321_track_types, R.array.Radio114321_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. 0 is sent instead when track info
				// was showing or being fetched before recreation.
				long maxAge = (showingTrackInfo || needTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
				intent = new Intent("com.mivorio.dev516441.app488490.Radio114321.PlaylistManager.action.LOAD", null, this, Radio114321_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114321_playlist.json");
				intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio114321/radio_playlist_6";
				Playlist.PlaylistExpander loaded = expander.fromResources(
						this,
						R.array.Radio114321_track_files,
						R.array.Radio114321_track_titles,
						R.array.Radio114321_track_descriptions,
						R.array.Radio114321_track_types
				);
				// These settings match the ones in expandPlaylist, so both paths give playlists
				// configured alike. Repeat starts OFF here, while PlaylistManagerReceiver applies
				// the stored repeat mode to loaded playlists.
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				// Binding happens in onStart, so audioService is still null at this point. This
				// call only binds the adapter and restores the scroll position; auto-play waits
				// for audioConnection.
				refreshPlaylistAdapter();
			}
		} else {
			// Only a fresh start recomputes expandability; after recreation the saved value
			// stands. A running expansion restarts the refresh animation, deferred until the menu
			// exists if needed.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio114321_track_types, R.array.Radio114321_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio114321_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, ll);

		// Records the display rotation; the field stays -1 if no display is returned.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Color.WHITE asks applyToolbarColor to take the tint from the toolbar theme.
		applyToolbarColor(Color.WHITE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is pinned to the action bar when the share menu is enabled, and removed otherwise.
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
		// The refresh item is kept only when needed and remembered for the animation helpers. An
		// animation requested before the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenActionReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A Color.WHITE background counts as no swatch and leaves the control strip's background
		// unchanged. The text color goes through applyToolbarColor, where WHITE likewise means
		// fall back to the theme.
		if (backgroundColor != Color.WHITE) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases that set isHandled stop here. The shuffle cases, and the repeat cases when there
		// is no playlist, leave it false, so the item is also passed to the superclass.
		boolean isHandled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				isHandled = true;
				break;
			case R.id.refresh:
				// Refresh saves the list scroll position first, then asks the manager to rebuild
				// the playlist, which also starts the spinner.
				saveListState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio114321");
				Analytics.trackEvent("Radio", "Refresh", null);
				isHandled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isHandled = true;
				}
				break;
			case R.id.stop:
				// Stop goes through the service's own stop action intent rather than a direct
				// method call.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				isHandled = true;
				break;
			case R.id.share:
				// The share text is chosen in this order: the service's now-playing text, plus the
				// stream URI if the item is remote; otherwise the playlist's current row as
				// described by buildTrackDescription; otherwise a "listening to" line with the app
				// name.
				String shareText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String currentTrack = audioService.getNowPlayingText();
					// The placeholder "no track" string is never shared as a track name.
					if (currentTrack != null && currentTrack.length() > 0
							&& !currentTrack.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to,
								currentTrack);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildTrackDescription(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				isHandled = true;
				break;
		}
		return isHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds "title (album, artist, year)" from whichever parts are non-empty and appends the URI
	 * for remote items. When the title is empty it falls back to the URI alone, and it wraps the
	 * result in the listening_to format. Example: title "Song", no album, artist "Band", year
	 * "1999" and a local item give "Song (Band, 1999)" before wrapping. With a remote item, a
	 * space and the URI follow the closing parenthesis.
	 */
	private String buildTrackDescription(AudioItem trackItem) {
		String description = "";
		if (trackItem != null) {
			String trackTitle = trackItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackAlbum = trackItem.album;
				String trackArtist = trackItem.artist;
				String trackYear = trackItem.year;

				boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
				boolean haveYear = trackYear != null && trackYear.length() > 0;

				if (haveAlbum || haveArtist || haveYear) {
					description = trackTitle + " (";
					if (haveAlbum) {
						description += trackAlbum;
						if (haveArtist) {
							description += ", " + trackArtist;
						}
						if (haveYear) {
							description += ", " + trackYear;
						}
					} else if (haveArtist) {
						description += trackArtist;
						if (haveYear) {
							description += ", " + trackYear;
						}
					} else if (haveYear) {
						description += trackYear;
					}
					description += ")";
				} else {
					description = trackTitle;
				}
				if (trackItem.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += trackItem.uri;
				}
			} else {
				String trackUrl = trackItem.uri;
				if (trackUrl != null && trackUrl.length() > 0) {
					description = trackItem.uri;
				}
			}
		}
		description = getString(R.string.listening_to, description);
		return description;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request code 50 returns from the system write-settings screen opened by
			// requestWriteSettingsPermission. If the permission is now granted, the remembered
			// request continues to the storage-permission step; otherwise the pending request is
			// dropped.
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
						setSoundWithPermission(pendingPermissionRequest, pendingPermissionType);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1, 2 and 3 are the ones passed by setSoundWithPermission, matching the ringtone,
		// notification and alarm menu groups. On a grant, the stored row position goes to
		// startSetRingtoneService with the matching type.
		switch (requestCode) {
			case 1:
				// An empty grantResults array, as delivered when a request is interrupted, counts
				// as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared for every result code, whether it was granted or not.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int resId = v.getId();
			if (resId == R.id.play) {
				// Play hands this screen's playlist to the service and starts playback at the
				// playlist's current row, or at 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio114321");
				}
			} else if (resId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (resId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (resId == R.id.prev) {
				// Prev and next go to the service only when it is playing this playlist. Otherwise
				// they just move the selection in the local playlist and redraw the rows.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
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
			} else if (resId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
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
			} else if (resId == R.id.indicator_shuffle) {
				// The toggle reads the effective mode from getPlaylistMode, so a stored preference
				// takes precedence over the playlist's own field.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (resId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
				// stored preference (OFF if none is stored). The stored string must be a
				// RepeatMode constant name, since valueOf requires one.
				Playlist.RepeatMode currentMode = Playlist.RepeatMode.valueOf(getPlayerPrefs().getString("REPEAT_MODE", "OFF"));
				switch (currentMode) {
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

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each item's id is the row position, and its group id picks the action
		// onContextItemSelected runs: 6 track info, 1 ringtone (which also needs telephony), 2
		// notification sound, 3 alarm sound, 4 share. Invalid positions get no items at all.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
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

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id carries the row position and the group id carries the action. An id of -1
		// and any unknown group go to the superclass; every listed group returns true.
		int resId = item.getItemId();
		if (resId != -1) {
			switch (item.getGroupId()) {
				case 1:
					// On API 23 and above, the sound groups first need the system write-settings
					// permission. Without it, the user is sent to the settings screen and the
					// request resumes in onActivityResult.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, resId);
						} else {
							requestWriteSettingsPermission(1, resId);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, resId);
						} else {
							requestWriteSettingsPermission(2, resId);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, resId);
						} else {
							requestWriteSettingsPermission(3, resId);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(resId);
							if (trackItem != null) {
								String shareText = buildTrackDescription(trackItem);

								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
								}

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
				case 6:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(resId);
						if (trackItem != null) {
							// Showing dialog 3 makes onPrepareDialog start the lookup for this
							// item.
							pendingTrackInfoItem = trackItem;
							showDialog(3);
						}
					}
					break;
				// Download-then-play. A PendingIntent that starts AudioService's PLAY for this row
				// is handed to the cache service to fire. It carries the playlist id, the manager
				// prefix, the title and a nested PendingIntent that reloads the saved playlist.
				// Live streams and non-downloadable items are skipped.
				case 11:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(resId);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
							// Fresh request codes keep this PendingIntent and the nested load one
							// from matching earlier ones. PendingIntents with equal intents and
							// equal request codes would otherwise be shared.
							int requestId = RequestCodes.next();
							Playlist playlist = this.playlist;
							String title = trackItem.title;

							Intent intent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", resId);
							intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114321_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
							}
							Intent loadIntent = Radio114321_PlaylistManager.createLoadIntent(this, "Radio114321_playlist.json");
							intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
							if (pendingIntent != null) {
								// A bound cache service is called directly. Otherwise the same
								// request goes out as a DOWNLOAD intent with AUTOPLAY true, which
								// also starts the service.
								if (audioCacheService != null) {
									audioCacheService.download(trackItem.uri, false, true, pendingIntent);
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", trackItem.uri);
									cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Radio", "Play", "Radio114321");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Download only: either a direct call or a DOWNLOAD intent with AUTOPLAY false.
				case 12:
					Intent cacheIntent;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(resId);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(trackItem.uri);
							} else {
								cacheIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", trackItem.uri);
								cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; without it the selection does
					// nothing.
					if (playlist != null && audioCacheService != null) {
						AudioItem trackItem = playlist.getItem(resId);
						if (trackItem != null) {
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(resId);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio114321");
					break;
				case 16:
					// Pause and stop act only when this row is the current track of the playlist
					// the service holds.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(resId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(resId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18:
					// Resets the row's stored progress to 0, first stopping playback if the row is
					// the current track. The rows are redrawn only when one of the two branches
					// ran.
					if (audioService != null && playlist != null) {
						boolean ok = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(resId)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(resId), 0);
							}
							ok = true;
						} else if (audioCacheService != null){
							audioCacheService.setItemProgress(playlist.getUri(resId), 0);
							ok = true;
						}
						if (ok) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Deletes the cached file, either directly or through a DELETE intent to the
					// cache service.
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(resId);
						if (trackItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(trackItem.uri);
							} else {
								cacheIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", trackItem.uri);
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
		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored; any other tap
		// plays that row.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio114321");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 fills the track-info view from the trackInfo fields. Dialog 3 is the progress
		// spinner, and each time it is prepared it starts the lookup for pendingTrackInfoItem.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the "track has no title" text.
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						titleText.setText(getString(R.string.track_has_no_title));
					} else {
						titleText.setText(trackInfoTitle);
					}
				}

				// Each optional section (artist, album, year, station data, description) shows its
				// heading, divider and text only when its value is non-empty, and hides all three
				// otherwise.
				View artistHdr = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHdr != null) {
						artistHdr.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHdr != null) {
						artistHdr.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHdr = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHdr != null) {
						albumHdr.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHdr != null) {
						albumHdr.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHdr = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHdr != null) {
						yearHdr.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHdr != null) {
						yearHdr.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}


				View shoutcastHdr = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHdr != null) {
						shoutcastHdr.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHdr != null) {
						shoutcastHdr.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHdr = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHdr != null) {
						descriptionHdr.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the text has been laid out. It
							// restores the offset saved in onSaveInstanceState, or 0 for a newly
							// filled dialog.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHdr != null) {
						descriptionHdr.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem itemToLoad = pendingTrackInfoItem;
			if (itemToLoad != null) {
				// Live streams fetch station data unless the URL equals lastInvalidHtml. In that
				// case the dialog is filled straight away from StreamInfo.empty().
				if (itemToLoad.type.isLiveStream()) {
					if (isNewHtml(itemToLoad.uri)) {
						pendingTrackInfoItem = itemToLoad;
						StreamInfoTask shoutcastTask = new StreamInfoTask(new Radio114321_TrackInfoLoadListener(this, itemToLoad));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{itemToLoad.uri});
					} else {
						showTrackInfo(itemToLoad, StreamInfo.empty());
					}
				} else {
					pendingTrackInfoItem = itemToLoad;
					MetadataCallback trackInfoLoader = new Radio114321_MediaMetadataCallback(this, itemToLoad);
					// Asset paths are resolved relative to the playlist folder when one is set;
					// for example, folder "a" and uri "b.mp3" open "a/b.mp3".
					if (itemToLoad.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(trackInfoLoader);
						trackInfoTask = assetTask;
						try {
							String itemUrl = itemToLoad.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								itemUrl = assetFolder + "/" + itemUrl;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(itemUrl)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							final AudioItem item = itemToLoad;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										AlertDialog.Builder adb = new AlertDialog.Builder(
												Radio114321.this);
										adb.setTitle(R.string.track_info_dialog_title);
										adb.setMessage(getString(
												R.string.error_loading_web_page, item.title));
										adb.create().show();
									}
								});
							}
						}
					} else {
						UrlInfoTask htmlTask = new UrlInfoTask(trackInfoLoader);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[]{itemToLoad.uri});
					}
				}
			} else {
				// With no item to look up, the spinner is replaced by an error dialog and the
				// failure is recorded in analytics.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							AlertDialog.Builder adb = new AlertDialog.Builder(
									Radio114321.this);
							adb.setTitle(R.string.track_info_dialog_title);
							adb.setMessage(getString(R.string.error_cannot_get_track_info, ""));
							adb.create().show();
						}
					});
				}
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Dialog 2 inflates the track-info layout and keeps it in trackInfoView for
		// onPrepareDialog. OK or cancel clears showingTrackInfo, so the dialog is not re-shown
		// after recreation. Dialog 3 is an indeterminate progress dialog, and cancelling it aborts
		// the running lookup task.
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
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
				return dialog;
			case 3:
				dialog = new ProgressDialog(this);
				final ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							// Removing the managed dialog makes the next showDialog(3) build a
							// fresh one.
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Reloads the banner into the same layout that onCreate filled.
		LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, ll);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys match those read back in onCreate. The item is written only when a lookup is
		// pending, so a restore then reads null.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastInvalidHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read from the live view only while the dialog is showing.
		// Otherwise the key is not written, and onCreate reads its default of 0.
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
		// Do nothing
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			// Ad refresh on restart applies only to screens with an expandable playlist.
			AdManager.refresh();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is re-read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding is requested once per start cycle. The intent carries the same player type extra
		// as the play intents, and the connection arrives in audioConnection.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			// Bind to the audio service
			Intent audioIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.START",
					null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound records whether the bind request was accepted; cacheConnection fills
			// audioCacheService later.
			cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen to the audio broadcasts
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered only while its field is null. onStop
			// unregisters it and resets the field, so there is one registration per start.
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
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
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev516441.app488490.Radio114321.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516441.app488490.Radio114321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516441.app488490.Radio114321.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516441.app488490.Radio114321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516441.app488490.Radio114321.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// If audioService is still set from an earlier start, the controls are refreshed now. On
		// the first start it is null, so this does nothing and audioConnection makes the same call
		// on connect.
		updatePlaybackState();
	}

	private void updatePlaybackState() {
		// Does nothing unless the service holds this screen's playlist. It shows the now-playing
		// text only if the title view was reset, shows the current position, restarts the
		// once-a-second polling while playing, and sets play/pause visibility.
		if (audioService != null && isPlayingPlaylist()) {
			// Ready to assume control so update the UI
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) { // start position updates
					if (timeCurrentView != null) {
						// Removing the callback first keeps a single pending progressRunnable when
						// this method runs repeatedly.
						timeCurrentView.removeCallbacks(progressRunnable);
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while the service is playing this playlist; in every other
		// case the play button shows.
		boolean showPause = isPlaying && isPlayingPlaylist();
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
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTimeText(String timeText) {
		// The time view is looked up lazily on first use and cached in the field.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	private void playTrack(int trackIndex) {
		// Selects the row in the local playlist first. If the adapter has an item at that index
		// and the service is connected, the playlist goes to the service and its play action is
		// sent with the index. Without a service nothing is sent, but the local current index has
		// still changed.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the cached title view makes updatePlaybackState fetch the view again and
			// show the new now-playing text.
			trackTitleView = null;
			// If the service is not yet bound, it binds with the same intent, and audioConnection
			// refreshes the UI on connect.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackState();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Expandable playlists are written back to JSON unless the manager is already saving.
		if (playlistExpandable) {
			if (!Radio114321_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding clears both flags so the next onStart binds again. audioService keeps its
		// reference until onDestroy, which lets updatePlaybackState in the next onStart use it.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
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

		// Both possible hosts of progressRunnable are cleared, since it may have been posted on
		// either view.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		if (progressBar != null) {
			progressBar.removeCallbacks(progressRunnable);
		}

		// These views are looked up again on next use; the progress bar in particular is found
		// lazily by the receiver.
		trackTitleView = null;
		progressBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the list scroll position and current row each time the screen leaves the
		// foreground.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onDestroy() {
		// Cancels any track-info lookup and the blink timer before dropping the service reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private void saveListState() {
		if (layoutManager != null) {
			// Saves into this activity's own preferences the first fully visible row, using 0 when
			// findFirstCompletelyVisibleItemPosition returns -1. When a playlist exists it also
			// saves the playlist's playback state name and current index. commit writes
			// synchronously before returning.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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

	private void restoreListScroll() {
		// Scrolls back to the row saved by saveListState, or to row 0 if none was saved. It is
		// called each time refreshPlaylistAdapter rebinds the list.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service is playing this screen's playlist.
			// STATE_CHANGED updates the controls, blinking and status text for the new state, then
			// reruns the cache sync and redraws the rows. POSITION_CHANGED moves the bar and the
			// time label. NOW_PLAYING_TEXT_CHANGED and ERROR update the title line.
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState constant name, since valueOf throws on
				// null or unknown text.
				switch (AudioService.PlaybackState.valueOf(newState)) {
					case Playing:
						updatePlaybackState();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						if (progressBar == null) {
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// After a stop the title is blanked unless it already reads the "no track"
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
				}
				// The rows' cache states follow the player.
				cacheTask = new CacheSyncTask();
				// Each state change starts a new sync task and stores it in cacheTask, the one
				// onStop cancels.
				cacheTask.activity = Radio114321.this;
				cacheTask.execute();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar == null) {
					progressBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (progressBar != null) {
					// A missing SEEK_POSITION extra counts as position 0.
					int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" string. While the service is stopped, any
				// other text becomes an empty title unless the title already reads "no track".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app488490.Radio114321.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced. It is true when the service has
				// no playlist or holds one matching the current playlist, so the service keeps
				// following the reloaded instance.
				boolean isPlaying = audioService != null && (
						audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// A loaded playlist gets the repeat mode chosen from the menu. The play order comes from
				// getPlaylistMode.
				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.valueOf(getPlayerPrefs().getString("REPEAT_MODE", "OFF"));
				// getPlaylistMode runs while the old playlist is still set, so without a stored
				// preference the old playlist's shuffle mode carries over.
				Playlist.ShuffleMode currentPlayOrder = getPlaylistMode();

				Playlist p = Radio114321_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentPlayOrder;

					// Moves the service's current row and playback state onto the new instance
					// before the adapter is rebound.
					updateServicePlaylist(playlist);

					refreshPlaylistAdapter();
					// The loaded playlist, now carrying the current settings, is written back to
					// its JSON file.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackState();
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev516441.app488490.Radio114321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so one is built by expanding the resource
				// arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev516441.app488490.Radio114321.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev516441.app488490.Radio114321.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null && (
						audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.valueOf(getPlayerPrefs().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode currentPlayOrder = getPlaylistMode();

				Playlist p = Radio114321_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentPlayOrder;

					updateServicePlaylist(playlist);

					refreshPlaylistAdapter();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops whether or not the manager had a playlist to hand over.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev516441.app488490.Radio114321.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
				if (status != null) {
					// STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING changes the
					// UI.
					PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
					switch (statusCode) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	// Carries the service's current track and state over to a newly loaded playlist and hands it to the service
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.ensureLoaded();
				// When the service's playlist already matches this screen's playlist field, only
				// the playback state is copied. Otherwise a service playlist that is not the same
				// playlist is left untouched, and the method returns without handing anything
				// over.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's current index is trusted only if the service's list still
					// holds the playing item at that index. Otherwise the item is looked up in the
					// new list, first by item and then by URI. Example: service index 4 holds A,
					// but the service plays B, which sits at row 7 in the new list, so row 7
					// becomes current.
					int displayTrack = serviceList.getCurrentIndex();
					if (displayTrack == -1 || !AudioItem.areSame(serviceList.getItem(displayTrack), audioService.getCurrentItem())) {
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null) {
							displayTrack = newPlaylist.indexOf(trackItem);
							if (displayTrack == -1) {
								displayTrack = newPlaylist.indexOfUri(trackItem.uri);
							}
						} else {
							displayTrack = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's current row as it
					// was.
					if (newPlaylist.isValidIndex(displayTrack)) {
						newPlaylist.setCurrentIndex(displayTrack);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Ends a lookup and fills the track-info fields on the main thread. It removes the
		// spinner, builds the title and station text from info, clears artist, album and year,
		// takes the description from the item, resets the scroll offset and shows dialog 2.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastText = "";
					if (info != null) {
						// StreamInfo.empty() is compared by identity and means no station data.
						if (info != StreamInfo.empty()) {
							String lineSeparator = System.getProperty("line.separator");
							// With a song title, for example item "Station A" and song "Song B",
							// the title is "Station A", two line separators, then "Song B".
							// Without one it is just the item title.
							trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
							// Any non-zero status reads as online, and 0 reads as offline.
							String status = getString(info.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
							shoutcastText =
								status + lineSeparator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
								lineSeparator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) +
								lineSeparator +
								getString(R.string.metadata_max_listeners, info.maxListeners) +
								lineSeparator +
								getString(R.string.metadata_bitrate, info.bitrate);
						} else {
							trackInfoTitle = item.title;
						}
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					// Analytics records whether the URL differs from lastInvalidHtml.
					boolean isValidHtml = isNewHtml(item.uri);
					Analytics.trackEvent("Radio", "Show Track Info", isValidHtml ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	private boolean isNewHtml(String url) {
		// False for a null URL or one equal to lastInvalidHtml; when lastInvalidHtml is null,
		// every non-null URL counts as new.
		return url != null && !url.equals(lastInvalidHtml);
	}

	private void setShuffleMode(final Playlist.ShuffleMode mode, final String notification) {
		// Applies the mode to both this screen's playlist and the service's playlist, which may be
		// separate objects. It then stores the mode as PLAYLIST_MODE, which getPlaylistMode reads
		// first. The toast appears only for non-empty text, so menu choices that pass null stay
		// silent.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (notification != null && notification.length() > 0) {
			showToast(notification);
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// The mode chosen from the menu (setShuffleMode) comes first.
		String storedMode = getPlayerPrefs().getString("PLAYLIST_MODE", null);
		// The stored string must be a ShuffleMode constant name. Without one, the fallback order
		// is the playlist field, then the service, then SEQUENTIAL.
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

	private void setRepeatMode(Playlist.RepeatMode mode, String notification) {
		// Sets the mode on the service, on the local playlist and in the REPEAT_MODE preference.
		// The repeat button and playlist loads read that preference back.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (notification != null && notification.length() > 0) {
			showToast(notification);
		}
	}

	private SharedPreferences getPlayerPrefs() {
		// A named preference file rather than getPreferences, which keeps these player settings
		// apart from the list state stored by saveListState.
		return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", MODE_PRIVATE);
	}

	private void showToast(String messageText) {
		// One Toast is reused, so a quick second message replaces the text of the first instead of
		// queueing another toast.
		if (messageText != null && messageText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(messageText);
				toast.show();
			}
		}
	}

	private void applyToolbarColor(int color) {
		// Color.WHITE means derive the tint from the toolbar theme's text color, which stays
		// unchanged if the theme attribute does not resolve. Any other value is used as is, and
		// toolbarTextColor gets the theme's accent for that color. SRC_IN keeps each icon's shape
		// and replaces its colors, and the title and time text take the same color.
		if (color == Color.WHITE) {
			int toolbarThemeRid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeRid != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRid));
			}
		} else {
			themeColor = color;
		}
		toolbarTextColor = themeColor;
		int toolbarThemeRid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeRid != 0) {
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeRid), themeColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(themeColor);
		}

		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(themeColor);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void startSetRingtoneService(int trackNumber, int type) {
		// Checks run in order: external storage mounted, a playlist, a valid row, not a live
		// stream, and a phone radio for ringtones. Each failure shows its own toast. On success
		// SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(trackNumber) ? playlist.getItem(trackNumber) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTrackTitle(String titleText) {
		// Also stores the text in statusText, which is saved across recreation and compared
		// against the "no track" string by the stop handling.
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * The manager is given a playlist built with the same settings as in onCreate, but without
	 * fromResources. It expands from the resource arrays, then saves the result to the JSON file.
	 */
	private void expandPlaylist() {
		// The placeholder playlist is set as the manager's current one before EXPAND is sent. The
		// spinner starts at once and stops on the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
		Intent refreshIntent = new Intent("com.mivorio.dev516441.app488490.Radio114321.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio114321_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio114321/radio_playlist_6";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio114321_PlaylistManager.setCurrentPlaylist(expander.build());
		refreshIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114321_track_files);
		refreshIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114321_track_titles);
		refreshIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114321_track_descriptions);
		refreshIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114321_track_types);
		refreshIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114321_playlist.json");
		refreshIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(refreshIntent);
		startRefreshAnimation();
	}

	private void savePlaylist() {
		// The intent carries only the file name, so the playlist goes to the manager through its
		// static current playlist, set before the service is started.
		Intent saveIntent = new Intent("com.mivorio.dev516441.app488490.Radio114321.PlaylistManager.action.SAVE",
				null, this, Radio114321_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114321_playlist.json");
		Radio114321_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void refreshPlaylistAdapter() {
		// Creates the adapter on first use, with this screen's row layout, or swaps in the new
		// playlist, then restores the saved scroll position. If the service is already connected,
		// the one-time auto-play runs here, mirroring audioConnection for the case where the
		// playlist arrives after the service.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114321));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void startRefreshAnimation() {
		// Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
		// animation later.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenActionReady = false;
		} else {
			progressWhenActionReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenActionReady = false;
	}

	private boolean canWriteSettings() {
		boolean writeSettings = true;
		// Below API 23 (M) there is no separate write-settings permission, so it counts as
		// granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeSettings = Settings.System.canWrite(this);
		}
		return writeSettings;
	}

	private void setSoundWithPermission(int requestCode, int trackNumber) {
		// Stores the request and the row, then checks that external storage may be written. If it
		// may not, a rationale dialog appears when the system asks for one, otherwise the
		// permission is requested directly, with requestCode (1 to 3) so
		// onRequestPermissionsResult can pick the sound type. If it is already granted, the
		// service starts at once and the pending state is cleared.
		pendingPermissionRequest = requestCode;
		pendingPermissionType = trackNumber;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio114321.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingPermissionType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialogInterface) {
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					startSetRingtoneService(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtoneService(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtoneService(pendingPermissionType, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int trackNumber) {
		// Remembers the request, then on OK opens the system write-settings screen for this
		// package with request code 50. Cancel or dismiss clears the pending request.
		pendingPermissionRequest = requestCode;
		pendingPermissionType = trackNumber;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								manageIntent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
								startActivityForResult(manageIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
	}

	private void showConfirmDialog(String messageText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// One listener serves both buttons and tells them apart by its which argument.
		new AlertDialog.Builder(this)
			.setMessage(messageText)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
		// false.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String getSoundTypeName(int type) {
		int ridType = 0;
		// Every caller in this class passes one of the three RingtoneManager types; any other
		// value throws IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				ridType = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ridType = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				ridType = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(ridType);
	}

	private static String getAnalyticsEvent() {
		// Example: "Radio".toLowerCase() + "_event" gives "radio_event".
		return ("Radio".toLowerCase() + "_event");
	}

	/**
	 * Runs on a background thread and reconciles the cache service's record for each playlist row
	 * with the file system and with the player. It returns true if any record changed, and
	 * onPostExecute then redraws the rows. It reaches the playlist and services through the
	 * activity field set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio114321 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean updateNeeded = false;

			// Without both a playlist and a bound cache service, nothing runs and the result is
			// false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, isSameAs compares each row against
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n; ++i) {
						// Checked on every row so that cancel(true) from onStop ends the loop
						// early.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUrl = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.isItemKnown(itemUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
								// A DOWNLOADED row not yet flagged as cached is flagged if its
								// file exists. A missing file, or caching being disabled, resets
								// the row to NONE.
								if (!cacheItem.cached) {
									if (cacheItem.state == CacheState.DOWNLOADED) {
										boolean haveFile = false;
										if (cacheEnabled) {
											if (activity.audioCacheService != null
													&& cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												String cachedFilename = activity.audioCacheService
														.getItemPath(cacheItem.fileName);
												File f = new File(cachedFilename);
												if (f.exists()) {
													haveFile = true;
												}
											}
										}
										if (haveFile) {
											activity.audioCacheService.setItemFlag(itemUrl, true);
										} else {
											activity.audioCacheService.setItemStatus(itemUrl, CacheState.NONE);
										}
										updateNeeded = true;
									}
								} else {
									// A flagged row whose file is gone, or whose caching is
									// disabled, loses the flag.
									boolean haveFile = false;
									if (cacheEnabled) {
										if (activity.audioCacheService != null
												&& cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String cachedFilename = activity.audioCacheService.getItemPath(cacheItem.fileName);
											File f = new File(cachedFilename);
											if (f.exists()) {
												haveFile = true;
											}
										}
									}
									if (!haveFile) {
										activity.audioCacheService.setItemFlag(itemUrl, false);
										updateNeeded = true;
									}
								}

								CacheState itemStatus = cacheItem.state;
								// Queued rows start downloading when auto-download is on. Rows
								// still marked PLAYING or STREAMING that are not the current track
								// of the playing playlist become STOPPED. Example: after a switch
								// from row 2 to row 5, a STREAMING mark left on row 2 becomes
								// STOPPED.
								if (autoDownloadEnabled && itemStatus == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(itemUrl);
									}
								} else if (itemStatus == CacheState.PLAYING ||
										itemStatus == CacheState.STREAMING) {
									if (!isPlayingPlaylist || !isCurrentItem) {
										activity.audioCacheService.setItemStatus(itemUrl, CacheState.STOPPED);
										updateNeeded = true;
									}
								}
							}

							// The current row's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged when stopped.
							if (isPlayingPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setItemStatus(itemUrl,
											activity.audioService.isStreaming()
													? CacheState.STREAMING
													: CacheState.PLAYING);
									updateNeeded = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(itemUrl, CacheState.PAUSED);
									updateNeeded = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the file reconciliation runs.
					int n = activity.playlist.size();
					for (int i = 0; i < n; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUrl = item.uri;
							if (activity.audioCacheService.isItemKnown(itemUrl)) {

								CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
								if (!cacheItem.cached) {
									if (cacheItem.state == CacheState.DOWNLOADED) {
										boolean haveFile = false;
										if (cacheEnabled) {
											if (activity.audioCacheService != null
													&& cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												String cachedFilename = activity.audioCacheService
														.getItemPath(cacheItem.fileName);
												File f = new File(cachedFilename);
												if (f.exists()) {
													haveFile = true;
												}
											}
										}
										if (haveFile) {
											activity.audioCacheService.setItemFlag(itemUrl, true);
										} else {
											activity.audioCacheService.setItemStatus(itemUrl, CacheState.NONE);
										}
										updateNeeded = true;
									}
								} else {
									boolean haveFile = false;
									if (cacheEnabled) {
										if (activity.audioCacheService != null
												&& cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String cachedFilename = activity.audioCacheService.getItemPath(cacheItem.fileName);
											File f = new File(cachedFilename);
											if (f.exists()) {
												haveFile = true;
											}
										}
									}
									if (!haveFile) {
										activity.audioCacheService.setItemFlag(itemUrl, false);
										updateNeeded = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null && activity.audioCacheService == null) {
				}
			}
			return updateNeeded;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// A cancelled task, or a run with no change, leaves the rows as they are.
			if (!isCancelled() && ((Boolean) result).booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		// Supplies audio_main, the layout whose stub, recycler and ad container onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names are read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
}
