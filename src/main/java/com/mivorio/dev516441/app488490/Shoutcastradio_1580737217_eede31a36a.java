/*
 * Drives a radio playlist screen: it lists AudioItem rows in a RecyclerView through
 * PlaylistAdapter, binds to AudioService for playback and to AudioCacheService for per-row cache
 * state, and reacts to local broadcasts from the audio service, the playlist manager service and
 * the ringtone service. The playlist is either built in onCreate from string-array resources or
 * requested from the playlist manager, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts hand
 * over its static current playlist, which is then reconciled with the service's playlist. Service
 * fields and receivers are set up in onStart and released in onStop, so the callbacks that use
 * them only act between those two calls. Row context-menu actions lead into the permission flow
 * for ringtone, notification and alarm sounds, cache download and delete requests, sharing, and a
 * track-info lookup whose async task callbacks fill the trackInfo fields before the info dialog is
 * shown.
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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * row-context-menu listener; the adapter receives this instance three times in
 * setupPlaylistAdapter.
 */
public class Shoutcastradio_1580737217_eede31a36a extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Managed dialog ids for showDialog/onCreateDialog/onPrepareDialog: DIALOG_GETTING_MEDIA_INFO
	 * is the progress dialog shown while a lookup runs, and DIALOG_MEDIA_INFO is the result dialog
	 * filled from the trackInfo fields.
	 */
	private static final int DIALOG_MEDIA_INFO = 2;
	private static final int DIALOG_GETTING_MEDIA_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending ringtone, notification or alarm request.
	 */
	private static final int SYSTEM_SETTINGS_REQUEST_CODE = 50;
	private static final String WRITE_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

	// Context menu groups.
	private static final int RINGTONE = 1;
	/**
	 * RINGTONE, NOTIFICATION and ALARM are used both as context-menu group ids and as
	 * runtime-permission request codes: requestStoragePermissionAndSet passes pendingType to
	 * requestPermissions, and onRequestPermissionsResult switches on the same three values.
	 */
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 3;
	private static final int SHARE = 4;
	private static final int TRACK_INFO = 6;
	private static final int PLAY_AFTER_CACHING = 11;
	private static final int DOWNLOAD = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int PLAY = 14;
	private static final int PLAY_NEXT = 15;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int REMOVE = 18;
	private static final int DELETE = 19;

    /**
     * Stays -1 until onCreate fills it from AppUtils.getAppNameResId; the share paths pass it to
     * AppUtils.getAppName for the fallback text.
     */
    int defaultIconRes = -1;

	/**
	 * pendingType and pendingPosition hold a sound request while the user is sent through the
	 * write-settings screen or the storage permission prompt; -1 in either means nothing is
	 * pending, and every end of those flows resets both.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;

	private PlayerType playerMode = PlayerType.STREAM;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Background colour last received in onToolbarSwatchReady and applied to the music controls
	 * layout.
	 */
	private int toolbarColor;

	/**
	 * Set true when the activity hands over a non-configuration instance and false again in
	 * onPause.
	 */
	private boolean configRetained;
	/**
	 * Copy of the last text given to setTrackTitle; saved in onSaveInstanceState and restored in
	 * onCreate, and compared with the no_track string so a stopped player does not blank out the
	 * "no track" message.
	 */
	private String statusText;

	/**
	 * Refresh item from the options menu, or null when the menu is not built yet or the refresh
	 * item was removed; showRefreshProgress falls back to startProgressWhenReady while it is null.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is meant to be shown; onPrepareDialog fills the view only
	 * when it is set, and onCreate uses it to force a fresh playlist load.
	 */
	boolean showingTrackInfo;

	// Playlist.
	private boolean playlistExpandable; // If true is expandable. If false is static.
	private Playlist playlist;
	private TrackInfoLoader cacheHelper;
	
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;

	// Track info dialog.
	private View trackInfoView;
	/**
	 * The trackInfo fields are the dialog's content: a lookup callback writes them, then
	 * showDialog(DIALOG_MEDIA_INFO) triggers onPrepareDialog, which reads them. They are saved
	 * with the instance state so a recreated dialog shows the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a lookup is pending; onSaveInstanceState stores it under "GettingTrackInfo",
	 * and onCreate treats a restored value as an interrupted lookup.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last stream whose lookup reported code -3 or -1; isNewTrackInfo skips a new
	 * request for that URL. It is volatile so a write from whatever thread runs the callback is
	 * seen by the UI thread.
	 */
	volatile String lastBadHtml;
	
	// UI controls.
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private TextView timeCurrentView;
	private SeekBar progressBar;
	private TextView trackTitleView;
	
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
	 * current playlist; NOT_LOADED starts an expansion from resources; only an ERROR_EXPANDING
	 * status stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("com.mivorio.dev516441.app488490.Shoutcastradio_1580737217_eede31a36a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, because isSamePlaylist compares against
				// the old instance. It is also true when the service holds no playlist yet, so a
				// fresh service adopts this one.
				boolean playlistPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// Repeat mode comes from the shared audio preferences, defaulting to OFF; a stored
				// name that is not a RepeatMode constant makes valueOf throw
				// IllegalArgumentException.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loaded = Shoutcastradio_1580737217_eede31a36a_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					// The manager's playlist replaces the field, then the user's stored repeat and
					// shuffle choices are written onto it so a loaded file cannot override them.
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs before the adapter is rebound so the incoming playlist's current index
					// already points at the track the service is playing.
					syncServicePlaylist(playlist);

					setupPlaylistAdapter();
		
					// Writes the adopted playlist back through the manager's SAVE action.
					savePlaylist();

					if (playlistPlaying)
					{
						audioService.setPlaylist(playlist);
						// Same player type value the activity uses when binding in onStart and in
						// every play request.
						audioService.playerType = 3;
					}
					
					updatePlaybackUi();

					// After a reload the time text should blink again if this playlist is the
					// paused one.
					if (audioService != null && isPlaylistPlaying())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							// Active, but paused. Start blinking.
							if(blinkHelper != null)
								blinkHelper.start();
						}
					}
				}
			}
			else if("com.mivorio.dev516441.app488490.Shoutcastradio_1580737217_eede31a36a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No stored playlist could be loaded, so it is rebuilt from the string-array
				// resources; the answer comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if("com.mivorio.dev516441.app488490.Shoutcastradio_1580737217_eede31a36a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption steps as PLAYLIST_LOADED, but without savePlaylist, because
				// expandPlaylist already asks the manager to save after expanding.
				boolean playlistPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist expanded = Shoutcastradio_1580737217_eede31a36a_PlaylistManager.getCurrentPlaylist();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupPlaylistAdapter();

					if (playlistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs whether or not an expanded playlist was available, so the spinner is never
				// left running after an expansion answer.
				hideRefreshProgress();
			}
			else if("com.mivorio.dev516441.app488490.Shoutcastradio_1580737217_eede31a36a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.mivorio.dev516441.app488490.Shoutcastradio_1580737217_eede31a36a.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
				if(statusString != null)
				{
					// The status extra must name a PlaylistStatus constant, otherwise valueOf
					// throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch(status)
					{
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
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
    // AudioService.
	private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
		public void onServiceConnected(ComponentName component, IBinder service)
        {
			// The binder exposes the service through serviceRef; get() can yield null, which the
			// null checks on audioService below allow for.
			ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

			// Refreshes title, time and buttons at once, because broadcasts may have been missed
			// while unbound.
			updatePlaybackUi();

			if (audioService != null && isPlaylistPlaying())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					// Active, but paused. Start blinking.
					if(blinkHelper != null)
						blinkHelper.start();
				}
			}
			
			// Reconciles the two playlists: if the service already plays this playlist, the
			// activity adopts the service's instance so both share one current index and state; if
			// the service holds nothing or an empty list, it is given this playlist without
			// starting playback.
			if(playlist != null && audioService != null)
			{	
				// Get the playlist used by the audio service.
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if(audioServicePlaylist != null && audioServicePlaylist.size() != 0)
				{
					if(playlist.isSamePlaylist(audioServicePlaylist))
					{
						playlist = audioServicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Now inform the adapter.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(audioServicePlaylist);
					}
				}
				else
				{
					// Empty target, so set it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A track passed in the launch intent wins over first-launch autoplay. Both flags
				// are cleared so autoplay happens at most once per activity instance. Autoplay
				// never interrupts: it starts only if the service is stopped, or paused on another
				// playlist.
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: launched with AutoPlayTrack=2 while the service is stopped, track 2
				// plays; if the service is playing, nothing starts. Either way both flags are
				// cleared. setupPlaylistAdapter runs the same check, so whichever of the two
				// callbacks finds both playlist and service present fires it.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying))
						playTrack(0);
					autoPlayOnStart = false;
				}
			}
        }

        @Override
		public void onServiceDisconnected(ComponentName component)
        {
			serviceBound = false;
        }
    };
	
	// AudioCacheService.
	private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
		public void onServiceConnected(ComponentName component, IBinder service)
        {
			ServiceBinder binder = (ServiceBinder) service;
            // Binding records the service and points it at the shared cache file, then preloads
            // this activity's own cache data file.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.preloadCache("Shoutcastradio_1580737217_eede31a36a_cache.dat");
        }

        @Override
		public void onServiceDisconnected(ComponentName component)
        {
			cacheBound = false;
			// Dropping the service also drops cacheHelper.
			cacheHelper = null;
        }
    };

	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so a second onStart before the connection arrives does
	 * not bind twice; onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;
	/**
	 * Each run flips timeBlinkVisible and applies the old value, so the current time text
	 * alternates between visible and invisible while playback is paused.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(timeCurrentView != null)
			{
				timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	private boolean timeBlinkVisible = false;

	/**
	 * Created on the thread that constructs the activity, so runnables posted to it run on that
	 * thread's looper; the track-info code posts dialog changes through it.
	 */
	private final Handler handler = new Handler();

	// Update the UI with the progress. Recurring call.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				int position;
				// The runnable is posted on the seek bar when there is one and on the time view
				// otherwise; onStop removes it from both.
				if(progressBar != null)
				{
					position = audioService.getPosition();
					if(position != -1)
					{
						progressBar.setProgress(position);
						setTimeText(getTrackText(position));
					}
					else
					{
						progressBar.setProgress(position);
						setTimeText("0:00");
					}
					
					if(audioService.isPlaying())
						progressBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					position = audioService.getPosition();
					if(position != -1)
					{
						setTimeText(getTrackText(position));
					}
					else
					{
						setTimeText("0:00");
					}
					
					if(audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private int lastRotation = -1;
	
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none; read only when
	 * there is no saved state, so recreation does not replay it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True on the first launch of the activity, unless it was started from a notification.
	 */
	private boolean autoPlayOnStart;
	
	/**
	 * Positions from the service are passed straight to TimeFormatter as a number of seconds.
	 */
	private static String getTrackText(int seconds)
	{
		return TimeFormatter.format(seconds);
	}

	// AudioServiceReceiver.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Ignore any messages when this playlist is not playing.
			if(!isPlaylistPlaying())
				return;

			if("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must be present and name a PlaybackState constant, or valueOf
				// throws.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch(playbackState)
				{
					// A new track is loading: the title is refreshed, the pause button is shown,
					// blinking stops and the time resets to 0:00.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						if (blinkHelper != null && timeCurrentView != null)
						{
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (progressBar != null)
							progressBar.setProgress(0);
						
						setTimeText("0:00");
						break;
					}

					case Playing:
					{
						// updatePlaybackUi restarts the once-a-second progress updater for the new
						// playing state.
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (blinkHelper != null && timeCurrentView != null)
						{
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Stopped:
					{
						// onStop clears progressBar, so it is looked up again here.
						if (progressBar == null)
							progressBar = (SeekBar) findViewById(R.id.seekbar);

						if(progressBar != null)
							progressBar.setProgress(0);
						
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						
						if(blinkHelper != null && timeCurrentView != null)
						{
							blinkHelper.stop(); // Reset blinker.
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						
						// Clears the title after a stop unless it currently shows the "no track"
						// text, which is left in place.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}

					case Paused:
					{
						// Paused keeps the last time visible but blinking until the next
						// Preparing, Playing or Stopped event.
						updatePlayPauseButtons(false);
						
						if(blinkHelper != null)
							blinkHelper.start();
						
						break;
					}

					default:
						break;
				}
				
				// The rows' cache states follow the player.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Shoutcastradio_1580737217_eede31a36a.this;
				cacheSyncTask.execute();

				// Redraws rows at once so play and pause marks change without waiting for the sync
				// task.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action))
			{
				int position;
				if(progressBar == null)
					progressBar = (SeekBar) findViewById(R.id.seekbar);
				if(progressBar != null)
				{
					// A missing SEEK_POSITION extra reads as 0 and shows 0:00.
					position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setTimeText(getTrackText(position));
				}
				else
				{
					position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
					setTimeText(getTrackText(position));
				}
			}
			else if("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the "no track" string. A non-empty text that
				// arrives while the service is stopped is blanked, unless the title already shows
				// "no track".
				if(nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else
				{
					if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
				// Service error messages replace the title; a null message leaves it unchanged.
				if (message != null)
					setTrackTitle(message);
			}
		}
	}
	
	private int controlColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Shoutcastradio_1580737217_eede31a36a_activity_title);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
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
	
	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached from this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string-array resource, not from code.
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a click on a row that is no longer bound, are ignored.
		if(position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Shoutcastradio_1580737217_eede31a36a");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Items are added only for a valid row. Track info needs a non-null item; the ringtone
		// item also needs a telephony-capable device; each sound item and share are gated by their
		// allowed flag. Each item carries the row position as its item id, which
		// onContextItemSelected reads back.
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if(ringtoneAllowed && hasTelephony())
				menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

			if(notificationAllowed)
				menu.add(NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

			if(alarmAllowed)
				menu.add(ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

			if(shareAllowed)
				menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Coming back from the write-settings screen: if the permission is now granted, the stored
		// request continues into the storage check; otherwise the pending request is dropped.
		if(requestCode == SYSTEM_SETTINGS_REQUEST_CODE)
		{
			if(canWriteSettings())
			{
				if(pendingType != -1 && pendingPosition != -1)
					requestStoragePermissionAndSet(pendingType, pendingPosition);
			}
			else
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Stores the request, then explains and, on OK, opens the system screen where the user grants
	 * this package write-settings access; the result arrives in onActivityResult. Cancel, any
	 * other button or dismissing the dialog clears the pending request.
	 */
	private void requestWriteSettingsPermission(int listType, int position)
	{
		pendingType = listType;
		pendingPosition = position;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
								startActivityForResult(intent, SYSTEM_SETTINGS_REQUEST_CODE);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingType = -1;
								pendingPosition = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingPosition = -1;
					}
				}
			);
    }
	
	/**
	 * Three outcomes: permission granted, so the sound is set at once and the pending request
	 * cleared; a rationale is due, so a dialog explains before asking again; or the system prompt
	 * is shown directly. In the last two cases pendingType is the request code, and
	 * onRequestPermissionsResult finishes the job.
	 */
	private void requestStoragePermissionAndSet(int listType, int position)
	{
		pendingType = listType;
		pendingPosition = position;
		
		// Need to read the ringtone file to set the data into the database.
		if (ContextCompat.checkSelfPermission(this, WRITE_STORAGE_PERMISSION) != PackageManager.PERMISSION_GRANTED)
		{
		    // Check whether we should show the reason.
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_STORAGE_PERMISSION))
    		{
    	        // Show a dialog with an explanation.
    			showPermissionDialog(
    					getString(R.string.file_save_permission_request),
    					new DialogInterface.OnClickListener()
    					{
    						@Override
    						public void onClick(DialogInterface dialog, int which)
    						{
    							switch(which)
    							{
    								case DialogInterface.BUTTON_POSITIVE:
    								{
    						            // Request the permission again.
    						            ActivityCompat.requestPermissions(Shoutcastradio_1580737217_eede31a36a.this, new String[] {WRITE_STORAGE_PERMISSION}, pendingType);
    									break;
    								}

    								case DialogInterface.BUTTON_NEGATIVE:
    								default:
    								{
    									pendingType = -1;
    									pendingPosition = -1;
    									break;
    								}
    							}
    						}
    					},
    					new DialogInterface.OnCancelListener()
    					{
    						@Override
    						public void onCancel(DialogInterface dialog)
    						{
    							pendingType = -1;
    							pendingPosition = -1;
    						}
    					}
    				);
    		}
    		else
    		{
    			ActivityCompat.requestPermissions(this, new String[] {WRITE_STORAGE_PERMISSION}, pendingType);
    		}
		}
		else
		{
    		// Permission is already granted, proceed.
    		switch(pendingType)
    		{
    			case RINGTONE:
    			{
    				setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
    				break;
    			}

    			case NOTIFICATION:
    			{
    				setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
    				break;
    			}

    			case ALARM:
    			{
    				setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
    				break;
    			}

    			default:
    				break;
    		}
    		
    		pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row with an item, not a live
	 * stream, and telephony when a ringtone is asked for. Each failure shows a toast and stops. On
	 * success the item, the playlist folder and the RingtoneManager type go to SetRingtoneService,
	 * whose answer arrives through SetRingtoneReceiver.
	 */
	private void setRingtoneOrSound(int position, int type)
	{
		if(isExternalStorageMounted())
		{
			if(playlist != null)
			{
				AudioItem item = null;
				if(playlist.isValidIndex(position))
					item = playlist.getItem(position);

				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types to display names for the error toasts; any other type
	 * throws IllegalArgumentException, and the callers here pass only those three.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		// Buttons are told apart by view id; each branch returns so only one action runs per
		// click.
		int i = view.getId();

		if (i == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands this playlist to the service and asks it to play the playlist's
				// current index, or index 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Shoutcastradio_1580737217_eede31a36a");
			}

			return;
		}

		if (i == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}

			return;
		}

		if (i == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

			return;
		}

		// If this playlist is the one in the service, the service moves back; otherwise only the
		// local current index moves and the rows are redrawn, without starting playback.
		if (i == R.id.prev)
		{
			if (isPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			return;
		}

		if (i == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// Same split as previous: a local step uses MANUAL advance mode and only moves the
				// highlighted row.
				playlist.advance(Playlist.AdvanceMode.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			return;
		}

		if (i == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE, starting from getShuffleMode's stored or
			// derived value.
			Playlist.ShuffleMode mode = getShuffleMode();

      if(mode == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

      return;
		}

		if (i == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading the current mode from
			// preferences rather than from the playlist.
			Playlist.RepeatMode currentMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));

			switch (currentMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}

				default:
					break;
			}

			return;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateItemContextMenu and the group id is the
		// action; an id of -1 means the item is not one of these rows.
		int position = item.getItemId();
		if(position == -1)
			return super.onContextItemSelected(item);
		
		switch(item.getGroupId())
		{
			case RINGTONE:
			{
				// Set as ringtone.
				if(ringtoneAllowed)
				{
					// Write-settings access is asked for first; the storage permission step
					// follows either directly here or after onActivityResult.
					if(canWriteSettings())
					{
						requestStoragePermissionAndSet(RINGTONE, position);
					}
					else
					{
						requestWriteSettingsPermission(RINGTONE, position);
					}
				}
				break;
			}

			case NOTIFICATION:
			{
				// Set as notification sound.
				if(notificationAllowed)
				{
					if(canWriteSettings())
					{
						requestStoragePermissionAndSet(NOTIFICATION, position);
					}
					else
					{
						requestWriteSettingsPermission(NOTIFICATION, position);
					}
				}
				break;
			}

			case ALARM:
			{
				// Set as alarm sound.
				if(alarmAllowed)
				{
					if(canWriteSettings())
					{
						requestStoragePermissionAndSet(ALARM, position);
					}
					else
					{
						requestWriteSettingsPermission(ALARM, position);
					}
				}
				break;
			}

			case DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					// Only remote items that are not live streams can be downloaded. A bound cache
					// service is called directly; otherwise the request is sent as a DOWNLOAD
					// intent with autoplay off.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
							audioCacheService.downloadFile(audioItem.uri);
						else
						{
							Intent intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}

				break;
			}

			case CANCEL_DOWNLOAD:
			{
				// Cancelling needs a bound cache service; without one the request is dropped.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}

				break;
			}

			case DELETE:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						// Deletes the cached copy, through the bound service or, if it is not
						// bound, a DELETE intent.
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(audioItem.uri);
						else
						{
							Intent intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}

				break;
			}

			case REMOVE:
			{
				if (audioService != null && playlist != null)
				{
					boolean requestUpdate = false;
					// When the row is the playing track, the service stops it first. The row's
					// cached progress goes to 0 only when the cache service is bound.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(position), 0);

						requestUpdate = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(position), 0);

						requestUpdate = true;
					}

					// Rows are redrawn only when playback stopped or a cached progress was reset.
					if (requestUpdate)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}

				break;
			}

			case PAUSE:
			{
				// Pause and stop act only on the service's current track, and only when the
				// service plays this playlist; any other row is ignored.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case STOP:
			{
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			// Both actions play the chosen row at once.
			case PLAY:
			case PLAY_NEXT:
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Shoutcastradio_1580737217_eede31a36a");
				break;

			// Builds a deferred play request for after the download: an AudioService PLAY intent
			// with the row index, player type, playlist id, manager action prefix, title and a
			// PendingIntent that reloads the playlist file. The cache service fires it when the
			// file is ready.
			case PLAY_AFTER_CACHING:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own RequestCodes.next() code so the play and
						// load PendingIntents do not replace each other or earlier ones.
						int requestCode = RequestCodes.next();

						Playlist autoPlayPlaylist = playlist;
						String title = audioItem.title;

						Intent autoPlay = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);
						autoPlay.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", position);
						autoPlay.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
						if(autoPlayPlaylist != null)
							autoPlay.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", autoPlayPlaylist.id);
						autoPlay.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1580737217_eede31a36a_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty())
							autoPlay.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);

						// Include an intent that reloads the playlist.
						Intent loadIntent = Shoutcastradio_1580737217_eede31a36a_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1580737217_eede31a36a_playlist.json");
						PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
						autoPlay.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

						// Defer playback until after downloading.
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, autoPlay, 0);
						// Without a PendingIntent nothing is downloaded and an error toast is
						// shown instead.
						if (autoPlayIntent != null)
						{
							if (audioCacheService != null)
								audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
							else
							{
								Intent intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", autoPlayIntent);

								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Shoutcastradio_1580737217_eede31a36a");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}

			case TRACK_INFO:
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null)
					{
						// The item is stored first because onPrepareDialog for
						// DIALOG_GETTING_MEDIA_INFO reads it to start the lookup.
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_MEDIA_INFO);
					}
				}
				
				break;
			}
			
			case SHARE:
			{
				if(shareAllowed)
					{
						Intent intent = null;
						
						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if(audioItem != null)
							{
								// Shares the row's formatted title, album, artist, year and remote
								// URI as plain text.
								String trackText = formatNowPlaying(audioItem);
								if(trackText.length() == 0)
									trackText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultIconRes));
								
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackText);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						
					  if(intent != null)
					  	startActivity(intent);
					}
				break;
			}
			
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Setup runs in this order: controls are inflated into the stub, buttons and list are
		// wired, saved state is restored, the launch intent is read, and then the playlist is
		// loaded or built.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Shoutcastradio_1580737217_eede31a36a_activity_title);

		ViewStub musicViewStub = (ViewStub) findViewById(R.id.music_controls);
		if(musicViewStub != null)
		{
			// The stub is replaced by the radio controls layout; with NO_ID as the inflated id the
			// inflated root keeps the id from its own layout.
			musicViewStub.setLayoutResource(R.layout.radio_controls);
			musicViewStub.setInflatedId(View.NO_ID);
			View inflated = musicViewStub.inflate();
			if (inflated == null)
				musicViewStub.setVisibility(View.GONE);
		}

		// Attach listeners to all buttons.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(defaultIconRes == -1)
			defaultIconRes = AppUtils.getAppNameResId(this);

		// A restored trackInfoItem means a lookup was interrupted by recreation; together with
		// showingTrackInfo it forces a fresh playlist load below.
		boolean backgroundTaskRunning = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				backgroundTaskRunning = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean backFromNotification = false;
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start so that rotation does not trigger autoplay
		// again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			backFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Only auto-start on initial entry to app.
		autoPlayOnStart = savedInstanceState == null && !backFromNotification;

		// Load playlist, if possible.
		if(!Shoutcastradio_1580737217_eede31a36a_PlaylistManager.isLoading(this))
		{
			// The manager is idle: an expandable playlist is requested from it, and a static one
			// is built here right away.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Shoutcastradio_1580737217_eede31a36a_track_types,
				R.array.Shoutcastradio_1580737217_eede31a36a_track_files);

			if(playlistExpandable)
			{
				needRefresh = true;

				// Reload immediately when the track info dialog is involved, otherwise accept a day-old playlist.
				long maxAgeMillis = 86400000; // 24 hours.
				// The track info dialog needs up-to-date items, so any stored playlist is treated
				// as stale.
				if(showingTrackInfo || backgroundTaskRunning)
					maxAgeMillis = 0;

				// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
				// handled by PlaylistManagerReceiver once onStart has registered it.
				Intent loadIntent = new Intent("com.mivorio.dev516441.app488490.Shoutcastradio_1580737217_eede31a36a.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1580737217_eede31a36a_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Shoutcastradio_1580737217_eede31a36a_playlist.json");
				loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(loadIntent);
			}
			else
			{
				// Playlist is static; build it from the string arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same path, source, repeat mode and owner are used in expandPlaylist, so both
				// ways produce playlists that isSamePlaylist can match.
				expander.path = "Shoutcastradio_1580737217_eede31a36a/radio_playlist_51";
				expander = expander.fromResources(this,
						R.array.Shoutcastradio_1580737217_eede31a36a_track_files,
						R.array.Shoutcastradio_1580737217_eede31a36a_track_titles,
						R.array.Shoutcastradio_1580737217_eede31a36a_track_descriptions,
						R.array.Shoutcastradio_1580737217_eede31a36a_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();
				// Shuffle comes from getShuffleMode, while repeat starts OFF; the receiver
				// reapplies the stored repeat mode only to playlists that come from the manager.
				playlist = expander.build();

				// Ready to bind the adapter to the view.
				setupPlaylistAdapter();
			}
		}
		else
		{
			// The manager is already busy, so the playlist arrives later by broadcast. On a fresh
			// start expandability is worked out again; after recreation the saved value is kept.
			if(savedInstanceState == null)
			{
				// Store value to force refreshing it later.
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Shoutcastradio_1580737217_eede31a36a_track_types,
					R.array.Shoutcastradio_1580737217_eede31a36a_track_files);
				
				needRefresh = playlistExpandable;
			}
			
			// Shows the spinner now, or defers it until the options menu exists.
			if(Shoutcastradio_1580737217_eede31a36a_PlaylistManager.isExpanding(this))
			{
				// Currently expanding.
				showRefreshProgress();
			}
		}
		
		// Allow sound/media volume keys to work.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad banner is put into the content layout's ad container.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(defaultDisplay != null)
			lastRotation = defaultDisplay.getRotation();

		// -1 means the control colours come from the toolbar theme attribute.
		applyToolbarTheme(-1);
	}

	/**
	 * A target of -1 takes the text colour from the toolbar theme; if the theme attribute resolves
	 * to 0, controlColor keeps its previous value. Any other target is used as is. The accent
	 * colour goes into secondaryColor, and only the play, pause and stop icons and the title and
	 * time texts are tinted with controlColor.
	 */
	private void applyToolbarTheme(int targetColor)
	{
        if(targetColor == -1)
        {
			int themeStyleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(themeStyleId != 0)
			{
				targetColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeStyleId));
				controlColor = targetColor;
			}
        }
        else
            controlColor = targetColor;
        
        secondaryColor = controlColor;
        int themeStyleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(themeStyleId != 0)
		{
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeStyleId), controlColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if(playButton != null)
			playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if(trackTitle != null)
			trackTitle.setTextColor(controlColor);

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if(currentTime != null)
			currentTime.setTextColor(controlColor);

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if(stopButton != null)
			stopButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			case DIALOG_MEDIA_INFO:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				Dialog.OnClickListener dismissListener = new Dialog.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Reset state.
						showingTrackInfo = false;
					}
				};

				Dialog.OnCancelListener cancelListener = new Dialog.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Reset state.
						showingTrackInfo = false;
					}
				};

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, dismissListener)
				.setOnCancelListener(cancelListener)
				.create();
			
				break;
			}

			// The progress dialog is indeterminate; cancelling it cancels the running task and
			// removes the dialog, so the next showDialog builds and prepares it again and starts a
			// new lookup.
			case DIALOG_GETTING_MEDIA_INFO:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							
							removeDialog(DIALOG_GETTING_MEDIA_INFO);
						}
					}
				};
				progress.setOnCancelListener(cancelListener);
				
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return(dialog);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is pinned to the action bar when visible and removed otherwise.
		if(shareVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);
		
		// Keeps the refresh item only for expandable playlists, and starts a spinner that
		// showRefreshProgress deferred before the menu existed.
		if(needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
				showRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return(super.onCreateOptionsMenu(inflater, menu, true));
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy()
	{
		// A lookup still running must not call back into a destroyed activity, so it is cancelled
		// here.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		// Item ids are tested with separate ifs; handled decides whether super also sees the item.
		int i = item.getItemId();
		if (i == R.id.refresh) {
			// The scroll position is saved first so setupPlaylistAdapter can restore it once the
			// expanded playlist arrives.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Shoutcastradio_1580737217_eede31a36a");
			Analytics.trackEvent("Radio", "Refresh", null);
			handled = true;
		}

		if (i == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

			handled = true;
		}

		if (i == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}

		if (i == R.id.share) {
			String trackText = "";
			// Example: if the service plays a remote track titled "Song", the text is
			// listening_to("Song"), a space, then the track URI. With no usable title it is just
			// the URI; with nothing at all, the app name fallback is used.
			if (audioService != null && audioService.hasCurrentTrack())
			{
				// If playing a track, share title and/or URL.
				String title = audioService.getNowPlayingText();

				if (title != null)
				{
					// The "No track" text means no title is available.
					if (title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						trackText = getString(R.string.listening_to, title);
					}
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
				{
					if (trackText.length() > 0)
						trackText += " ";

					trackText += currentItem.uri;
				}
			}
			else
			{
				// If *not* playing a track, then share the current track of the playlist.
				if(playlist != null && playlist.getCurrentIndex() != -1)
					trackText = formatNowPlaying(playlist.getCurrentItem());
			}

			if (trackText.length() == 0)
				trackText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultIconRes));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackText);
			startActivity(intent);

			handled = true;
		}

		if (i == R.id.repeat_mode_off) {
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}

		if (i == R.id.repeat_mode_all) {
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}

		if (i == R.id.repeat_mode_single) {
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}

		if (i == R.id.shuffle_mode_off) {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}

		if (i == R.id.shuffle_mode_on) {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		}

		if(handled)
			return(true);

		return(super.onOptionsItemSelected(item));
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		// Saves the first visible row, playback state and current track to the activity's
		// preferences.
		saveListState();

		configRetained = false;
	}

    @Override
	protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        // For the info dialog, the title always shows (with a fallback string); each of artist,
        // album, year, the trackInfoShoutcast text and description shows its heading, divider and
        // text only when non-empty, and all three are hidden otherwise.
        if (id == DIALOG_MEDIA_INFO)
        {
        	if(showingTrackInfo && trackInfoView != null)
        	{
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(
                    	(trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                //
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
            		if(artistHeading != null)
            			artistHeading.setVisibility(View.VISIBLE);
            		if(artistLine != null)
            			artistLine.setVisibility(View.VISIBLE);
            		if(artistText != null)
            		{
            			artistText.setText(trackInfoArtist);
            			artistText.setVisibility(View.VISIBLE);
            		}
                }
                else
                {
            		if(artistHeading != null)
            			artistHeading.setVisibility(View.GONE);
            		if(artistLine != null)
            			artistLine.setVisibility(View.GONE);
            		if(artistText != null)
            			artistText.setVisibility(View.GONE);
                }

                //
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
            		if(albumHeading != null)
            			albumHeading.setVisibility(View.VISIBLE);
            		if(albumLine != null)
            			albumLine.setVisibility(View.VISIBLE);
            		if(albumText != null)
            		{
            			albumText.setText(trackInfoAlbum);
            			albumText.setVisibility(View.VISIBLE);
            		}
                }
                else
                {
            		if(albumHeading != null)
            			albumHeading.setVisibility(View.GONE);
            		if(albumLine != null)
            			albumLine.setVisibility(View.GONE);
            		if(albumText != null)
            			albumText.setVisibility(View.GONE);
                }

                //
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
            		if(yearHeading != null)
            			yearHeading.setVisibility(View.VISIBLE);
            		if(yearLine != null)
            			yearLine.setVisibility(View.VISIBLE);
            		if(yearText != null)
            		{
            			yearText.setText(trackInfoYear);
            			yearText.setVisibility(View.VISIBLE);
            		}
                }
                else
                {
            		if(yearHeading != null)
            			yearHeading.setVisibility(View.GONE);
            		if(yearLine != null)
            			yearLine.setVisibility(View.GONE);
            		if(yearText != null)
            			yearText.setVisibility(View.GONE);
                }

                //
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
            		if(shoutcastHeading != null)
            			shoutcastHeading.setVisibility(View.VISIBLE);
            		if(shoutcastLine != null)
            			shoutcastLine.setVisibility(View.VISIBLE);
            		if(shoutcastText != null)
            		{
            			shoutcastText.setText(trackInfoShoutcast);
            			shoutcastText.setVisibility(View.VISIBLE);
            		}
                }
                else
                {
            		if(shoutcastHeading != null)
            			shoutcastHeading.setVisibility(View.GONE);
            		if(shoutcastLine != null)
            			shoutcastLine.setVisibility(View.GONE);
            		if(shoutcastText != null)
            			shoutcastText.setVisibility(View.GONE);
                }

                //
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
            		if(descriptionHeading != null)
            			descriptionHeading.setVisibility(View.VISIBLE);
            		if(descriptionLine != null)
            			descriptionLine.setVisibility(View.VISIBLE);
            		if(descriptionText != null)
            		{
            			descriptionText.setText(trackInfoDescription);
            			descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out its content;
                        // scrolling before layout would have no effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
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
            		if(descriptionHeading != null)
            			descriptionHeading.setVisibility(View.GONE);
            		if(descriptionLine != null)
            			descriptionLine.setVisibility(View.GONE);
            		if(descriptionText != null)
            			descriptionText.setVisibility(View.GONE);
                }

                return;
        	}
	}
	else if(id == DIALOG_GETTING_MEDIA_INFO)
	{
		// Streams go through StreamInfoTask, local assets through AssetInfoTask, and other
		// files through UrlInfoTask. Every path ends by removing this progress dialog.
		final AudioItem item = trackInfoItem;

		// Live streams go to StreamInfoTask unless their URL failed before, in which case the
		// dialog opens at once with empty stream info. Other items use AssetInfoTask for assets
		// and UrlInfoTask otherwise, both reporting through TrackMetadataCallback.
		if(item != null)
		{
			if(item.type.isLiveStream())
			{
				// Only request the stream info again if it did not fail before.
				if(isNewTrackInfo(item.uri))
				{
					trackInfoItem = item;

					TrackInfoCallback callback = new TrackInfoCallback(this, item);

					StreamInfoTask task = new StreamInfoTask(callback);
					trackInfoTask = task;

					task.execute(item.uri);
				}
				else
				{
					showTrackInfo(item, StreamInfo.empty());
				}
			}
			else
			{
				trackInfoItem = item;

				TrackMetadataCallback callback = new TrackMetadataCallback(this, item);

				if(item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;

					try
					{
						// Assets may be stored in the playlist's folder.
						String path = item.uri;
						// Example: folder "radio" and uri "a.mp3" give asset path "radio/a.mp3"; a
						// null or empty folder keeps the uri alone.
						String folder = playlist != null ? playlist.folder : null;
						if(folder != null && !"".equals(folder))
							path = folder + "/" + path;

						AssetFileDescriptor afd = getAssets().openFd(path);
						task.execute(afd);
					}
					catch (IOException e)
					{
						// The asset could not be opened: the lookup state is cleared and the
						// progress dialog removed. Removal is posted so it runs after this prepare
						// call returns.
						e.printStackTrace();

						trackInfoTask = null;
						trackInfoItem = null;

						if(handler != null)
						{
							handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_MEDIA_INFO);
									}
								});
						}
					}
				}
				else
				{
					UrlInfoTask task = new UrlInfoTask(callback);
					trackInfoTask = task;

					task.execute(item.uri);
				}
			}
		}
		else
		{
			// With no item to look up, the progress dialog is removed in a posted runnable and the
			// error is reported to analytics.
			if(handler != null)
			{
				handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_MEDIA_INFO);
						}
					});
			}

			Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
		}
		}
	}
		
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return(super.onPrepareOptionsMenu(menu));
    }
    
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    	// Request codes are the pendingType values. A grant sets the sound for pendingPosition; a
    	// denial or an empty result array, as on an interrupted prompt, sets nothing. Every path
    	// clears the pending request at the end.
    	switch(requestCode)
    	{
			case RINGTONE:
			{ 
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			}
			
    		case NOTIFICATION:
    		{ 
    			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    			{
    				setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
    			}
    			
    			break;
    		}
    		
    		case ALARM:
    		{ 
    			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    			{
    				setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
    			}
    			
    			break;
    		}

    		default:
    			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}
    	
    	pendingType =  -1;
		pendingPosition = -1;
    }
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Ads are refreshed on restart only for expandable playlists.
		if(playlistExpandable)
			AdManager.refresh();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/** Called with custom non-configuration instance **/
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// A pending lookup is saved so onCreate can tell that one was interrupted.
		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

    	savedInstanceState.putString("LastBad7Html", lastBadHtml);
    	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	
    	// The scroll offset is read from the live dialog only while it is showing; otherwise the
    	// last stored value is saved.
    	if(showingTrackInfo && trackInfoView != null)
    	{
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if(scrollView != null)
    		{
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
    	
    	savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// playerMode is reloaded from PodcastPreferences on every start.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Binding creates the service if needed; the START action and player type 3 go with the
		// bind intent. bindRequested blocks a second bind before onServiceConnected runs.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// cacheBound takes bindService's return value right away, before the connection arrives,
		// so onStop unbinds even a connection that has not come up yet.
		if (!cacheBound)
			cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered once per start/stop cycle; onStop unregisters it
		// and sets the field back to null.
		if(audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		
		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Shoutcastradio_1580737217_eede31a36a.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516441.app488490.Shoutcastradio_1580737217_eede31a36a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516441.app488490.Shoutcastradio_1580737217_eede31a36a.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516441.app488490.Shoutcastradio_1580737217_eede31a36a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516441.app488490.Shoutcastradio_1580737217_eede31a36a.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Does nothing until audioService is set, which normally happens later in
		// onServiceConnected.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved only if it is expandable and the manager is not already saving.
		if(playlistExpandable && !Shoutcastradio_1580737217_eede31a36a_PlaylistManager.isSaving(this))
			savePlaylist();
		
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// onServiceConnected starts the timer again after the next onStart if still paused.
		if (blinkHelper != null && timeCurrentView != null)
		{
			blinkHelper.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		// Both flags are reset so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The progress updater may be queued on either view, so it is removed from both.
		if(timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);
		if(progressBar != null)
			progressBar.removeCallbacks(progressUpdater);

		// Cached views are dropped so they are looked up again; a null trackTitleView also makes
		// updatePlaybackUi refresh the title.
		trackTitleView = null;
		progressBar = null;
		
		hideRefreshProgress();
	}
	
	/**
	 * Called when the toolbar swatch is ready.
	 * @param targetBackgroundColor The color that the toolbar background should be set to.
	 */
	@Override
	protected void onToolbarSwatchReady(int targetBackgroundColor, int targetTextColor)
	{
		// A background of -1 leaves the controls' colour unchanged; the text colour is passed on,
		// where -1 means the theme-derived colour.
		if(targetBackgroundColor != -1)
		{
			toolbarColor = targetBackgroundColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if(controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}
			
		applyToolbarTheme(targetTextColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
		// Called when the user's action leaves the app. e.g. pressing Home with this activity in the foreground.
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Priority is the stored PLAYLIST_MODE preference, then the playlist's mode, then the
	 * service's mode, and SEQUENTIAL when none of these exist. A stored name that is not a
	 * ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// The order chosen from the menu (setPlaylistMode) comes first.
		String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode defaultShuffleMode = (storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null);

		if (defaultShuffleMode == null)
		{
      if(playlist != null)
				defaultShuffleMode = playlist.shuffleMode;
			else
	      {
	      	if(audioService != null)
	      		defaultShuffleMode = audioService.getShuffleMode();
	      	else
	      		defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	      }
		}

		return defaultShuffleMode;
	}

	private SharedPreferences getAudioPreferences()
	{
		// Shuffle and repeat choices are kept in this named preference file; list scroll and track
		// state go to the activity's own preferences in saveListState.
		return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private static String getEventName()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	private boolean isPlaylistPlaying()
	{
		// True only when the service is bound, a playlist exists and the service's playlist is the
		// same one by isSamePlaylist; most playback UI updates depend on it.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * @return true if the app may write system settings, false otherwise.
	 */
	private boolean canWriteSettings()
	{
		// Below Android M write-settings access needs no runtime grant, so true is returned.
		boolean canWriteSettings = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWriteSettings = Settings.System.canWrite(this);

		return canWriteSettings;
	}
	
	/**
	 * @return true if the device has telephony capability or its type is unknown, false for a wifi-only device.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony-capable; only PHONE_TYPE_NONE marks a
		// wifi-only device.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE); // Wifi-only case.
	}
	
	private static boolean isExternalStorageMounted()
    {
        return(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

	private boolean isNewTrackInfo(String html)
	{
		// Null URLs and the URL that last failed are not worth a new stream request.
		return (html != null && !html.equals(lastBadHtml));
	}

	private boolean isCachedFilePresent(String fileName)
	{
		// Needs a bound cache service and a non-empty file name; the file is looked for at the
		// path the service gives for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the button argument;
	 * dismissing the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, Dialog.OnClickListener listener, Dialog.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create();
		dialog.show();
	}

	/**
	 * Hands the incoming playlist to the audio service, keeping the service's current track where possible.
	 */
	private void syncServicePlaylist(Playlist incoming)
	{
		if (audioService != null && incoming != null)
		{
			Playlist originalPlaylist = audioService.getPlaylist();
			if (originalPlaylist != null)
			{
				// The playlist data must be loaded before the playlists are compared.
				Playlist.ensureLoaded();
				// If the service's playlist already matches, only the playback state is copied.
				// Otherwise the incoming playlist is adopted only when it is the same playlist; a
				// different playlist is left alone, with neither the state copied nor the service
				// changed.
				if (!originalPlaylist.matches(playlist))
				{
					if (!originalPlaylist.isSamePlaylist(incoming))
						return;

					int originalPlaylistIndex = originalPlaylist.getCurrentIndex();
					// The old index is kept when it still points at the service's current item.
					// Otherwise the item is looked for in the incoming list, first as an item,
					// then by URI. Example: the current track moved from index 3 to 5 after a
					// refresh, so index 5 becomes current.
					if (originalPlaylistIndex == -1 || !AudioItem.areSame(originalPlaylist.getItem(originalPlaylistIndex), audioService.getCurrentItem()))
					{
						// Look for the current item, then by its URI.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							originalPlaylistIndex = incoming.indexOf(currentItem);
							if(originalPlaylistIndex == -1)
								originalPlaylistIndex = incoming.indexOfUri(currentItem.uri);
						}
						else
							originalPlaylistIndex = -1;
					}

					// An index of -1 or out of range leaves the incoming current index untouched.
					if(incoming.isValidIndex(originalPlaylistIndex))
						incoming.setCurrentIndex(originalPlaylistIndex);
				}

				// The incoming playlist takes the service's playback state so rows show play and
				// pause correctly.
				incoming.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(incoming);
			audioService.playerType = 3;
		}
	}

	private void savePlaylist()
	{
		// The manager reads the playlist to save from its static current playlist, which is set
		// just before the service starts.
		Intent intent = new Intent("com.mivorio.dev516441.app488490.Shoutcastradio_1580737217_eede31a36a.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1580737217_eede31a36a_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Shoutcastradio_1580737217_eede31a36a_playlist.json");
		Shoutcastradio_1580737217_eede31a36a_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void saveListState()
	{
		if(layoutManager != null)
		{
			// -1 means no row is fully visible, as in an empty or still laid-out list, and is
			// stored as 0.
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(first == -1)
				first = 0;
			
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", first);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before the activity
					// goes on pausing.
					editor.commit();
				}
			}
		}
	}
	
	private void restoreListIndex()
	{
		// Scrolls to the row that saveListState recorded, or to row 0 when none was saved.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null)
		{
			int first = preferences.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(first);
		}
	}

	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev516441.app488490.Shoutcastradio_1580737217_eede31a36a.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Shoutcastradio_1580737217_eede31a36a_PlaylistManager.class);

		// The manager's current playlist is seeded with a playlist built from the same path and
		// modes as the static case, but without reading resources; the manager expands it from the
		// resource ids below and saves it to the playlist file.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Shoutcastradio_1580737217_eede31a36a/radio_playlist_51";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Shoutcastradio_1580737217_eede31a36a_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1580737217_eede31a36a_track_files);
		expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1580737217_eede31a36a_track_titles);
		expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1580737217_eede31a36a_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1580737217_eede31a36a_track_types);
		expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Shoutcastradio_1580737217_eede31a36a_playlist.json");

		expandIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// The PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides the spinner again.
		showRefreshProgress();
	}

	private void setupPlaylistAdapter()
	{
		if(recyclerView == null)
			return;

		// The adapter is created once; later playlists are swapped into it so the list keeps its
		// adapter.
		if(recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_shoutcastradio_1580737217_eede31a36a);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListIndex();

		// Pending autoplay is run here when the service is already connected; onServiceConnected
		// covers the other order. Both clear the flags, so it fires at most once.
		if(playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart)
			{
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying))
					playTrack(0);

				autoPlayOnStart = false;
			}
		}
	}

	private void setTimeText(String text)
	{
		// The view is looked up lazily, because onStop and playTrack drop cached views.
		if(timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		
		if(timeCurrentView != null)
			timeCurrentView.setText(text);
	}
	
	private void setTrackTitle(String title)
	{
		// The text is recorded even when no view is found, so it survives until it can be shown or
		// saved.
		statusText = title;
		if(trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		
		if(trackTitleView != null)
			trackTitleView.setText(title);
	}
	
	/**
	 * The mode is applied to this playlist and the service's, then saved as PLAYLIST_MODE, which
	 * getShuffleMode reads first. Menu items pass a null message and show no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String newModeMessage)
	{
		if(playlist != null)
			playlist.shuffleMode = mode;

		Playlist servicePlaylist = null;
		if(audioService != null)
			servicePlaylist = audioService.getPlaylist();
		
		if(servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if(newModeMessage != null && newModeMessage.length() > 0)
		{
			showToast(newModeMessage);
		}
	}
	
	/**
	 * Repeat mode goes through the service's setter, is copied onto the local playlist and stored
	 * as REPEAT_MODE, which the playlist receiver reapplies to reloaded playlists.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String newModeMessage)
	{
		if(audioService != null)
			audioService.setRepeatMode(mode);
		
		if(playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if(newModeMessage != null && newModeMessage.length() > 0)
		{
			showToast(newModeMessage);
		}
	}

	private void playTrack(int index)
	{
		// The current index is set even if playback cannot start, so the row is still highlighted.
		if(playlist != null)
			playlist.setCurrentIndex(index);
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = (adapter != null) ? adapter.getItem(index) : null;

		// Playback needs both an item at that index in the adapter and a connected service;
		// otherwise only the index changes.
		if(selectedItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null;

			// If not bound yet, the same play intent is used to bind, and the UI refresh waits for
			// onServiceConnected.
			if(!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}
	
	private void updatePlaybackUi()
	{
		// Nothing is updated unless the service plays this playlist, so another screen's track
		// never shows here.
		if(audioService != null && isPlaylistPlaying())
		{
			if(audioService.hasCurrentTrack())
			{
				if(trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				
				int position = audioService.getPosition();
				if(position != -1)
					setTimeText(getTrackText(position));
				else
					setTimeText("0:00");
				
				if(audioService.isPlaying())
				{
					if(timeCurrentView != null)
					{
						// Removing before posting keeps at most one progress updater queued on
						// this view.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
				setTimeText("0:00");
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only while this playlist is the one playing; in every other case play is
		// shown.
		boolean active = playing && isPlaylistPlaying();

		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if(playButton != null)
		{
			if(active)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if(pauseButton != null)
		{
			if(active)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			// One Toast is reused, so quick mode toggles replace its text instead of queueing
			// several toasts.
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private Toast toast = null;
	
	private void showRefreshProgress()
	{
		// Before the options menu exists, the request is remembered and onCreateOptionsMenu starts
		// the spinner.
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void hideRefreshProgress()
	{
		if(refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		
		startProgressWhenReady = false;
	}

	/**
	 * Example: title "T", no album, artist "A" and year "1999" give "T (A, 1999)", with a space
	 * and the URI added for remote items. With no title only the URI is used, and a null item
	 * gives an empty string. The result is always passed through the listening_to format string.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String nowPlaying = "";
		
		if(item != null)
		{
			String track = item.title;
			boolean hasTrackData = track != null && track.length() > 0;
			
			if(hasTrackData)
			{
				String album = item.album;
				boolean hasAlbum = album != null && album.length() > 0;
				
				String artist = item.artist;
				boolean hasArtist = artist != null && artist.length() > 0;
				
				String year = item.year;
				boolean hasYear = year != null && year.length() > 0;

				nowPlaying = track;
				if(hasAlbum || hasArtist || hasYear)
				{
					nowPlaying += " (";
					if(hasAlbum)
					{
						nowPlaying += album;
						if(hasArtist)
							nowPlaying += ", " + artist;
						if(hasYear)
							nowPlaying += ", " + year;
					}
					else if(hasArtist)
					{
						nowPlaying += artist;
						if(hasYear)
							nowPlaying += ", " + year;
					}
					else if(hasYear)
						nowPlaying += year;
					
					nowPlaying += ")";
				}
				
				if(item.isRemote())
				{
					String url = item.uri;
					if(nowPlaying.length() > 0)
						nowPlaying += " ";
					
					nowPlaying += url;
				}
			}
			else
			{
				String url = item.uri;
				if(url != null && url.length() > 0)
					nowPlaying = item.uri;
			}
		}
		
		return(getString(R.string.listening_to, nowPlaying));
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Lookup state is cleared at once; the dialog changes are posted to the handler, which
		// lets task callbacks call this method.
		trackInfoTask = null;
		trackInfoItem = null;

		if(handler != null)
		{
			handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_MEDIA_INFO);

						String append;

						// Compared by identity with StreamInfo.empty(), the value used when a
						// lookup is skipped. A non-zero status shows as online; the song title
						// goes under the item title after a blank line only when it is non-empty.
						if(info != null && info != StreamInfo.empty())
						{
							String lineSeparator = System.getProperty("line.separator");
							boolean hasData = info.getSongTitle().length() > 0;
							trackInfoTitle = (hasData) ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

							append = "";
							append += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
							append += lineSeparator;
							append += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
							append += lineSeparator;
							append += getString(R.string.metadata_peak_listeners, info.peakListeners);
							append += lineSeparator;
							append += getString(R.string.metadata_max_listeners, info.maxListeners);
							append += lineSeparator;
							append += getString(R.string.metadata_bitrate, info.bitrate);
						}
						else
						{
							trackInfoTitle = item.title;
							append = "";
						}

						trackInfoShoutcast = append;

						// Streams have no artist, album or year; these are blanked so values from
						// an earlier lookup are not shown.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";

						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_MEDIA_INFO);

						Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
					}
				});
		}
	}

	/**
	 * Brings the cache service's per-row flags and states in line with the cache files and the
	 * player. The work runs in doInBackground, reading the activity's fields directly, and
	 * onPostExecute redraws the list only if something changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Shoutcastradio_1580737217_eede31a36a activity;

		@Override
		protected final Boolean doInBackground(Void... args)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean useCacheLocation = CacheSettings.isCacheEnabled();
				boolean syncOnStartup = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, currentItem is an empty item, so no row
					// counts as the playing one.
					AudioItem currentItem = (playlistPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int len = activity.playlist.size();
					for (int index = 0; index < len && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item == null)
							continue;

						String itemTag = item.uri;
						boolean playlistItem = item.isSameAs(currentItem);

						if (activity.audioCacheService.isItemKnown(itemTag))
						{
							CacheItem target = activity.audioCacheService.getItem(itemTag);

							// A row flagged as cached loses the flag when caching is off or its
							// file is gone.
							if (target.cached)
							{
								if (!(useCacheLocation && activity.isCachedFilePresent(target.fileName)))
								{
									activity.audioCacheService.setItemFlag(itemTag, false);
									changed = true;
								}
							}
							else if (target.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A downloaded row without the flag gains it if its file exists;
								// otherwise its state goes back to NONE.
								if (useCacheLocation && activity.isCachedFilePresent(target.fileName))
									activity.audioCacheService.setItemFlag(itemTag, true);
								else
									activity.audioCacheService.setItemStatus(itemTag, CacheItem.CacheState.NONE);

								changed = true;
							}

							CacheItem.CacheState currentState = target.state;
							// With auto download on, queued remote non-stream rows are handed back
							// to the downloader.
							if (syncOnStartup && currentState == CacheItem.CacheState.QUEUED)
							{
								// Only download remote, non-stream items.
								if (item.isRemote() && !item.type.isLiveStream())
									activity.audioCacheService.downloadFile(item.uri);
							}
							else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !playlistItem))
							{
								// A row still marked PLAYING or STREAMING that is not the current
								// track of this playlist is set to STOPPED.
								activity.audioCacheService.setItemStatus(itemTag, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The playing row's state follows the player: STREAMING or PLAYING while
						// playing, PAUSED while paused; a stopped player skips the row without
						// setting changed.
						if(playlistPlaying && playlistItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setItemStatus(itemTag, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setItemStatus(itemTag, CacheItem.CacheState.PLAYING);
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(itemTag, CacheItem.CacheState.PAUSED);
							}
							else
								continue;

							changed = true;
						}
					}
				}
				else
				{
					// Without the audio service only the cached-flag and file checks run; play
					// states are not touched.
					int len = activity.playlist.size();
					for (int index = 0; index < len && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item == null)
							continue;

						String itemTag = item.uri;
						if (activity.audioCacheService.isItemKnown(itemTag))
						{
							CacheItem target = activity.audioCacheService.getItem(itemTag);

							if (target.cached)
							{
								if (useCacheLocation && activity.isCachedFilePresent(target.fileName))
									continue;

								activity.audioCacheService.setItemFlag(itemTag, false);
							}
							else
							{
								if (target.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if (useCacheLocation && activity.isCachedFilePresent(target.fileName))
									activity.audioCacheService.setItemFlag(itemTag, true);
								else
									activity.audioCacheService.setItemStatus(itemTag, CacheItem.CacheState.NONE);
							}

							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// The redraw is skipped when the task was cancelled, as onStop does.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Lets a StreamInfoTask report back to this activity for one item; a successful result goes
	 * through showTrackInfo.
	 */
	static final class TrackInfoCallback implements StreamInfoTask.Callback {
		final Shoutcastradio_1580737217_eede31a36a outer;
		final AudioItem item;

		TrackInfoCallback(Shoutcastradio_1580737217_eede31a36a outer,
						  AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onStreamInfo(StreamInfo info) {
			outer.showTrackInfo(item, info);
		}

		@Override
		public final void onError(String url, int httpResponseCode) {
			// Only codes -3 and -1 record the URL, so the next lookup for it skips the request and
			// shows empty stream info.
			if (httpResponseCode == -3 || httpResponseCode == -1) {
				outer.lastBadHtml = url;
			}
		}
	}

	/**
	 * Receives the asset or URL metadata result, removes the progress dialog and fills the dialog
	 * fields. A null metadata gives blank artist, album and year; title and description always
	 * come from the item.
	 */
	static final class TrackMetadataCallback implements MetadataCallback {
		final Shoutcastradio_1580737217_eede31a36a outer;
		final AudioItem item;

		TrackMetadataCallback(Shoutcastradio_1580737217_eede31a36a outer,
							  AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onMetadata(MediaMetadata metadata) {
			outer.removeDialog(DIALOG_GETTING_MEDIA_INFO);
			outer.trackInfoTask = null;
			outer.trackInfoTitle = item.title;
			if (metadata != null) {
				outer.trackInfoArtist = metadata.artist;
				outer.trackInfoAlbum = metadata.album;
				outer.trackInfoYear = metadata.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.trackInfoScrollY = 0;
			outer.showingTrackInfo = true;
			// The pending item is cleared before showDialog so a save from here on no longer
			// records an interrupted lookup.
			outer.trackInfoItem = null;
			outer.showDialog(DIALOG_MEDIA_INFO);
			Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
		}
	}

	/**
	 * Removes the progress dialog and shows the info dialog with only the item's title and
	 * description, reporting an asset descriptor error to analytics.
	 */
	static final class FallbackTrackInfo implements Runnable {
		final Shoutcastradio_1580737217_eede31a36a outer;
		final AudioItem item;

		FallbackTrackInfo(Shoutcastradio_1580737217_eede31a36a outer,
						  AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void run() {
			outer.removeDialog(DIALOG_GETTING_MEDIA_INFO);
			outer.trackInfoTask = null;
			outer.trackInfoItem = null;
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.trackInfoScrollY = 0;
			outer.showingTrackInfo = true;
			outer.showDialog(DIALOG_MEDIA_INFO);
			Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	/**
	 * Removes the progress dialog and shows a long toast saying the track info could not be
	 * fetched.
	 */
	static final class ErrorToastRunnable implements Runnable {
		final Shoutcastradio_1580737217_eede31a36a outer;

		ErrorToastRunnable(Shoutcastradio_1580737217_eede31a36a outer) {
			this.outer = outer;
		}

		@Override
		public final void run() {
			outer.removeDialog(DIALOG_GETTING_MEDIA_INFO);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
