/*
 * Runs a radio playlist screen that mirrors, and drives, a bound audio service. onCreate gets the
 * playlist in one of two ways: it builds the list at once from resource arrays, or it asks the
 * playlist manager service to load or expand it, and that service answers through local
 * broadcasts. onStart binds the audio and cache services and registers three receivers, and onStop
 * undoes all of it. Playback state reaches the play/pause buttons, title, blinking time view and
 * row cache states through those receivers and the shared fields playlist, audioService and
 * cacheService. User actions become start-service intents to the audio service. Setting a track as
 * a sound goes through write-settings, then storage permission, then setTrackAsSound, carrying
 * pendingRequestCode and pendingTrackIndex between steps.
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
 * Implements the adapter's click and context-menu listener interfaces itself, so
 * refreshPlaylistView passes this activity to PlaylistAdapter as the context and as both
 * listeners.
 */
public class Radio114392 extends MivorioActivity implements View.OnClickListener,
															PlaylistAdapter.ItemClickListener,
															PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about
	 * reachability with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate fills it from AppUtils.getAppNameResId; share actions use it to name
	 * the app when there is no track text to share.
	 */
	int appIconRes = -1;

	/**
	 * Tint for the control icons and texts; applyThemeColor replaces this default with a passed
	 * colour or with the toolbar theme's text colour.
	 */
	private int themeColor = 0xdfffffff;
	private int derivedThemeColor = 0xdfffffff;
	/**
	 * Set by onToolbarSwatchReady and painted as the background of the music controls layout.
	 */
	private int toolbarColor;
	/**
	 * serviceBound becomes true in onServiceConnected. bindRequested stops onStart from issuing a
	 * second bindService while one is pending. onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Gate the ringtone, notification and alarm entries in onCreateItemContextMenu and the
	 * matching groups 1 to 3 in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	/**
	 * Flipped by each blinker tick; the tick shows the time view when it is true and hides it when
	 * false.
	 */
	private boolean blinkState = false;
	/**
	 * Last text passed to setTrackTitle, kept even if the view is missing; it is saved in instance
	 * state, restored in onCreate, and compared with the no_track string to decide whether to
	 * blank the title on stop.
	 */
	private String statusText;

	/**
	 * Created with the activity, so posted runnables run on its thread; background info callbacks
	 * use it for toasts and dialog work.
	 */
	private final Handler handler = new Handler();
	/**
	 * URI of the last live stream whose info lookup reported an error. It is written from the
	 * stream info callback and read by isNewHtml, so a stream equal to it skips the network lookup
	 * and shows empty info.
	 */
	volatile String lastBadHtml;

	/**
	 * Display rotation captured in onCreate from the default display.
	 */
	private int rotation = -1;

	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Obtained in onCreate, before onStart uses it to register the receivers below.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is non-null exactly while registered: onStart creates and registers it,
	 * and onStop unregisters and nulls it.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. Whichever of
	 * onServiceConnected or refreshPlaylistView first runs with both a playlist and a service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	private boolean shareEnabled = true;

	// Playlist support
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch not from a notification; asks for track 0 to start once the playlist
	 * and service are both present, then cleared.
	 */
	private boolean autoPlayOnStart;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configRetained;
	private boolean shareMenuEnabled = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only after onCreateOptionsMenu has kept the refresh item; expanding its action view
	 * shows refresh progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the menu existed, so onCreateOptionsMenu can start
	 * it; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the playlist comes through the manager service; onCreateOptionsMenu keeps the
	 * refresh item only then.
	 */
	private boolean needRefresh;

	/**
	 * The list this screen shows. It can be replaced by the service's instance in
	 * onServiceConnected or by a manager broadcast, and CacheSyncTask reads it from its worker
	 * thread.
	 */
	private Playlist playlist;

	/**
	 * Ids passed to showDialog: 3 fetches info behind a progress dialog, 2 shows the collected
	 * info.
	 */
	private final static int DIALOG_PROGRESS_INFO = 3;
	private final static int DIALOG_SHOW_INFO = 2;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader pendingDialog;
	private CacheSyncTask cacheTask;
	/**
	 * The running info lookup; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and nulled by showTrackInfo.
	 */
	TrackInfoTask infoTask;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after the
	 * dialog lays out.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * True while the info dialog is meant to be visible; the OK button and cancel clear it, and
	 * onPrepareDialog fills fields only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched. Non-null means a lookup is pending; it is parcelled in
	 * instance state, and showTrackInfo or a failure clears it.
	 */
	AudioItem trackInfoItem;

	/**
	 * Texts shown in the info dialog, one per section; empty or null sections are hidden. All are
	 * saved and restored with the instance state.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Sound request carried through the permission chain: the group id (1 ringtone, 2
	 * notification, 3 alarm) and the track index. -1 in either means nothing pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Views are looked up lazily by id; onStop nulls trackTitleView and seekBar so they are found
	 * again after restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Refreshed in each onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so repeated mode changes replace its text instead of queueing
	 * new toasts.
	 */
	private Toast toast = null;

	/**
	 * Receives the audio service when a bind from onStart or playTrackAt completes; it reconciles
	 * this screen's playlist with the service's and runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder localBinder)
		{
			// The binder holds a reference to the service; the null checks below allow for get()
			// yielding null.
			audioService = (AudioService)((ServiceBinder)localBinder).serviceRef.get();
			serviceBound = true;
			updateProgressUi();
			// onStop stopped the blinker, so a service that is still paused on this playlist
			// restarts the blinking here.
			if (audioService != null && isPlayingPlaylist())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}
			}

			// Make sure the service is using the right playlist
			if (playlist != null)
			{
				// With no playlist yet (the manager is still loading), auto-play waits for
				// refreshPlaylistView after the PLAYLIST_LOADED broadcast.
				if (audioService != null)
				{
					Playlist audioServicePlaylist = audioService.getPlaylist();
					// A service with no tracks is given this playlist. A service holding the same
					// playlist is kept, and its instance is adopted here and in the adapter so
					// both sides share one current index. A service on some other playlist is left
					// untouched.
					if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					else
					{
						if (playlist.isSamePlaylist(audioServicePlaylist))
						{
							playlist = audioServicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(audioServicePlaylist);
						}
					}

					// Auto-play may start only when the service is stopped, or paused on another
					// playlist. Example: paused on this playlist gives false, so the user's paused
					// track is not replaced; paused on another list gives true.
					boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
							&& !playlist.isSamePlaylist(audioService.getPlaylist()));
					// An explicit track from the launch intent wins over autoPlayOnStart; both
					// flags are cleared even when canAutoPlay is false, so the attempt is made
					// once.
					if (autoPlayTrack >= 0)
					{
						if (canAutoPlay)
							playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayOnStart = false;
					}
					else if (autoPlayOnStart)
					{
						if (canAutoPlay)
							playTrackAt(0);
						autoPlayOnStart = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service bound in onStart; on connect it switches the service to
	 * "audio_cache.dat" and then preloads this screen's "Radio114392_cache.dat".
	 */
	@SuppressWarnings("unused")
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder localBinder)
		{
			// CacheSyncTask and the context menu download, cancel and delete actions use this
			// reference once it is set.
			cacheService = (AudioCacheService)((ServiceBinder)localBinder).serviceRef.get();
			cacheBound = true;
			cacheService.switchCurrentFile("audio_cache.dat");
			cacheService.preloadCache("Radio114392_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Disconnect also drops any pending dialog loader.
			pendingDialog = null;
		}
	};

	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio114392_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Helper function called to set text field with current position in track
	 */
	private Runnable progressUpdater = new Runnable()
	{
		// Reads the service position and shows it; -1 means no position and shows "0:00". It
		// reposts itself one second later only while the service is playing, so the loop ends by
		// itself on pause or stop. It posts on the seek bar when one exists, otherwise on the time
		// view.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				// Update seek bar if it exists
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					// Otherwise just display the track position
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Toggles the current time view while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// Each run flips visibility: visible when blinkState is true, invisible otherwise, then
		// inverts the flag. With no time view the tick does nothing.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE :
						View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Looks the view up on first use and after onStop nulled it; a layout without time_current
	 * just drops the text.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Stores the text in statusText before touching the view, so the title survives recreation
	 * even if the view cannot be found yet.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Sets the cursor on this playlist, then plays only if the adapter returns an item for the
	 * index, so nothing plays before the adapter exists. The play intent carries the index in the
	 * TRACK_INDEX extra.
	 */
	private void playTrackAt(int which)
	{
		if (playlist != null)
			playlist.setCurrentIndex(which);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(which) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				// The service is handed this playlist with playerType 3 and auto-play off before
				// the play intent starts, so the index refers to this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", which);
				startService(playIntent);

				// Nulling the title view makes updateProgressUi call setTrackTitle with the
				// service's now-playing text again, because it sets the title only when the view
				// is null.
				trackTitleView = null;
				// When not yet bound, binding with the same intent delivers onServiceConnected,
				// which refreshes the UI; when bound, the UI is refreshed at once.
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(playIntent, playerConnection,
							Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateProgressUi();
				}
			}
		}
	}

	/**
	 * True only when both a service and a playlist exist and the service's playlist is the same
	 * playlist. Receivers and the button logic use it to ignore playback that belongs to another
	 * list.
	 */
	private boolean isPlayingPlaylist()
	{
		if (audioService != null && playlist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			return playlist.isSamePlaylist(serviceList);
		}
		else
		{
			return false;
		}
	}

	private static boolean isExternalStorageMounted()
	{
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean canWriteSettings()
	{
		// Before Android M the write-settings permission is granted at install time, so no
		// settings screen is needed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return true;
		}
		else
		{
			return Settings.System.canWrite(this);
		}
	}

	private boolean hasPhoneService()
	{
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on a
		// device without telephony, blocks ringtones.
		TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean cachedFileExists(String fileName)
	{
		// True only with a bound cache service, a non-empty file name, and an existing file at the
		// path the service gives for that name.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Checks in order: external storage mounted, playlist present, index valid and item found,
	 * item not a live stream, phone service when a ringtone is asked for. The first failing check
	 * shows a long toast and stops. Passing all checks starts SetRingtoneService with the item,
	 * the playlist folder and the RingtoneManager type.
	 */
	private void setTrackAsSound(int which, int type)
	{
		if (!isExternalStorageMounted())
		{
			// getRingtoneTypeName throws for an unknown type, so type must be one of the three
			// RingtoneManager constants.
			Toast.makeText(Radio114392.this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = playlist.isValidIndex(which) ? playlist.getItem(which) : null;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(Radio114392.this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(Radio114392.this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				Intent setRingtoneIntent = new Intent(Radio114392.this,
						SetRingtoneService.class);
				setRingtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
				setRingtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", type);
				startService(setRingtoneIntent);
			}
			else
			{
				Toast.makeText(Radio114392.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Radio114392.this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every action is ignored unless the service plays this screen's playlist, so another
			// list's playback never changes these controls.
			if (!isPlayingPlaylist())
				return;

			if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);

				// valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException for a missing extra; the service must send a PlaybackState
				// constant name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					case Preparing:
					{
						// Preparing starts a new track: the title takes the service's now-playing
						// text, the pause button shows, and the time and seek bar go back to zero.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						if (blinker != null)
						{
							// Stopping the blinker can leave the view invisible mid-blink, so it
							// is forced visible; with no time view the blinker is left running.
							if (currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					break;

					case Playing:
					{
						updateProgressUi();
						updatePlayButtons(true);
						if (blinker != null)
						{
							if (currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
					}
					break;

					case Paused:
					{
						// Paused shows the play button and makes the time blink; Playing and
						// Stopped undo the blink.
						updatePlayButtons(false);
						if (blinker != null)
							blinker.start();
					}
					break;

					case Stopped:
					{
						// The seek bar may have been nulled by onStop, so it is looked up again
						// before being reset.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayButtons(false);
						if (blinker != null)
						{
							if (currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// Stop blanks the title unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
					}
					break;
				}

				// The rows' cache states follow the player.
				cacheTask = new CacheSyncTask();
				// The task reads playlist, audioService and cacheService through owner, so owner
				// must be set before execute.
				cacheTask.owner = Radio114392.this;
				cacheTask.execute();

				// Rows are redrawn at once as well, before the cache task finishes; the task
				// redraws again if it changed anything.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position broadcasts carry milliseconds or whatever unit TimeFormatter.format
				// expects; a missing extra shows as position 0.
				if (seekBar == null)
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					// Otherwise just display the track position
					int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string. A real text that arrives
				// while the service is stopped becomes empty, unless the title already shows
				// no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a broadcast without a message leaves the
				// title unchanged.
				String msg = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
				if (msg != null)
					setTrackTitle(msg);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	private String getRingtoneTypeName(int type)
	{
		// Maps the three RingtoneManager types to their labels; any other value throws
		// IllegalArgumentException.
		int nameKey;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				nameKey = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameKey = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				nameKey = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);

		}
		return getString(nameKey);
	}

	/**
	 * Hands a freshly loaded list to the service while keeping the service's place in it. A null
	 * list or service does nothing. A service without a playlist just receives the new one. A
	 * service on a different playlist is left alone by the early return.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureLoaded();
				// Callers assign playlist to the new list before calling, so this test compares
				// the service's list with the new one; when they already match, only the playback
				// state is copied.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service's own index is trusted only if it still points at the service's
					// current item. Example: index 4 holds track Y while X is playing, so X is
					// searched in the new list by item and then by URI; finding it at 2 makes 2
					// the current index.
					int serviceIndex = servicePlaylist.getCurrentIndex();
					if (serviceIndex == -1
							|| !AudioItem
							.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							serviceIndex = newPlaylist.indexOf(serviceItem);
							if (serviceIndex == -1)
								serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
						}
						else
						{
							serviceIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(serviceIndex))
						newPlaylist.setCurrentIndex(serviceIndex);
				}
				// The new list takes the service's playback state, so rows show the right state
				// after a reload.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev516441.app488490.Radio114392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it tells whether the service had no
				// list or held the old one.
				boolean playingPlaylist = false;
				if (audioService != null)
					playingPlaylist = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Give the new playlist the modes chosen from the menu
				Playlist.RepeatMode defaultRepeat = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode defaultShuffle = getPlaylistMode();
				Playlist loadedPlaylist = Radio114392_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = defaultRepeat;

					playlist.shuffleMode = defaultShuffle;

					syncServicePlaylist(playlist);

					// The view refresh also runs any pending auto-play. The save then writes the
					// list with the new modes back through the manager.
					refreshPlaylistView();
					savePlaylist();
					// audioService is non-null whenever playingPlaylist is true, since the flag
					// starts false and is set only inside the null check.
					if (playingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateProgressUi();

					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
								blinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev516441.app488490.Radio114392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be loaded, so a fresh expansion is requested, which also
				// shows refresh progress.
				expandPlaylist();
			}
			else if ("com.mivorio.dev516441.app488490.Radio114392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playingPlaylist = false;
				if (audioService != null)
					playingPlaylist = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Give the new playlist the modes chosen from the menu
				Playlist.RepeatMode defaultRepeat = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode defaultShuffle = getPlaylistMode();
				Playlist loadedPlaylist = Radio114392_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = defaultRepeat;

					playlist.shuffleMode = defaultShuffle;

					syncServicePlaylist(playlist);

					// No savePlaylist call here; expandPlaylist's request already carries
					// SAVE_AFTER_EXPANDING set to true.
					refreshPlaylistView();

					if (playingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Progress stops even when the manager returned no playlist.
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev516441.app488490.Radio114392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev516441.app488490.Radio114392.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent
						.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws for an unknown status name; only ERROR_EXPANDING has a
					// reaction, ending the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshProgress();
						}
						break;
					}
				}
			}
		}
	}

	private void updatePlayButtons(boolean value)
	{
		// The pause button can show only for this screen's playlist; in every other case play is
		// visible and pause hidden, so exactly one of the two shows when both exist.
		value = value && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (value)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (value)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void applyThemeColor(int color)
	{
		// -1 means no colour was supplied; the text colour of the toolbar theme is used, and with
		// no such theme the current themeColor stays.
		if (color != -1)
		{
			themeColor = color;
		}
		else
		{
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		// derivedThemeColor defaults to themeColor and becomes the toolbar theme's accent colour
		// when that theme resolves.
		derivedThemeColor = themeColor;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			derivedThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
		}

		// Play, pause and stop icons get a SRC_IN filter, which replaces their colour with the
		// tint; the title and time texts take it as text colour.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(themeColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(themeColor);

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	private SharedPreferences getPrefs()
	{
		// Mode preferences live in this named private file, apart from the activity's own
		// getPreferences file used for list position.
		return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// The order chosen from the menu (setShuffleMode) comes first.
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		// Precedence: a mode stored by setPlaylistMode, then the playlist's mode, then the
		// service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
		// valueOf throw.
		Playlist.ShuffleMode mode = (storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null);
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Writes the mode to this playlist, to the service's playlist, and to preferences, so later
	 * loads and expansions reuse it through getPlaylistMode. A null or empty msg shows no toast,
	 * as the options menu uses.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String msg)
	{
		// Update playlist
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		// Update preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the new mode is stored before a following
				// getPlaylistMode reads it.
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Same pattern as setPlaylistMode, but the service gets the mode through setRepeatMode and the
	 * stored REPEAT_MODE is what the repeat button reads next time.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		// Update service
		if (audioService != null)
			audioService.setRepeatMode(mode);

		// Update playlist
		if (playlist != null)
			playlist.repeatMode = mode;

		// Update preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	private void showToast(String msg)
	{
		// Empty messages are ignored; otherwise the single toast gets the new text and is shown
		// again.
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				// Play hands this playlist to the service, even when it was playing another, and
				// plays this list's current index, or 0 when there is no playlist. Without a bound
				// service the button does nothing.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int which = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", which);
					playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio114392");

				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this list, previous and next go to the service. Otherwise
				// only this list's cursor moves and the rows redraw, with nothing played.
				if (isPlayingPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle indicator switches between SEQUENTIAL and SHUFFLE, based on the
				// effective mode from getPlaylistMode.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the stored
				// preference rather than the playlist's own mode.
				Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
				switch (mode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
					}
					break;

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
					}
					break;

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
					}
					break;
				}
			}
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private void savePlaylist()
	{
		// Asks the manager service to save to Radio114392_playlist.json.
		Intent playlistIntent = new Intent("com.mivorio.dev516441.app488490.Radio114392.PlaylistManager.action.SAVE", null, this,
				Radio114392_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME",
				"Radio114392_playlist.json");
		// The list to save travels through the manager's static current playlist, so it is set
		// before the service starts.
		Radio114392_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	private void expandPlaylist()
	{
		Intent playlistIntent = new Intent("com.mivorio.dev516441.app488490.Radio114392.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio114392_PlaylistManager.class);
		// The manager is seeded with a built list carrying the path, the AUTOMATIC source, the
		// current shuffle mode, repeat OFF and this class as owner; the resource array ids in the
		// intent say which tracks to expand into it.
		Playlist.PlaylistExpander expander = new Playlist
				.PlaylistExpander(this);
		expander.path = "Radio114392/radio_playlist_37";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio114392_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistIntent.putExtra(
				"com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio114392_track_files);
		playlistIntent.putExtra(
				"com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio114392_track_titles);
		playlistIntent.putExtra(
				"com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio114392_track_descriptions);
		playlistIntent.putExtra(
				"com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio114392_track_types);
		playlistIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114392_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);

		// Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
		// stopRefreshProgress.
		startRefreshProgress();
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved; -1 (no row fully visible, or no rows) becomes
			// 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// Playback state and current track are saved next to the row;
						// restoreListPosition reads only listIndex.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition()
	{
		// Scrolls to the saved row, or to row 0 when none was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void refreshPlaylistView()
	{
		// Before onCreate sets up the recycler there is nothing to refresh.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			// The first call creates the adapter with this activity as context and both listeners;
			// later calls only swap in the current playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114392));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();
		if (playlist != null && audioService != null)
		{
			// Same auto-play rule as onServiceConnected. autoPlayOnStart is cleared only when both
			// playlist and service exist, so if the service binds later, onServiceConnected still
			// sees the request.
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isSamePlaylist))
				{
					playTrackAt(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	private void updateProgressUi()
	{
		// Does nothing unless the service plays this playlist. With a current track it sets the
		// title if the view needs it and shows the position, 0:00 when unknown.
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int pos = audioService.getPosition();
				setCurrentTime(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null)
				{
					// Removing a pending run before posting keeps a single update loop even when
					// this method is called repeatedly.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTime("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void startRefreshProgress()
	{
		// The menu item exists only after onCreateOptionsMenu; before that the request is kept in
		// startProgressWhenReady.
		startProgressWhenReady = false;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else
		{
			// Activity is being recreated -- use this flag after action bar is ready
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress()
	{
		// Clearing the flag drops a request that was waiting for the menu.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A pending info item and the dialog flag are saved, so onCreate can tell that info was
		// showing or being fetched.
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is taken from the live dialog only while it shows; otherwise the last
		// stored value is not written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		// Saves the refresh-progress and expandable flags and the title text, so onCreate and
		// onCreateOptionsMenu can rebuild the same UI.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Builds the view, restores the saved state, reads the auto-play request from the launch
	 * intent, and starts getting the playlist. Binding and receivers wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio114392_activity_title);

		// The controls stub is inflated with radio_controls; setInflatedId(NO_ID) gives the
		// inflated layout no new id.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
			{
				// Hide the controls if there was an error loading them
				stub.setVisibility(View.GONE);
			}
		}

		// Play, pause and stop all route to onClick.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appIconRes == -1)
			appIconRes = AppUtils.getAppNameResId(this);

		// Restore instance state after recyclerView created
		boolean showTrackInfo = false;
		if (savedInstanceState != null)
		{
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending info lookup counts as showing info for the playlist load below.
			showTrackInfo = showTrackInfo || (trackInfoItem != null);

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text before the playlist or service are ready.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean showMediaControlsOnStart = false;

		Intent startIntent = getIntent();
		// Auto-play is read only on a fresh start, not on recreation. A launch from a notification
		// sets showMediaControlsOnStart, which turns autoPlayOnStart off.
		if (startIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			showMediaControlsOnStart = startIntent.getBooleanExtra
					("fromNotification", false);
		}

		autoPlayOnStart = (savedInstanceState == null) && !showMediaControlsOnStart;

		// When the manager is not already loading, Playlist.isExpandable decides the path. True
		// loads the list through the manager service, and the result comes back as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. False builds the list right here from
		// the resource arrays.
		if (!Radio114392_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio114392_track_types, R.array.Radio114392_track_files);
			if (playlistExpandable)
			{
				// Load the list
				needRefresh = true;

				// Maximum age of the saved list passed to the manager: 1000*60*60*24 = 86,400,000
				// ms (one day), or 0 when track info is showing or pending.
				long maxAgeMillis = ((showingTrackInfo || showTrackInfo) ? 0 : 1000 * 60 * 60 * 24);
				Intent playlistIntent = new Intent("com.mivorio.dev516441.app488490.Radio114392.PlaylistManager.action.LOAD", null, this,
						Radio114392_PlaylistManager.class);
				playlistIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME",
						"Radio114392_playlist.json");
				playlistIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(playlistIntent);
			}
			else
			{
				// Create the list explicitly from the Radio114392 track arrays
				Playlist.PlaylistExpander expander = new Playlist
						.PlaylistExpander(this);
				expander.path = "Radio114392/radio_playlist_37";
				// fromResources fills the builder from the file, title, description and track type
				// arrays; the result gets the same source, modes and owner as in expandPlaylist.
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Radio114392_track_files,
						R.array.Radio114392_track_titles,
						R.array.Radio114392_track_descriptions,
						R.array.Radio114392_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// A load already in progress (for example across rotation) is not restarted. Its
			// broadcast reaches the receiver registered in onStart, and on a fresh start the
			// expandable flag is recomputed.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio114392_track_types, R.array.Radio114392_track_files);
				needRefresh = playlistExpandable;
			}

			if (Radio114392_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Save the rotation for use later
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// getDefaultDisplay can return null, and then rotation stays -1.
			rotation = display.getRotation();
		}

		// -1 uses the toolbar theme's text colour until onToolbarSwatchReady supplies one.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_PROGRESS_INFO:
				ProgressDialog progress;
				dialog = progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup and removes the dialog, so the
				// next showDialog builds a fresh one and onPrepareDialog starts a new lookup.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_PROGRESS_INFO);
						}
					}
				});
				break;

			case DIALOG_SHOW_INFO:
				// The info view is kept in trackInfoView for onPrepareDialog and for reading its
				// scroll offset in onSaveInstanceState.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout
						.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
												int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_SHOW_INFO:
				// Fills each section from the track fields. A null or empty field hides its
				// heading, line and text, and a missing title shows track_has_no_title.
				if (showingTrackInfo && trackInfoView != null)
				{
					// Show track title
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						tv.setText(
								trackTitle != null && trackTitle.length() > 0 ? trackTitle
										: getString(R.string.track_has_no_title));
					}

					// Show track artist
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View bullet = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (bullet != null)
							bullet.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (bullet != null)
							bullet.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					// Show track album
					heading = trackInfoView.findViewById(R.id.album_heading);
					bullet = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (bullet != null)
							bullet.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (bullet != null)
							bullet.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					// Show track year
					heading = trackInfoView.findViewById(R.id.year_heading);
					bullet = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (bullet != null)
							bullet.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (bullet != null)
							bullet.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					// Show track cast information
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					bullet = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (bullet != null)
							bullet.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (bullet != null)
							bullet.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					// Show track description
					heading = trackInfoView.findViewById(R.id.description_heading);
					bullet = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (bullet != null)
							bullet.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackDescription);
							tv.setVisibility(View.VISIBLE);

							// Make sure we scroll to this after it's laid out
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after layout; it is attached
								// only when a description exists, since only then is there text to
								// scroll.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (bullet != null)
							bullet.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}
				break;

			case DIALOG_PROGRESS_INFO:
			{
				// Preparing the progress dialog starts the lookup. Live streams use
				// StreamInfoTask, assets AssetInfoTask, other items UrlInfoTask. Every success
				// path ends in a callback that shows DIALOG_SHOW_INFO.
				final AudioItem item = trackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String url = item.uri;
						// A stream whose URI equals lastBadHtml skips the network and goes
						// straight to the dialog with StreamInfo.empty().
						if (isNewHtml(url))
						{
							trackInfoItem = item;

							StreamInfoTask.Callback listener = new StreamInfoTask.Callback()
							{
								@Override
								public void onStreamInfo(StreamInfo result)
								{
									showTrackInfo(item, result);
								}

								@Override
								public void onError(String url, int code)
								{
									// The failing stream's URI is remembered, so the next request
									// for it is not retried; onError itself closes no dialog.
									lastBadHtml = item.uri;
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							this.infoTask = streamTask;
							streamTask.execute(url);
						}
						else
						{
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						trackInfoItem = item;

						// The metadata callback gets this activity and the item.
						MetadataCallback listener = new Radio114392_MediaMetadataCallback(this, item);

						if (item.isAsset())
						{
							// Playing file from assets
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							infoTask = assetTask;

							try
							{
								String assetName = item.uri;
								String assetFolder = playlist != null ? playlist.folder : null;
								// The asset path is folder/name when the playlist has a non-empty
								// folder, else the bare name. Example: folder "Radio114392" and
								// name "a.mp3" give "Radio114392/a.mp3".
								String assetPath = (assetFolder != null && !"".equals
										(assetFolder)) ? assetFolder + "/" +
										assetName : assetName;
								AssetFileDescriptor fd = getAssets().openFd(assetPath);
								assetTask.execute(fd);
							}
							catch (IOException e)
							{
								// Unable to find the asset
								e.printStackTrace();
								// A missing asset clears the lookup state and posts an
								// unsupported-format toast.
								infoTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											Toast.makeText(
													Radio114392.this,
													getString(R.string.stream_error_format_not_supported),
													Toast.LENGTH_LONG)
													.show();
										}
									});
								}
							}
						}
						else
						{
							UrlInfoTask urlTask = new UrlInfoTask(listener);
							infoTask = urlTask;
							urlTask.execute(item.uri);
						}
					}
				}
				else
				{
					// With no item to query, an error toast is posted and an analytics event is
					// sent.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Toast
										.makeText(Radio114392.this,
												getString(R.string
														.unable_to_get_track_info),
												Toast.LENGTH_LONG)
										.show();
							}
						});
					}
					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				}
			}
			break;
		}
	}

	private boolean isNewHtml(String html)
	{
		// True for any non-null URL other than the last one that failed; null is never new.
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Builds the share text for an item. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)". A remote item appends " " and its URI. Without a title the URI alone
	 * is used. The result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";

		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				nowPlayingText = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Extras are joined by ", " inside one pair of brackets, in artist, album, year
				// order, skipping missing ones.
				if (haveArtist || haveAlbum || haveYear)
				{
					nowPlayingText += " (";
					if (haveArtist)
					{
						nowPlayingText += artist;
						if (haveAlbum)
							nowPlayingText += (", " + album);
						if (haveYear)
							nowPlayingText += (", " + year);
					}
					else if (haveAlbum)
					{
						nowPlayingText += album;
						if (haveYear)
							nowPlayingText += (", " + year);
					}
					else if (haveYear)
					{
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (item.isRemote())
				{
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += item.uri;
				}
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
				{
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Can be called from a background callback, so the task state is cleared here and all dialog
	 * work is posted to the handler.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		infoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_PROGRESS_INFO);
					// StreamInfo.empty() is compared by identity, so only that exact object counts
					// as no info.
					if (info != null && info != StreamInfo.empty())
					{
						String nl = System.getProperty("line.separator");
						trackTitle = item.title;
						// A non-empty song title is added after a blank line, giving "Station" +
						// nl + nl + "Song".
						if (info.getSongTitle().length() > 0)
							trackTitle += (nl + nl + info.getSongTitle());
						String format = "";
						// Status, listeners, peak, maximum and bitrate are formatted one per line,
						// status online when info.status is non-zero.
						format += getString(info.status != 0
								? R.string.metadata_status_online : R.string
								.metadata_status_offline) + nl;
						format += getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + nl;
						format += getString(R.string.metadata_peak_listeners,
								info.peakListeners) + nl;
						format += getString(R.string.metadata_max_listeners,
								info.maxListeners) + nl;
						format += getString(R.string.metadata_bitrate,
								info.bitrate);
						trackShoutcast = format;
					}
					else
					{
						trackTitle = item.title;
						trackShoutcast = "";
					}
					// Artist, album and year are blanked so onPrepareDialog hides those sections;
					// the description comes from the item.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_INFO);

					Analytics.trackEvent("Radio", "Show Track Info",
							isNewHtml(item.uri) ? "Valid 7.html"
									: "Invalid 7.html");
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With sharing on, the share item is always shown in the bar with the share icon; with
		// sharing off it is removed.
		if (shareMenuEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for manager-loaded lists, and a progress request waiting
		// for the menu starts now.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to the base class overload with the inflater and true.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(Radio114392.this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share:
			{
				Intent shareIntent;
				String statusText = "";
				// Share text precedence: the service's now-playing text (unless it is no_track)
				// plus the URI of a remote item; else this list's current item through
				// buildNowPlayingText; else "listening to" with the app name.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track)))
					{
						statusText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (statusText.length() > 0)
							statusText += " ";
						statusText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					statusText = buildNowPlayingText(currentItem);
				}

				if (statusText.length() == 0)
					statusText = getString(R.string.listening_to, AppUtils.getAppName(this, appIconRes));

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
				startActivity(shareIntent);
				handled = true;
			}
			break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			// The shuffle items leave handled false, so the base class is also offered the item.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Repeat items count as handled only when a playlist exists; otherwise the base class
			// gets them.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.refresh:
				// Save scroll position
				saveListState();

				// The list position is saved first, so the refreshed list can scroll back to the
				// same row.
				expandPlaylist();
				handled = true;

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio114392");
				Analytics.trackEvent("Radio", "Refresh", null);
				break;
		}

		// Unhandled items go to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Runs on a worker thread and brings each row's cache entry in line with settings, files on
	 * disk and the service's playback. It returns whether anything changed; onPostExecute, on the
	 * main thread, then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		/**
		 * Set by the creator before execute; every field access goes through it.
		 */
		Radio114392 owner;

		@Override
		protected Boolean doInBackground(Object... args)
		{
			Playlist ownerPlaylist = owner.playlist;
			boolean needNotify = false;
			// Without a playlist or a bound cache service nothing is checked, and false is
			// returned.
			if (ownerPlaylist != null && owner.cacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean preloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null)
				{
					// With a service, the row of the service's current item is the selected row.
					// When the service plays another list, AudioItem.empty() stands in, so the
					// selection test compares against an empty item.
					boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem servicePlaylistItem = samePlaylist ? owner.audioService.getCurrentItem()
							: AudioItem.empty();
					int listSize = owner.playlist.size();
					needNotify = false;
					// The loop checks isCancelled on each row, so onStop's cancel ends it early.
					for (int i = 0; i < listSize && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;

							// Look for changed status on cached items
							boolean selectedItem = item.isSameAs(servicePlaylistItem);
							if (owner.cacheService.isItemKnown(url))
							{
								CacheItem cachedItem = owner.cacheService.getItem(url);
								// An entry marked cached loses the flag when caching is off or its
								// file is gone.
								if (cachedItem.cached)
								{
									if (!(cacheEnabled && owner.cachedFileExists(cachedItem.fileName)))
									{
										owner.cacheService.setItemFlag(url, false);
										needNotify = true;
									}
								}
								else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded entry without the flag gets it when caching is
									// on and the file exists; otherwise it drops back to NONE.
									// Either way the rows need redrawing.
									if (cacheEnabled && owner.cachedFileExists(cachedItem.fileName))
									{
										owner.cacheService.setItemFlag(url, true);
									}
									else
									{
										owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									needNotify = true;
								}

								CacheItem.CacheState cacheState = cachedItem.state;
								// Queued entries start downloading when auto-download is on, but
								// only for downloadable items that are not live streams.
								if (preloadEnabled &&
										cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										owner.cacheService.downloadFile(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
								{
									// A row still marked playing or streaming that is not the
									// service's current item is set to STOPPED.
									if (!samePlaylist || !selectedItem)
									{
										owner.cacheService.setItemStatus(url,
												CacheItem.CacheState.STOPPED);
										needNotify = true;
									}
								}
							}

							// Make selected item consistent with playback state
							if (samePlaylist && selectedItem)
							{
								// The selected row takes STREAMING, PLAYING or PAUSED from the
								// service. A service that is neither playing nor paused leaves the
								// row's status as it is.
								CacheItem.CacheState playbackState;
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										playbackState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										playbackState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!owner.audioService.isPaused())
									{
										continue;
									}
									playbackState = CacheItem.CacheState.PAUSED;
								}
								owner.cacheService.setItemStatus(url, playbackState);
								needNotify = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run: a valid cached entry is skipped,
					// a stale one loses its flag, and a downloaded one gains the flag or resets to
					// NONE.
					int listSize = owner.playlist.size();
					needNotify = false;
					for (int i = 0; i < listSize && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;

							// Look for changed status on cached items
							if (owner.cacheService.isItemKnown(url))
							{
								CacheItem cachedItem = owner.cacheService.getItem(url);
								if (cachedItem.cached)
								{
									if (cacheEnabled && owner.cachedFileExists(cachedItem.fileName))
									{
										continue;
									}
									owner.cacheService.setItemFlag(url, false);
								}
								else
								{
									if (cachedItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cacheEnabled && owner.cachedFileExists(cachedItem.fileName))
									{
										owner.cacheService.setItemFlag(url, true);
									}
									else
									{
										owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								needNotify = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
			}
			return needNotify;
		}

		@Override
		protected void onPostExecute(Boolean needNotify)
		{
			// A cancelled task or one that changed nothing leaves the rows alone.
			if (!isCancelled() && needNotify)
			{
				if (owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Items built by onCreateItemContextMenu carry the track index as item id and the action
		// as group id.
		int appTrackIndex = menuItem.getItemId();
		if (appTrackIndex != -1)
		{
			int groupId = menuItem.getGroupId();
			switch (groupId)
			{
				// Groups 1 to 3 set ringtone, notification or alarm sound. With settings writable
				// they go straight to the storage-permission step; otherwise the write-settings
				// screen is offered first. The group id becomes the request code.
				case 1:
				{
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							requestRingtonePermission(1, appTrackIndex);
						else
							requestWriteSettingsPermission(1, appTrackIndex);
					}
				}
				return true;

				case 2:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
							requestRingtonePermission(2, appTrackIndex);
						else
							requestWriteSettingsPermission(2, appTrackIndex);
					}
				}
				return true;

				case 3:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
							requestRingtonePermission(3, appTrackIndex);
						else
							requestWriteSettingsPermission(3, appTrackIndex);
					}
				}
				return true;

				// Shares the selected row's now-playing text, with a toast when the item or
				// playlist is missing.
				case 4:
				{
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(appTrackIndex);
							if (item != null)
							{
								String statusText = buildNowPlayingText(item);
								if (statusText.length() == 0)
								{
									statusText = getString(R.string.listening_to,
											AppUtils.getAppName(
													Radio114392.this,
													appIconRes));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT,
										statusText);
							}
							else
							{
								Toast.makeText(Radio114392.this,
										R.string
												.error_could_not_get_selected_item,
										Toast.LENGTH_LONG)
										.show();
							}
						}
						else
						{
							Toast.makeText(Radio114392.this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG)
									.show();
						}

						if (shareIntent != null)
							startActivity(shareIntent);
					}
				}
				return true;

				case 6:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(appTrackIndex);
						if (item != null)
						{
							// Remembering the item before showDialog lets onPrepareDialog start
							// the info lookup for it.
							trackInfoItem = item;
							showDialog(DIALOG_PROGRESS_INFO);
						}
					}
				}
				return true;

				case 11:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(appTrackIndex);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							Intent cacheIntent;

							// Download then play. The request code is for the play intent, and the
							// load intent gets a second number from RequestCodes.next, so the two
							// pending intents stay distinct.
							int requestCode = RequestCodes.next();
							Playlist downloadPlaylist = playlist;
							String downloadItemName = item.title;

							// Play intent to run once the download is ready
							Intent downloadIntent;
							// The play intent carries the index, the player type, the playlist id,
							// the manager prefix, the title, and a pending load of the saved
							// playlist.
							downloadIntent = new Intent(
									"com.mivorio.dev516441.app488490.audio.action.PLAY",
									null, this,
									AudioService.class);
							downloadIntent
									.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", appTrackIndex);
							downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
							if (downloadPlaylist != null)
								downloadIntent
										.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID",
												downloadPlaylist.id);
							downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX",
									Radio114392_PlaylistManager.getActionPrefix());
							if (downloadItemName != null && !downloadItemName.isEmpty())
								downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", downloadItemName);

							Intent loadIntent = Radio114392_PlaylistManager.createLoadIntent(
									this, "Radio114392_playlist.json");
							downloadIntent.putExtra(
									"com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent downloadPendingIntent = PendingIntent.getService(this, requestCode,
									downloadIntent, 0);
							if (downloadPendingIntent != null)
							{
								// A bound cache service downloads directly; otherwise a DOWNLOAD
								// intent with auto-play carries the same pending play intent.
								if (cacheService != null)
								{
									cacheService.download(item.uri, false,
											true, downloadPendingIntent);
								}
								else
								{
									cacheIntent = new Intent(
											"com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
									cacheIntent.putExtra(
											"com.mivorio.dev516441.app488490.extra.FROM_URI", item.uri);
									cacheIntent.putExtra(
											"com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
									cacheIntent.putExtra(
											"com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT",
											downloadPendingIntent);
									startService(cacheIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Radio", "Play", "Radio114392");
							}
							else
							{
								Toast.makeText(Radio114392.this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				return true;

				case 12:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(appTrackIndex);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							// Download only, with no auto-play, and only for downloadable items
							// that are not live streams.
							if (cacheService == null)
							{
								Intent downloadInit = new Intent(
										"com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadInit.putExtra(
										"com.mivorio.dev516441.app488490.extra.FROM_URI", item.uri);
								downloadInit.putExtra(
										"com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
								startService(downloadInit);
							}
							else
							{
								cacheService.downloadFile(item.uri);
							}
						}
					}
				}
				return true;

				case 13:
				{
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && cacheService != null)
					{
						AudioItem item = playlist.getItem(appTrackIndex);
						if (item != null)
						{
							cacheService.cancelDownload(item.uri);
						}
					}
				}
				return true;

				case 14:
				case 15:
					// Both groups play the row the same way a tap does.
					playTrackAt(appTrackIndex);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio114392");
					return true;

				case 16:
				{
					if (audioService != null && playlist != null)
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						// Pause (16) and stop (17) act only when this row is the current track of
						// the playlist the service plays.
						boolean playingTrack = playlist.isSamePlaylist(servicePlaylist) && playlist
								.isCurrentIndex(appTrackIndex);
						if (playingTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(pauseIntent);
						}
					}
				}
				return true;

				case 17:
				{
					if (audioService != null && playlist != null)
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean playingTrack = playlist.isSamePlaylist(servicePlaylist) && playlist
								.isCurrentIndex(appTrackIndex);
						if (playingTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent stopIntent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(stopIntent);
						}
					}
				}
				return true;

				case 18:
				{
					if (audioService != null && playlist != null)
					{
						// Resets the row's saved progress to 0. If the row is playing, playback
						// stops first. The rows redraw when anything changed.
						boolean needNotify = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean playingTrack = playlist.isSamePlaylist(servicePlaylist) && playlist
								.isCurrentIndex(appTrackIndex);
						if (playingTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							audioService.stopPlayback();

							if (cacheService != null)
							{
								String url = playlist.getUri(appTrackIndex);
								cacheService.setItemProgress(url, 0);
							}
							needNotify = true;
						}
						else
						{
							if (cacheService != null)
							{
								String url = playlist.getUri(appTrackIndex);
								cacheService.setItemProgress(url, 0);
								needNotify = true;
							}
						}

						if (needNotify)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

				case 19:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(appTrackIndex);
						if (item != null)
						{
							// Without a bound cache service deletion goes through a DELETE intent;
							// otherwise the service deletes the cached file directly.
							if (cacheService == null)
							{
								Intent deleteIntent = new Intent(
										"com.mivorio.dev516441.app488490.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra(
										"com.mivorio.dev516441.app488490.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							}
							else
							{
								cacheService.deleteCachedFile(item.uri);
							}
						}
					}
				}
				return true;

				default:
					return super.onContextItemSelected(menuItem);
			}
		}

		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int appTrackIndex)
	{
		// Builds the menu only for a valid index. A found item adds the info entry (group 6) and
		// its title as header. The sound entries follow their flags, the ringtone entry also
		// needing phone service.
		if (playlist != null && playlist.isValidIndex(appTrackIndex))
		{
			AudioItem item = playlist.getItem(appTrackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, appTrackIndex, 0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService())
				menu.add(1, appTrackIndex, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, appTrackIndex, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, appTrackIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, appTrackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int titleClr, int actionTextClr)
	{
		// -1 means no title colour, so the controls keep their background; the action text colour
		// is still applied, and -1 there falls back to the theme.
		if (titleClr != -1)
		{
			toolbarColor = titleClr;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyThemeColor(actionTextClr);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The list position is saved on every pause, so the next refreshPlaylistView can scroll
		// back to it.
		saveListState();
		configRetained = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining this instance; onPause resets the flag.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds both services and registers the receivers. onStop undoes each step, so every
	 * start–stop pair binds and registers once.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Refresh player preference
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound)
		{
			// The START intent with player type 3 binds the audio service; onServiceConnected then
			// reconciles playlists and auto-play.
			if (!bindRequested)
			{
				bindRequested = true;
				Intent startIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null,
						this, AudioService.class);
				startIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// cacheBound takes bindService's result, so a failed bind is tried again on the next
		// start.
		if (!cacheBound)
			cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114392.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516441.app488490.Radio114392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516441.app488490.Radio114392.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516441.app488490.Radio114392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516441.app488490.Radio114392.PlaylistManager.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Refreshes at once when the service is still bound from before; otherwise
		// onServiceConnected does it.
		updateProgressUi();
	}

	/**
	 * Saves, stops background work, unbinds and unregisters in turn, and drops the cached views,
	 * so nothing updates this hidden screen.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Radio114392_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// onServiceConnected starts the timer again after the next onStart if still paused.
		if (blinker != null && currentTimeView != null)
		{
			// The time view is left visible; onServiceConnected restarts the blink after the next
			// start if the service is still paused.
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Both flags are reset, so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		// Views are looked up again after restart, and a null title view makes updateProgressUi
		// refresh the title.
		trackTitleView = null;
		seekBar = null;

		// Also drops any progress request waiting for the menu.
		stopRefreshProgress();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only manager-loaded screens refresh their ad on restart.
		if (playlistExpandable)
			AdManager.refresh();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the banner into the content ad layout again once the delayed ad load is ready.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDestroy()
	{
		// The info task is cancelled, so its callback does not post dialog work after destruction.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Asks the user to grant the WRITE_SETTINGS permission in the system settings.
	 *
	 * @param requestCode The request code of the parent feature when ringtone permission is granted
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int appTrackIndex)
	{
		// pendingTrackIndex holds the track index here. Both values are kept until the settings
		// screen returns with request code 50.
		pendingRequestCode = requestCode;
		pendingTrackIndex = appTrackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int buttonCode)
			{
				switch (buttonCode)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the system write-settings screen for this package; its result
						// comes back to onActivityResult as request code 50.
						intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Any button other than positive drops the pending request.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
				cancelListener);
	}

	/**
	 * Returns from managing WRITE_SETTINGS permission by child activity
	 *
	 * @param requestCode The request code specified when launching the child
	 *                    activity with startActivityForResult
	 * @param resultCode  The results code specified by the child activity
	 * @param data        Data returned from the child activity
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				// After the settings screen, a pending request goes on to the storage-permission
				// step only if writing is now allowed; otherwise it is dropped.
				if (canWriteSettings())
				{
					// If permission was previously requested, continue with the pending request
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
			break;
		}
		// The base class also sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks for WRITE_EXTERNAL_STORAGE permission. If permission is granted, it calls
	 * the parent feature, otherwise requests permission
	 *
	 * @param requestCode The request code of the parent feature when ringtone permission is
	 *                    granted
	 */
	private void requestRingtonePermission(final int requestCode, final int appTrackIndex)
	{
		// Stored first, so both the rationale dialog and onRequestPermissionsResult can use them.
		pendingRequestCode = requestCode;
		pendingTrackIndex = appTrackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale should be shown, the request waits for the user to
			// confirm the dialog. Cancel or dismiss clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int buttonCode)
					{
						switch (buttonCode)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The group id doubles as the permission request code, so
								// onRequestPermissionsResult can map 1, 2 and 3 back to a sound
								// type.
								ActivityCompat.requestPermissions(Radio114392.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener,
						cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// The request code picks the sound type. appTrackIndex holds the track index here and is passed
			// as the item position.
			switch (requestCode)
			{
				// With storage permission already granted the sound is set at once and the pending
				// values are cleared.
				case 1:
					setTrackAsSound(appTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAsSound(appTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAsSound(appTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one click listener that tells them apart by button code; dismissing
		// the dialog goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults)
	{
		// Codes 1, 2 and 3 set the pending track as ringtone, notification or alarm when the first
		// result is granted. A denial does nothing, and other codes go to the base class.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted so do whatever needed
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted so do whatever needed
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted so do whatever needed
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending values are cleared after every result, granted or not, including codes
		// handled by the base class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onItemClick(int appTrackIndex)
	{
		// Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored; any other
		// index plays that row and logs a play event.
		if (appTrackIndex < 0)
			return;

		playTrackAt(appTrackIndex);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio114392");
	}
}
