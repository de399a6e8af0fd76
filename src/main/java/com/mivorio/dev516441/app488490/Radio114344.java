/*
 * Shows a radio playlist as a list with play, pause and stop controls, and drives a bound
 * AudioService by sending it start-service intents while a bound AudioCacheService keeps per-track
 * cache state. On create, the playlist is either built straight from resource arrays or requested
 * from Radio114344_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Player broadcasts update the title, seek bar, time text and pause
 * blinking, and each state change starts a CacheSyncTask that brings cache rows in line with the
 * player. Services are bound and receivers registered in onStart and released in onStop, so
 * service and view references are only dependable between those two calls. The row context menu
 * opens a track info dialog, shares a track, or sets it as a ringtone, notification or alarm sound
 * after a settings and storage permission flow.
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
 * Implements the adapter's click and context-menu listeners, so rows in the playlist call back
 * into this activity with their position.
 */
public class Radio114344
	extends MivorioActivity
	implements View.OnClickListener,
	           PlaylistAdapter.ItemClickListener,
	           PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Static, so all instances share one checker; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Handed to audioCache.preloadCache once the cache service connects.
	 */
	private static final String CACHE_FILENAME = "Radio114344_cache.dat";
	/**
	 * Playlist file name passed to the playlist manager for loading, expanding and saving, and
	 * also inside the load intent built for download-then-play.
	 */
	private static final String PLAYLIST_FILENAME = "Radio114344_playlist.json";
	/**
	 * Assets folder that the playlist expander resolves track files against.
	 */
	private static final String RELATIVE_ASSETS_PLAYLIST_FOLDER = "Radio114344/radio_playlist_18";

	private static final long IMMEDIATELY = 0;
	/**
	 * 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms; used as the load max age in onCreate unless a track
	 * info dialog is showing or pending, which selects IMMEDIATELY instead.
	 */
	private static final long ONE_DAY = 1 * 24 * 60 * 60 * 1000;

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Sentinel for "nothing pending" in pendingPermissionType, pendingPermissionTrack and
	 * autoPlayTrack.
	 */
	private static final int NO_INDEX = -1;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to retry the
	 * pending sound request.
	 */
	private static final int REQUEST_MODIFY_SETTINGS = 50;

	/**
	 * These codes double as the permission request code and as the type stored in
	 * pendingPermissionType, so onRequestPermissionsResult can tell which sound to set.
	 */
	private static final int REQUEST_WRITE_RINGTONE = 1;
	private static final int REQUEST_WRITE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_ALARM_SOUND = 3;

	// sound types understood by SetRingtoneService
	private static final int SOUND_TYPE_RINGTONE = 1;
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 4;

	// context menu groups
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	/**
	 * Items in every group use the row position as their item id, which onContextItemSelected
	 * reads back as the playlist index.
	 */
	private static final int GROUP_TRACK_INFO = 6;

	/**
	 * Category and action labels passed to Analytics.trackEvent.
	 */
	private static final String CATEGORY = "Radio";
	private static final String ACTION_PLAY = "Play";
	private static final String ACTION_REFRESH = "Refresh";
	private static final String ACTION_SHOW_TRACK_INFO = "Show Track Info";

	/**
	 * Actions the audio service broadcasts; all five are registered for AudioServiceReceiver in
	 * onStart.
	 */
	private static final String BROADCAST_ACTION_STATE_CHANGED = "com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED";
	private static final String BROADCAST_ACTION_POSITION_CHANGED = "com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_ACTION_NOW_PLAYING = "com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_ACTION_TRACK_CHANGED = "com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev516441.app488490.broadcast.ERROR";

	/**
	 * Actions registered for SetRingtoneReceiver in onStart.
	 */
	private static final String BROADCAST_ACTION_RINGTONE_SET = "com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ACTION_RINGTONE_SET_ERROR = "com.mivorio.dev516441.app488490.SetRingtoneService.ERROR";

	/**
	 * Actions sent to Radio114344_PlaylistManager and the broadcasts it answers with, handled by
	 * PlaylistManagerReceiver.
	 */
	private static final String ACTION_PM_LOAD = "com.mivorio.dev516441.app488490.Radio114344.PlaylistManager.action.LOAD";
	private static final String ACTION_PM_EXPAND = "com.mivorio.dev516441.app488490.Radio114344.PlaylistManager.action.EXPAND";
	private static final String ACTION_PM_SAVE = "com.mivorio.dev516441.app488490.Radio114344.PlaylistManager.action.SAVE";
	private static final String BROADCAST_ACTION_PM_PLAYLIST_LOADED = "com.mivorio.dev516441.app488490.Radio114344.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PM_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app488490.Radio114344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PM_PLAYLIST_EXPANDED = "com.mivorio.dev516441.app488490.Radio114344.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PM_PLAYLIST_SAVED = "com.mivorio.dev516441.app488490.Radio114344.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_PM_ERROR = "com.mivorio.dev516441.app488490.Radio114344.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent extra keys shared with the playlist manager, audio service and cache service.
	 */
	private static final String EXTRA_PM_FILENAME = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev516441.app488490.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev516441.app488490.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev516441.app488490.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev516441.app488490.extra.AUTOPLAY";
	private static final String ACTION_CS_DOWNLOAD = "com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD";
	private static final String ACTION_CS_DELETE = "com.mivorio.dev516441.app488490.AudioCache.action.DELETE";

	/**
	 * Shown when the service reports position -1 or progress is reset.
	 */
	private static final String NO_CURRENT_TIME = "0:00";

	/**
	 * Toolbar swatch colour, also painted on the music controls background in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle; saved and restored across recreation, and compared against
	 * the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; it can be null before binding completes,
	 * so every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set from bindService's return in onStart and again in onServiceConnected, cleared on unbind
	 * or disconnect.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCache;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Most recent CacheSyncTask; onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved with the instance state so the description
	 * reopens where it was.
	 */
	int trackInfoScrollY;
	/**
	 * Track info fields written by fillTrackInfo and shown by onPrepareDialog; all are saved and
	 * restored so the dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; while non-null it is parcelled into the saved state, and
	 * onCreate treats it as a pending track info request.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared against a track uri in isNewBadHtml; volatile, so a write from another thread is
	 * seen by the next read.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes through the playlist manager instead of being built in place;
	 * decides saving in onStop and the ad refresh in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch that did not come from a notification; consumed once, by
	 * onServiceConnected or refreshPlaylistAdapter, to start track 0.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, null until the options menu is built or when the refresh action is
	 * removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a showRefreshAction call that arrived before the menu existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean startProgressPending;
	/**
	 * Keeps the refresh item in the options menu; saved with instance state.
	 */
	private boolean needsRefresh;
	/**
	 * True while the track info dialog is up; cleared by its OK and cancel handlers.
	 */
	boolean trackInfoShowing;
	/**
	 * This screen's playlist; isSamePlaylist against the service's playlist decides whether player
	 * events belong to this screen.
	 */
	private Playlist playlist;
	private TrackInfoLoader trackInfoLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 until onCreate resolves it through AppUtils; used for the app name in share text.
	 */
	int appNameResId = -1;

	/**
	 * Type and row of a sound request waiting on a permission answer; both are set together and
	 * reset to NO_INDEX once the answer is handled or declined.
	 */
	private int pendingPermissionType = NO_INDEX;
	private int pendingPermissionTrack = NO_INDEX;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One reused Toast, so quick messages replace each other rather than queue up.
	 */
	private Toast toast = null;
	/**
	 * Replaced by applyToolbarTheme, which onCreate calls before the controls are tinted.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * Together these stop onStart from calling bindService again while a bind is in progress or
	 * held.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Next visibility the blink tick applies; flipped on each tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created on the main thread with the activity, so runnables posted from task callbacks run on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; consumed once when both the
	 * playlist and the service are ready.
	 */
	private int autoPlayTrack = NO_INDEX;

	/**
	 * Once bound, this syncs the UI, decides which playlist the service and activity share, and
	 * runs any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
				IBinder binder) {
			// The service comes from the binder's serviceRef; the checks below allow for it still
			// being null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			// A paused track on this playlist resumes the blinking time text that onStop turned
			// off.
			if (audioService != null &&
					isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				// If the service already holds this same playlist, the activity adopts the
				// service's copy so its cursor and play state carry over; if the service holds
				// none or an empty one, it receives the activity's playlist. A different non-empty
				// playlist in the service is left alone.
				Playlist aPlaylist = audioService.getPlaylist();
				if (aPlaylist != null && aPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(aPlaylist)) {
						playlist = aPlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(aPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Computed after the adoption above, so it reflects what the service now holds.
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay only starts when the service is stopped, or paused on another playlist,
				// so a track from this playlist that is already loaded is never restarted.
				// Example: service paused on this playlist, autoPlayTrack 2, nothing is played,
				// yet both autoplay flags are still cleared.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !same)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = NO_INDEX;
					autoPlayPending = false;
					// Returning here skips the autoPlayPending branch, so an explicit track wins
					// over the default of track 0.
					return;
				}
				if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !same)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};

	/**
	 * Cache binding; once connected, the cache is pointed at its file and preloaded before any
	 * sync task reads it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
				IBinder binder) {
			audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The current file is switched before the preload, so the preload works against that
			// file.
			audioCache.switchCurrentFile("audio_cache.dat");
			audioCache.preloadCache(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Dropping the loader on disconnect means it is rebuilt rather than reused against a
			// dead cache service.
			cacheBound = false;
			trackInfoLoader = null;
		}

	};

	// toggles the current time text while playback is paused
	private BlinkTimer blinker =
			new BlinkTimer(
					new Runnable() {
						@Override
						public void run() {
							// currentTimeView is looked up lazily by setCurrentTimeText, so ticks
							// before that lookup do nothing.
							if (currentTimeView != null) {
								currentTimeView.setVisibility(
										blinkVisible
												? View.VISIBLE
												: View.INVISIBLE);
								blinkVisible = !blinkVisible;
							}
						}
					}
			);

	/**
	 * Each run reads the service position, shows it, and reschedules itself one second later only
	 * while the service is playing, so ticking stops on its own after pause or stop. onStop
	 * removes it from both views it may be posted on.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means unknown; the bar still receives it, but the time text
					// shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText(NO_CURRENT_TIME);
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000);
					}
					return;
				}

				// With no seek bar, only the time text is updated and the next tick is posted on
				// the time view instead.
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText(NO_CURRENT_TIME);
				}

				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressTicker, 1000);
				}
			}
		}
	};

	/**
	 * Walks the playlist in the background and reconciles each cache entry with the file on disk
	 * and with the player state. It returns whether anything changed so onPostExecute redraws only
	 * when needed. The caller must set activity before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio114344 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean synced = false;

			// Nothing to sync without both a playlist and a bound cache; the result is then false.
			if (activity.playlist != null && activity.audioCache != null) {

				boolean allowCachePlaylist = CacheSettings.isCacheEnabled();
				boolean resumeDownloads = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service plays another playlist, isCurrent is false, and every
					// per-track player check below also needs isCurrent, so no row counts as
					// current.
					boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem audioItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked per item so onStop's cancel ends the walk early.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String sourceUri = item.uri;
							boolean isCurrentTrack = item.isSameAs(audioItem);

							if (activity.audioCache.isItemKnown(sourceUri)) {
								CacheItem cacheItem = activity.audioCache.getItem(sourceUri);
								// For an entry flagged as cached, canceled turns true only when
								// caching is enabled and the named file still exists. Otherwise
								// the flag is cleared. Example: caching disabled but the file is
								// present, so the flag is still cleared.
								if (cacheItem.cached) {

									boolean canceled = false;
									if (allowCachePlaylist) {
										if (activity.audioCache != null) {
											String localPath = cacheItem.fileName;
											if (localPath != null && localPath.length() > 0) {
												String fullPath = activity.audioCache.getItemPath(localPath);
												File file = new File(fullPath);
												if (file.exists()) {
													canceled = true;
												}
											}
										}
									}
									if (!canceled) {
										activity.audioCache.setItemFlag(sourceUri, false);
										synced = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									boolean canceled = false;
									if (allowCachePlaylist) {
										if (activity.audioCache != null) {
											String localPath = cacheItem.fileName;
											if (localPath != null && localPath.length() > 0) {
												String fullPath = activity.audioCache.getItemPath(localPath);
												File file = new File(fullPath);
												if (file.exists()) {
													canceled = true;
												}
											}
										}
									}
									if (canceled) {
										activity.audioCache.setItemFlag(sourceUri, true);
									} else {
										activity.audioCache.setItemStatus(sourceUri, CacheItem.CacheState.NONE);
									}
									synced = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// With auto-download on, a QUEUED entry is downloaded again if the
								// item is downloadable and not a live stream. In every other case,
								// a row left PLAYING or STREAMING that is not the service's
								// current track is set to STOPPED.
								if (!resumeDownloads || state != CacheItem.CacheState.QUEUED) {
									if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
											(!isCurrent || !isCurrentTrack)) {
										activity.audioCache.setItemStatus(sourceUri, CacheItem.CacheState.STOPPED);
										synced = true;
									}
								} else {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCache.downloadFile(item.uri);
									}
								}
							}

							// The service's current track gets STREAMING or PLAYING while playing
							// and PAUSED while paused; a stopped current track is left unchanged
							// here.
							if (isCurrent && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCache.setItemStatus(sourceUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCache.setItemStatus(sourceUri, CacheItem.CacheState.PLAYING);
									}
									synced = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCache.setItemStatus(sourceUri, CacheItem.CacheState.PAUSED);
									synced = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the cached-file checks run; no play state is
					// changed.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String sourceUri = item.uri;
							if (activity.audioCache.isItemKnown(sourceUri)) {
								CacheItem cacheItem = activity.audioCache.getItem(sourceUri);
								if (cacheItem.cached) {

									boolean canceled = false;
									if (allowCachePlaylist) {
										if (activity.audioCache != null) {
											String localPath = cacheItem.fileName;
											if (localPath != null && localPath.length() > 0) {
												String fullPath = activity.audioCache.getItemPath(localPath);
												File file = new File(fullPath);
												if (file.exists()) {
													canceled = true;
												}
											}
										}
									}
									if (!canceled) {
										activity.audioCache.setItemFlag(sourceUri, false);
										synced = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									boolean canceled = false;
									if (allowCachePlaylist) {
										if (activity.audioCache != null) {
											String localPath = cacheItem.fileName;
											if (localPath != null && localPath.length() > 0) {
												String fullPath = activity.audioCache.getItemPath(localPath);
												File file = new File(fullPath);
												if (file.exists()) {
													canceled = true;
												}
											}
										}
									}
									if (canceled) {
										activity.audioCache.setItemFlag(sourceUri, true);
									} else {
										activity.audioCache.setItemStatus(sourceUri, CacheItem.CacheState.NONE);
									}
									synced = true;
								}
							}
						}
					}
				}

			}

			return synced;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Redraws the list only when the task was not cancelled and at least one entry changed.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			boolean synced = result;

			if (!isCancelled()) {
				if (synced && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Turns audio service broadcasts into UI updates; every broadcast is ignored unless the
	 * service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if (!isPlaybackActive()) {
				return;
			}

			if (BROADCAST_ACTION_STATE_CHANGED.equals(action)) {
				String stateStr =
						intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					// Preparing shows the service's now-playing text and the pause button, and
					// zeroes the progress.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText(NO_CURRENT_TIME);
						break;
					case Stopped:
						// On stop the title is cleared unless it already shows the no_track text.
						resetProgress();

						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// updatePlaybackUi also restarts the one-second progress ticker.
						updatePlaybackUi();

						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						// Paused shows the play button and blinks the time text until play or
						// stop.
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// The rows' cache states follow the player.
				cacheTask = new CacheSyncTask();
				// A new task is started for every state change; the list is also redrawn at once
				// below, and again after the sync if the sync changed anything.
				cacheTask.activity = Radio114344.this;
				cacheTask.execute();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if (BROADCAST_ACTION_POSITION_CHANGED.equals(action)) {
				// seekBar is nulled in onStop and looked up again here.
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					// Missing positions default to 0, which formats as the start of the track.
					int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
					seekBar.setProgress( position );
					setCurrentTimeText( TimeFormatter.format( position ) );
				} else {
					int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
					setCurrentTimeText( TimeFormatter.format( position ) );
				}
			} else if (BROADCAST_ACTION_NOW_PLAYING.equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no_track string. A non-empty one is blanked while the
				// service is stopped, unless the title already reads no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}

				setTrackTitle(nowPlaying);
			} else if (BROADCAST_ACTION_TRACK_CHANGED.equals(action)) {
			} else if (BROADCAST_ACTION_ERROR.equals(action)) {
				// Errors without a message leave the title as it was.
				String errorMsg = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Applies playlist manager results. Loaded and expanded playlists get the stored repeat mode
	 * and play order. They then take over the track cursor and player state from the service's
	 * playlist before the list is redrawn.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BROADCAST_ACTION_PM_PLAYLIST_LOADED.equals(action)) {
				// Computed before playlist is replaced, so it compares the service against the old
				// playlist: the service is updated only if it had none or was playing the one
				// being replaced.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat mode comes from the stored preference, defaulting to OFF; play order
				// comes from getPlaylistOrder.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode playOrder = getPlaylistOrder();
				// The loaded list is read from the manager's static holder, not from the intent.
				Playlist loaded = Radio114344_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;
					// The service's cursor and state are copied in before the adapter redraws, so
					// the list shows the right current row; the playlist is then saved back to the
					// file.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if (BROADCAST_ACTION_PM_PLAYLIST_NOT_LOADED.equals(action)) {
				// A failed load falls back to expanding the playlist from resources.
				expandPlaylist();
			} else if (BROADCAST_ACTION_PM_PLAYLIST_EXPANDED.equals(action)) {
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode playOrder = getPlaylistOrder();
				Playlist expanded = Radio114344_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh spinner is hidden whether or not an expanded list was available.
				hideRefreshAction();

			} else if (BROADCAST_ACTION_PM_PLAYLIST_SAVED.equals(action)) {
			} else if (BROADCAST_ACTION_PM_ERROR.equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// Only ERROR_EXPANDING has an effect: it hides the refresh spinner.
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

	@Override
	public final void onItemClick( int position ) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0) return;
		playTrack( position );

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent(CATEGORY, ACTION_PLAY, "Radio114344");
	}

	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int position ) {
		// Nothing is added unless the position is a valid playlist index; every item carries that
		// position as its id.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone option is offered only on devices with a phone radio.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Radio114344_activity_title );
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
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if writing is now allowed, the stored sound request
		// goes on to the storage permission step; if not, it is dropped.
		if (requestCode == REQUEST_MODIFY_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != NO_INDEX && pendingPermissionTrack != NO_INDEX) {
					requestWritePermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = NO_INDEX;
				pendingPermissionTrack = NO_INDEX;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick( View v ) {
		// Buttons are told apart by view id; anything unmatched is ignored.
		if (v == null) return;

		int viewId;
		viewId = v.getId();

		if (viewId == R.id.play) {
			if (audioService != null) {
				// Play hands this playlist to the service and starts at the playlist's cursor, or
				// index 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent si = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex;
				trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				si.putExtra(EXTRA_TRACK_INDEX, trackIndex);
				si.putExtra(EXTRA_PLAYER_TYPE, 3);
				startService(si);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(CATEGORY, ACTION_PLAY, "Radio114344");
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				// Pause and stop only send the action; the UI follows when the service broadcasts
				// its new state.
				Intent si = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(si);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent si = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(si);
			}
		} else if (viewId == R.id.prev) {
			// Without active playback, previous and next move only the local cursor and redraw the
			// list; the service is not contacted.
			if (isPlaybackActive()) {
				Intent si = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(si);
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
		} else if (viewId == R.id.next) {
			if (isPlaybackActive()) {
				Intent si = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(si);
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
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggles between the two orders and shows the matching toast; setPlaylistOrder stores
			// the choice.
			if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, starting from the stored
			// preference rather than the playlist.
			Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default: break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		AudioItem audioItem;
		// An id of -1 carries no row position, so it is passed on to the base class.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		int categoryId = item.getGroupId();
		Intent si;
		boolean logPlay = false;

		switch (categoryId) {
			case GROUP_TRACK_INFO:
				// showDialog shows the progress dialog, and onPrepareDialog then starts the fetch
				// for pendingItem.
				if (playlist != null) {
					audioItem = playlist.getItem(id);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// When the app may not write system settings, that permission is asked for
					// first; otherwise it goes straight to the storage permission step.
					if (canWriteSettings()) {
						requestWritePermission(REQUEST_WRITE_RINGTONE, id);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE, id);
					}
				}
				break;
			case GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(REQUEST_WRITE_NOTIFICATION, id);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION, id);
					}
				}
				break;
			case GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(REQUEST_WRITE_ALARM_SOUND, id);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_ALARM_SOUND, id);
					}
				}
				break;
			case GROUP_SHARE:
				if (shareEnabled) {
					si = null;
					if (this.playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} else {
						AudioItem shareItem = this.playlist.getItem(id);
						if (shareItem == null) {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else {
							// The share text is the item's description built by
							// buildNowPlayingText, sent as plain text to any app that handles
							// ACTION_SEND.
							String shareText = buildNowPlayingText(shareItem);

							if (shareText.length() == 0) {
								String appName = AppUtils.getAppName(this, appNameResId);
								shareText = getString(R.string.listening_to, appName);
							}

							si = new Intent(Intent.ACTION_SEND);
							si.setType("text/plain");
							si.putExtra(Intent.EXTRA_TEXT, shareText);
						}
					}

					if (si != null) {
						startActivity(si);
					}
				}
				break;
			case 11:
				// Download-then-play: the cache is handed a PendingIntent for the play action so
				// playback starts once the file arrives. The play intent carries the playlist id,
				// the manager prefix, the title and a PendingIntent that reloads the playlist
				// file. Each PendingIntent gets its own request code from RequestCodes.next, so
				// they stay distinct.
				if (playlist != null) {
					audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, id);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX",
								Radio114344_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
						}
						Intent loadIntent = Radio114344_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (autoplayIntent != null) {
							// With the cache bound, the download is requested directly; otherwise
							// the cache service is started with the same data as extras.
							if (audioCache != null) {
								audioCache.download(audioItem.uri, false, true, autoplayIntent);
							} else {
								si = new Intent(ACTION_CS_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
								si.putExtra(EXTRA_FROM_URI, audioItem.uri);
								si.putExtra(EXTRA_AUTOPLAY, true);
								si.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", autoplayIntent);

								startService(si);
							}
							logPlay = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// A plain download of a downloadable, non-live item, started by intent when the
				// cache is not bound.
				if (playlist != null) {
					audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCache == null) {
							si = new Intent(ACTION_CS_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							si.putExtra(EXTRA_FROM_URI, audioItem.uri);
							si.putExtra(EXTRA_AUTOPLAY, false);
							startService(si);
						} else {
							audioCache.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache; without one the selection does nothing.
				if (playlist != null && audioCache != null) {
					audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioCache.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack( id );
				logPlay = true;
				break;
			case 16:
				// Pause and stop act only when the row is the current track of the playlist the
				// service holds.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					si = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(si);
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					si = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(si);
				}
				break;
			case 18:
				// Resets a track's saved progress to 0; if it is the service's current track,
				// playback is also stopped first. The list is redrawn only when something was
				// changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (audioCache != null) {
							audioCache.setItemProgress( playlist.getUri(id), 0 );
						}

						changed = true;
					} else if (audioCache != null) {
						audioCache.setItemProgress( playlist.getUri(id), 0 );
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Deletes the cached copy, by service intent when the cache is not bound.
				if (playlist != null) {
					audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (audioCache == null) {
							si = new Intent(ACTION_CS_DELETE, null, getApplicationContext(), AudioCacheService.class);
							si.putExtra(EXTRA_FROM_URI, audioItem.uri);
							startService(si);
						} else {
							audioCache.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Only the play and download-then-play choices are logged as play events.
		if (logPlay) {
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent(CATEGORY, ACTION_PLAY, "Radio114344");
		}

		return true;
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		// The local broadcast manager must exist before onStart registers receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle( R.string.Radio114344_activity_title );

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout replaces the stub; with NO_ID as the inflated id the inflated view
		// keeps its own id, so R.id lookups for the buttons work.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if (playButton != null) {
			playButton.setOnClickListener( this );
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener( this );
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById( R.id.stop );
		}
		if (stopButton != null) {
			stopButton.setOnClickListener( this );
		}

		// The rows do not change the recycler's own size, so fixed size is set.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );

		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		boolean trackInfoPending;
		// A track info dialog that was showing, or a fetch that was in progress, marks
		// trackInfoPending, which later forces an immediate playlist load.
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = trackInfoShowing;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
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
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so recreation does not replay an autoplay
		// request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", NO_INDEX);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// If the manager is not busy, an expandable playlist is requested from the saved file,
		// with the max age from ONE_DAY. Example: no dialog pending gives 86,400,000 ms, while a
		// pending dialog gives 0.
		if (!Radio114344_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable( this, R.array.Radio114344_track_types, R.array.Radio114344_track_files);
			if (playlistExpandable) {
				needsRefresh = true;

				long maxAge = !trackInfoShowing && !trackInfoPending ? ONE_DAY : IMMEDIATELY;
				Intent si;
				si = new Intent(ACTION_PM_LOAD, null, this, Radio114344_PlaylistManager.class);
				si.putExtra(EXTRA_PM_FILENAME, PLAYLIST_FILENAME);
				si.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(si);
			} else {
				// A non-expandable playlist is built here from the resource arrays and shown at
				// once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = RELATIVE_ASSETS_PLAYLIST_FOLDER;
				Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Radio114344_track_files, R.array.Radio114344_track_titles, R.array.Radio114344_track_descriptions, R.array.Radio114344_track_types);
				withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = getPlaylistOrder();
				withTracks.repeatMode = Playlist.RepeatMode.OFF;
				withTracks.ownerClassName = getClass().getName();

				playlist = withTracks.build();

				refreshPlaylistAdapter();
			}
		} else {
			// The manager is already working, and its result will arrive by broadcast; the flags
			// are recomputed only on a fresh start, since restored state already holds them.
			if (savedInstanceState == null) {
				needsRefresh = playlistExpandable = Playlist.isExpandable( this, R.array.Radio114344_track_types, R.array.Radio114344_track_files);
			}
			if (Radio114344_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take the text colour from the theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog ret;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				ret =
						builder
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, 
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick( DialogInterface dialog, int button ) {
												// Both closing paths clear trackInfoShowing, so the
												// dialog is not filled again after recreation.
												trackInfoShowing = false;
											}
										}
								)
								.setOnCancelListener(
										new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel( DialogInterface dialog ) {
												trackInfoShowing = false;
											}
										}
								)
								.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pDialog = new ProgressDialog(this);
				pDialog.setMessage( getString( R.string.getting_track_info ) );
				pDialog.setIndeterminate( true );

				pDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog ) {
								// Cancelling the progress dialog stops the fetch and drops the
								// dialog, so the next request builds a fresh one.
								if (currentTask != null) {
									currentTask.cancel(true);
									currentTask = null;
									pendingItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						}
				);

				ret = pDialog;
				break;
			default:
				ret = super.onCreateDialog( id );
		}

		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		int id;

		// With sharing visible, the share item is pinned to the action bar with its icon;
		// otherwise it is removed.
		if (shareVisible) {
			id = R.id.share;
			MenuItem item = menu.findItem(id);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else {
			id = R.id.share;
			menu.removeItem(id);
		}

		// The refresh item is kept only when a refresh can happen; a spinner request made before
		// the menu existed is replayed here.
		if (needsRefresh) {
			id = R.id.refresh;
			refreshItem = menu.findItem(id);
			if (startProgressPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			id = R.id.refresh;
			menu.removeItem(id);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	@Override
	public void onDestroy() {
		// The info task is cancelled so its callback cannot reach a destroyed activity.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Playlist.ShuffleMode playOrder;
		Playlist.RepeatMode repeatMode;
		String message;

		boolean rtnFlag;

		switch (id) {
			case R.id.goto_current_track:
				// Go to current track only shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				rtnFlag = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so the rebuilt list can restore
				// it.
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(CATEGORY, ACTION_REFRESH, "Radio114344");
				Analytics.trackEvent(CATEGORY, ACTION_REFRESH, null);
				rtnFlag = true;
				break;
			case R.id.repeat_mode_all:
				// The repeat entries are handled only when a playlist exists; otherwise they fall
				// through to the base class.
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					rtnFlag = true;
					break;
				}
				rtnFlag = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					rtnFlag = true;
					break;
				}
				rtnFlag = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					rtnFlag = true;
					break;
				}
				rtnFlag = false;
				break;
			case R.id.share:
				String shareText = "";
				// The service's now-playing text is preferred, plus the uri of a remote track.
				// Without a current service track the local cursor's item is used, and failing
				// both, the app name fills the listening_to text.
				if (audioService != null && audioService.hasCurrentTrack()) {
					message = audioService.getNowPlayingText();
					if (message != null && message.length() > 0
							&& !message.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, message);
					}

					AudioItem nowPlaying = audioService.getCurrentItem();
					if (nowPlaying != null && nowPlaying.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += nowPlaying.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					String appName = AppUtils.getAppName(this, appNameResId);
					shareText = getString(R.string.listening_to, appName);
				}

				Intent si = new Intent(Intent.ACTION_SEND);
				si.setType("text/plain");
				si.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(si);
				rtnFlag = true;
				break;
			case R.id.shuffle_mode_off:
				playOrder = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistOrder(playOrder, null);
				// The shuffle entries return false, so the base class also sees the selection.
				rtnFlag = false;
				break;
			case R.id.shuffle_mode_on:
				playOrder = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistOrder(playOrder, null);
				rtnFlag = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				rtnFlag = true;
				break;
			default:
				rtnFlag = false;
				break;
		}

		return rtnFlag || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
        super.onPause();

		// Saving in onPause stores the scroll position and the player cursor whenever the screen
		// is left.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );

		TextView tv;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = pendingItem;
				if (item != null) {
					// A live stream is fetched only when its uri differs from lastBadHtml; for
					// that uri, the item's own data is shown with empty stream info.
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingItem = item;
							StreamInfoTask task = new StreamInfoTask(new Radio114344_TrackInfoLoadListener(this, item));
							currentTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						pendingItem = item;
						MetadataCallback listener = new Radio114344_MediaMetadataCallback(this, item);

						// Assets are opened as file descriptors under the playlist folder.
						// Example: folder "f" and uri "a.mp3" give "f/a.mp3"; a null or empty
						// folder uses the uri alone.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							currentTask = task;

							try {
								String uri = item.uri;
								String assetsPlaylistFolder = playlist != null ? playlist.folder : null;
								String assetPath = assetsPlaylistFolder != null && !"".equals(assetsPlaylistFolder)
										? assetsPlaylistFolder + "/" + uri : uri;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException e) {
								// If the asset cannot be opened, the fetch state is cleared and
								// the error runnable is posted to the handler.
								e.printStackTrace();
								currentTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Radio114344_TrackInfoErrorRunnable(this, item));
								}
							}
						} else {
							// Other items are read from their uri by a UrlInfoTask.
							UrlInfoTask task = new UrlInfoTask(listener);
							currentTask = task;

							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// Without an item there is nothing to fetch, so the progress dialog is closed
					// on the next loop pass and an error is shown.
					if (handler != null) {
						handler.post(new Radio114344_UnableToGetTrackInfoRunnable(this));
					}

					Analytics.trackEvent(CATEGORY, ACTION_SHOW_TRACK_INFO, "Error (AudioItem null)");
				}
				break;
			case DIALOG_TRACK_INFO:
				// Each section's heading, divider and text are shown only when its value is
				// non-empty; an empty title falls back to track_has_no_title.
				if (trackInfoShowing && trackInfoView != null) {
					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							tv.setText(trackInfoTitle);
						} else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading, line;
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility( View.VISIBLE );
						if (line != null) line.setVisibility( View.VISIBLE );
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility( View.VISIBLE );
						}
					} else {
						if (heading != null) heading.setVisibility( View.GONE );
						if (line != null) line.setVisibility( View.GONE );
						if (tv != null) tv.setVisibility( View.GONE );
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility( View.VISIBLE );
						if (line != null) line.setVisibility( View.VISIBLE );
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility( View.VISIBLE );
						}
					} else {
						if (heading != null) heading.setVisibility( View.GONE );
						if (line != null) line.setVisibility( View.GONE );
						if (tv != null) tv.setVisibility( View.GONE );
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility( View.VISIBLE );
						if (line != null) line.setVisibility( View.VISIBLE );
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility( View.VISIBLE );
						}
					} else {
						if (heading != null) heading.setVisibility( View.GONE );
						if (line != null) line.setVisibility( View.GONE );
						if (tv != null) tv.setVisibility( View.GONE );
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility( View.VISIBLE );
						if (line != null) line.setVisibility( View.VISIBLE );
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility( View.VISIBLE );
						}
					} else {
						if (heading != null) heading.setVisibility( View.GONE );
						if (line != null) line.setVisibility( View.GONE );
						if (tv != null) tv.setVisibility( View.GONE );
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility( View.VISIBLE );
						if (line != null) line.setVisibility( View.VISIBLE );
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility( View.VISIBLE );

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted, so the scroll happens after the dialog has laid out its
								// text.
								scrollView.post(
										new Runnable() {
											@Override
											public void run() {
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										}
								);
							}
						}
					} else {
						if (heading != null) heading.setVisibility( View.GONE );
						if (line != null) line.setVisibility( View.GONE );
						if (tv != null) tv.setVisibility( View.GONE );
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean ret;

		ret = super.onPrepareOptionsMenu(menu);

		return ret;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionTrack, SOUND_TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionTrack, SOUND_TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_ALARM_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPermissionTrack, SOUND_TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = NO_INDEX;
		pendingPermissionTrack = NO_INDEX;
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			// The keys written here are the ones onCreate reads back.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
			// The scroll offset is read from the live dialog view; otherwise the last stored value
			// is saved.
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read on every start, so a preference change applies when the screen returns.
		playerMode = PodcastPreferences.getPlayerType(this);

		// The START intent with player type 3 creates the service if needed; serviceBinding stops
		// a second bind before the first connects.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent i = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
			i.putExtra( EXTRA_PLAYER_TYPE, 3 );
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created and registered only when onStop has cleared them, so each is
		// registered at most once.
		if (audioReceiver == null) {
			IntentFilter iFlt;

			iFlt = new IntentFilter(BROADCAST_ACTION_STATE_CHANGED);
			iFlt.addAction(BROADCAST_ACTION_NOW_PLAYING);
			iFlt.addAction(BROADCAST_ACTION_POSITION_CHANGED);
			iFlt.addAction(BROADCAST_ACTION_TRACK_CHANGED);
			iFlt.addAction(BROADCAST_ACTION_ERROR);
			iFlt.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, iFlt);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter iFlt;

			iFlt = new IntentFilter(BROADCAST_ACTION_RINGTONE_SET);
			iFlt.addAction(BROADCAST_ACTION_RINGTONE_SET_ERROR);
			iFlt.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, iFlt);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter iFlt;

			iFlt = new IntentFilter(BROADCAST_ACTION_PM_PLAYLIST_LOADED);
			iFlt.addAction(BROADCAST_ACTION_PM_PLAYLIST_NOT_LOADED);
			iFlt.addAction(BROADCAST_ACTION_PM_PLAYLIST_SAVED);
			iFlt.addAction(BROADCAST_ACTION_PM_PLAYLIST_EXPANDED);
			iFlt.addAction(BROADCAST_ACTION_PM_ERROR);
			iFlt.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, iFlt);
			}
		}

		// Shows the current state right away in case the service is already bound.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is written back on stop unless a save is already running.
		if (playlistExpandable && !Radio114344_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding here pairs with the binds in onStart; both flags are reset so the next onStart
		// binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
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

		// The ticker may be queued on either view, so it is removed from both.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressTicker);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressTicker);
		}

		// onServiceConnected starts blinking again after the next onStart if still paused.
		stopBlinking();

		// These views are looked up again lazily after the screen returns.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
		// -1 means no swatch colour; the controls keep their background and only the text colour
		// is applied.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarTheme(toolbarTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}

	private static String getEventName() {
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void applyToolbarTheme(int textColor) {
		// With -1, the text colour comes from the toolbar_theme attribute's themed context; any
		// other value is used as is. The play, pause and stop icons and the title and time texts
		// are tinted with it.
		int theme;
		if (textColor == -1) {
			theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			primaryColor = textColor;
		}

		accentColor = primaryColor;
		theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}

		ImageView image;
		TextView tv;

		image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}

		image = (ImageView) findViewById(R.id.stop);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Builds share text. Example: title "A", artist "B", year "C" gives "A (B, C)"; a
	 * shareable uri is then appended after a space. With no title, only the uri is used. The
	 * result is always wrapped in the listening_to string, even when empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// A title with no artist, album or year gives just the title; a title with album "D" only
		// gives "A (D)". The year is read into the variable named composer.
		String trackText = "";

		AudioItem nowPlaying = item;
		if (nowPlaying != null) {
			String title, artist, album, composer;
			boolean haveArtist, haveAlbum, haveComposer;

			title = nowPlaying.title;
			if (title == null || title.length() == 0) {
				String uri = nowPlaying.uri;
				if (uri != null && uri.length() > 0) {
					trackText = nowPlaying.uri;
				}
			} else {
				artist = nowPlaying.artist;
				album = nowPlaying.album;
				composer = nowPlaying.year;

				haveArtist = artist != null && artist.length() > 0;
				haveAlbum = album != null && album.length() > 0;
				haveComposer = composer != null && composer.length() > 0;
				if (haveArtist || haveAlbum || haveComposer) {
					trackText = title + " (";
					if (haveArtist) {
						trackText += artist;
						if (haveAlbum) {
							trackText += ", " + album;
						}
						if (haveComposer) {
							trackText += ", " + composer;
						}
					} else if (haveAlbum) {
						trackText += album;
						if (haveComposer) {
							trackText += ", " + composer;
						}
					} else if (haveComposer) {
						trackText += composer;
					}
					trackText += ")";
				} else {
					trackText = title;
				}
				if (nowPlaying.isRemote()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}

					trackText += nowPlaying.uri;
				}
			}
		}

		trackText = getString(R.string.listening_to, trackText);

		return trackText;
	}

	/**
	 * The manager is seeded with an empty, configured playlist through its static holder, then
	 * told to expand from the resource arrays and save afterwards. The spinner stays until an
	 * EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent si;

		si = new Intent(ACTION_PM_EXPAND, null, getApplicationContext(), Radio114344_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = RELATIVE_ASSETS_PLAYLIST_FOLDER;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

		Radio114344_PlaylistManager.setCurrentPlaylist(expander.build());

		si.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114344_track_files);
		si.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114344_track_titles);
		si.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114344_track_descriptions);
		si.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114344_track_types);
		si.putExtra(EXTRA_PM_FILENAME, PLAYLIST_FILENAME);
		si.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(si);
		showRefreshAction();
	}

	/**
	 * Called from info task callbacks; the fetch state is cleared at once, and the dialog work is
	 * posted to the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
		currentTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							// The order matters: the progress dialog is removed and the fields
							// filled before trackInfoShowing is set, because onPrepareDialog fills
							// the view only when that flag is true.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							fillTrackInfo(item, trackInfo);
							trackInfoScrollY = 0;

							trackInfoShowing = true;
							showDialog(DIALOG_TRACK_INFO);

							Analytics.trackEvent(CATEGORY, ACTION_SHOW_TRACK_INFO, isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html" );
						}
					}
			);
		}
	}

	private void fillTrackInfo(AudioItem item, StreamInfo trackInfo) {
		String shoutcast;
		// With stream info, the title becomes the item title, two line separators and the song
		// title, and the shoutcast section lists status, listeners, peak, max and bitrate. Artist,
		// album and year are always blank, so those sections are hidden.
		if (trackInfo != null && trackInfo != StreamInfo.empty()) {
			String sp = System.getProperty( "line.separator" );

			trackInfoTitle = trackInfo.getSongTitle().length() > 0
					? item.title + sp + sp + trackInfo.getSongTitle() : item.title;

			// A status of 0 reads as offline; any other value reads as online.
			boolean isOnline = trackInfo.status != 0;

			shoutcast =  getString(isOnline ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcast += sp + getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners));
			shoutcast += sp + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners));
			shoutcast += sp + getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners));
			shoutcast += sp + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewBadHtml(String uri) {
		// A null uri gives false. Example: lastBadHtml "u", so "u" gives false and "v" gives true.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener canceller) {
		// One listener handles both buttons; callers tell them apart by the option value, -1 for
		// positive and -2 for negative.
		AlertDialog.Builder alertDialogBuilder =
				new AlertDialog.Builder(this)
						.setMessage(msg)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(canceller);
		alertDialogBuilder.create().show();
	}

	private void showToast(String message) {
		// Empty or null messages are ignored.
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

	private void setTrackTitle(String nowPlaying) {
		// The text is kept even when the view is missing, so it is still saved with the instance
		// state.
		statusText = nowPlaying;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(nowPlaying);
		}
	}

	private void updatePlaybackUi() {
		// Does nothing unless the service is playing this screen's playlist. The title is set only
		// when trackTitleView has been cleared, as after onStop or playTrack.
		if (audioService != null && isPlaybackActive()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle( audioService.getNowPlayingText() );
				}
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : NO_CURRENT_TIME);

				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing before posting keeps a single ticker chain running.
					currentTimeView.removeCallbacks(progressTicker);
					currentTimeView.postDelayed(progressTicker, 1000);
				}
			} else {
				setCurrentTimeText(NO_CURRENT_TIME);
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private boolean isPlaybackActive() {
		// True only when the service is bound and holds the same playlist as this screen.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while playing this screen's playlist; otherwise play shows.
		boolean show = isPlaying && isPlaybackActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(show ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	private void stopBlinking() {
		// Needs the time view; the text is left visible so blinking never ends hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void resetProgress() {
		// The seek bar is looked up again because onStop nulls it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText(NO_CURRENT_TIME);
	}

	private void playTrack( int position ) {
		// The local cursor moves even when no service is bound; the play intent needs both an
		// adapter row and the service.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = audioAdapter != null ? audioAdapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent si = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			si.putExtra(EXTRA_TRACK_INDEX, position);
			startService(si);

			// Cleared so the next updatePlaybackUi reloads the title from the service.
			trackTitleView = null;

			// If the binding was lost, the play intent is reused to bind, and onServiceConnected
			// then refreshes the UI.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(si, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	// copies the current track and player state of the service's playlist into the loaded one
	private void syncServicePlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.ensureLoaded();
				// Runs only when the service's list is not the current playlist but is the same as
				// the loaded one. The service cursor is trusted if its item matches the service's
				// current item; otherwise the loaded list is searched by item, then by uri.
				// Example: not found by item but found by uri at 3 sets cursor 3.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(loaded)) {
						// This return also skips handing the loaded list to the service.
						return;
					}
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = loaded.indexOf(item);
							if (index == -1) {
								index = loaded.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// The play state is copied whenever the service holds a playlist, before the
				// service receives the loaded list.
				loaded.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loaded);
			audioService.playerType = 3;
		}
	}

	private void setPlaylistOrder(Playlist.ShuffleMode playOrder, String message) {
		// The order is applied to both this list and the service's list, then stored as
		// PLAYLIST_MODE, which getPlaylistOrder reads first.
		if (playlist != null) {
			playlist.shuffleMode = playOrder;
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = playOrder;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service, the local playlist and the REPEAT_MODE preference all receive the mode;
		// commit writes it synchronously.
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

	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;

		// The adapter is created on the first call and later only given the new playlist; the
		// saved scroll position is then restored.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
                            playlist,
                            R.layout.audio_list_row_radio114344));
		} else {
			PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
			if (adapter != null) {
				adapter.setPlaylist( playlist );
			}
		}

        restoreListPosition();

        // Autoplay runs here only when the service is already bound; otherwise onServiceConnected
        // runs it. The rule is the same: play only when the service is stopped, or paused on
        // another playlist.
        if (playlist == null || audioService == null) return;
        if (autoPlayTrack >= 0) {
			boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !same)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = NO_INDEX;
		} else {
			if (!autoPlayPending) return;
			boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !same)) {
				playTrack(0);
			}
		}
		autoPlayPending = false;
	}

	private void requestWritePermission(final int type, int track) {
		// The type and track are stored first because the permission answer arrives later and
		// refers back to them.
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		boolean allowed = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED);
		if (!allowed) {
			// If a rationale is due, the explanation dialog asks first; confirming requests the
			// permission with the stored type as request code, and declining or cancelling clears
			// the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionExplanation = getString(R.string.file_save_permission_request);
				showConfirmDialog(
						permissionExplanation,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int option) {
								switch (option) {
									case -1:
										ActivityCompat.requestPermissions(
												Radio114344.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									case -2:
									default:
										pendingPermissionType = NO_INDEX;
										pendingPermissionTrack = NO_INDEX;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog ) {
								pendingPermissionType = NO_INDEX;
								pendingPermissionTrack = NO_INDEX;
							}
						}
				);

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			// Already granted: the sound is set at once and the pending request is cleared.
			switch (type) {
				case REQUEST_WRITE_RINGTONE:
					setItemAsSound(track, SOUND_TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_NOTIFICATION:
					setItemAsSound(track, SOUND_TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_ALARM_SOUND:
					setItemAsSound(track, SOUND_TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = NO_INDEX;
			pendingPermissionTrack = NO_INDEX;
		}
	}

	private void requestWriteSettingsPermission(final int type, int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		String permissionExplanation = getString(R.string.write_settings_permission_request);
		showConfirmDialog(
				permissionExplanation,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int option) {
						switch (option) {
							case -1:
								// Opens the system write-settings page for this package;
								// onActivityResult continues the flow.
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
								startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
								break;
							case -2:
							default:
								pendingPermissionType = NO_INDEX;
								pendingPermissionTrack = NO_INDEX;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						pendingPermissionType = NO_INDEX;
						pendingPermissionTrack = NO_INDEX;
					}
				}
		);
	}

	private void setItemAsSound(int position, final int type) {
		int resourceId;

		// Checked in order: storage mounted, a playlist, a valid item, not a live stream, and a
		// phone radio for ringtones. Only then is SetRingtoneService started with the item, folder
		// and type.
		if (!isExternalStorageMounted()) {
			String typeName = getSoundTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem aItem = null;
				if (playlist.isValidIndex(position)) {
					aItem = playlist.getItem(position);
				}
				if (aItem == null) {
					resourceId = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
				} else if (aItem.type.isLiveStream()) {
					resourceId = R.string.unable_to_set_live_stream;
					String typeName = getSoundTypeName(type);
					String message = getString(resourceId, typeName);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && type == SOUND_TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", aItem);
					intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				resourceId = R.string.error_no_playlist;
				Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
			}
		}
	}

	private String getSoundTypeName(int type) {
		int resourceId;
		switch (type) {
			// Only the three sound type constants are accepted; any other value throws.
			case SOUND_TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			case SOUND_TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case SOUND_TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resourceId);
	}

	private Playlist.ShuffleMode getPlaylistOrder() {
		Playlist.ShuffleMode ret;

		// The order chosen from the menu comes first.
		String storedOrder = getAudioPreferences().getString("PLAYLIST_MODE", null);
		// The stored preference wins; otherwise the playlist's mode, then the service's, then
		// SEQUENTIAL.
		ret = (storedOrder != null ? Playlist.ShuffleMode.valueOf(storedOrder) : null);
		if (ret == null) {
			if (playlist != null) {
				ret = playlist.shuffleMode;
			} else if (audioService != null) {
				ret = audioService.getShuffleMode();
			} else {
				ret = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return ret;
	}

	private void restoreListPosition() {
		SharedPreferences prefs;
		// Activity-private preferences; with no saved value, position 0 is used.
		prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int restoredPosition = prefs.getInt( "listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition( restoredPosition );
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION, as when no row is fully visible, is stored as 0; the player state and
			// cursor are stored alongside it.
			int mListPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (mListPosition == RecyclerView.NO_POSITION) {
				mListPosition = 0;
			}
            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt( "listIndex", mListPosition );
					if (playlist != null ) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
	}

	private static boolean isExternalStorageMounted() {
		boolean rtn;

		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		rtn = "mounted".equals(Environment.getExternalStorageState());

		return rtn;
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;

		// Below API 23 the write-settings check does not exist, so the result stays true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	private boolean hasTelephony() {
		// True when the telephony service is unavailable; false only when the phone type is NONE.
		boolean result = true;

		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	private SharedPreferences getAudioPreferences() {
		// Holds the REPEAT_MODE and PLAYLIST_MODE keys read and written by this activity.
		return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", MODE_PRIVATE);
	}

	private void showRefreshAction() {
		// Expands the refresh item's action view when the menu exists; otherwise the request is
		// remembered for onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressPending = false;
	}

	private void setCurrentTimeText(String timeText) {
		// The time view is looked up on first use and then kept.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void savePlaylist() {
		Intent si = new Intent(ACTION_PM_SAVE, null, this, Radio114344_PlaylistManager.class);
		si.putExtra(EXTRA_PM_FILENAME, PLAYLIST_FILENAME);
		// The playlist is placed in the manager's static holder before the save starts, and the
		// manager reads it from there.
		Radio114344_PlaylistManager.setCurrentPlaylist(playlist);

		startService(si);
	}

}
