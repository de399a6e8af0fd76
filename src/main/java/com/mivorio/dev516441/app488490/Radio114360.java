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

public class Radio114360 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Keys in the shared preferences file from getAudioPreferences. The stored value is a
	 * ShuffleMode name read back with valueOf, so a stored name that no longer matches an enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Holds a RepeatMode name. Readers default to "OFF" when the key is absent, so the repeat
	 * toggle starts from OFF on a fresh install.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Keys in the activity's own getPreferences file, written by savePlaybackState. Only
	 * PREF_LIST_INDEX is read back here, by restoreScrollPosition.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYER_STATE = "playerState";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. They let the track
	 * info dialog, its scroll offset, the status line and the refresh-action flags survive
	 * recreation.
	 */
	private static final String SAVED_STATUS_TEXT = "StatusText";
	private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_LAST_BAD_7_HTML = "LastBad7Html";

	/**
	 * Request codes for requestPermissions and onRequestPermissionsResult. The same values serve
	 * as context menu group ids, so the group id of the chosen menu entry tells which sound type
	 * to set.
	 */
	private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_CODE_ALARM_SOUND = 3;
	/**
	 * Used with startActivityForResult for the system write-settings screen. It is answered in
	 * onActivityResult, so it must stay distinct from the runtime permission codes 1 to 3.
	 */
	private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed dialogs: showDialog leads to onCreateDialog once per id and to
	 * onPrepareDialog on every show.
	 */
	private static final int ID_TRACK_INFO = 2;
	private static final int ID_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids. onContextItemSelected dispatches on the group and reads the track
	 * index from the item id, so every id here must be distinct: 1 to 3 come from the permission
	 * codes, and the others are 4, 6 and 11 to 19.
	 */
	private static final int MENU_GROUP_ID_PLAY = 14;
	private static final int TRACK_MENU_GROUP_ID = 15;
	private static final int MENU_GROUP_ID_PAUSE = 16;
	private static final int MENU_GROUP_ID_STOP = 17;
	private static final int MENU_GROUP_ID_REMOVE_FROM_CACHE = 18;
	private static final int MENU_GROUP_ID_DOWNLOAD_NOW = 11;
	private static final int MENU_GROUP_ID_DOWNLOAD_IN_BACKGROUND = 12;
	private static final int MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_ID_DELETE_FROM_CACHE = 19;
	private static final int MENU_GROUP_ID_WRITE_TO_RINGTONE = PERMISSION_REQUEST_CODE_RINGTONE;
	private static final int MENU_GROUP_ID_WRITE_TO_NOTIFICATION_SOUND = PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND;
	private static final int MENU_GROUP_ID_WRITE_TO_ALARM_SOUND = PERMISSION_REQUEST_CODE_ALARM_SOUND;
	private static final int MENU_GROUP_ID_SHARE = 4;
	private static final int MENU_GROUP_ID_TRACK_INFO = 6;

	private static boolean firstRun = true;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * consults it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Background colour reported by onToolbarSwatchReady, applied to the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * The last text passed to setTrackTitle. It is kept even when the title view is missing, saved
	 * across recreation and compared with the no_track string before the title is cleared.
	 */
	private String statusText;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. The binder's serviceRef.get() can yield
	 * null, so code tests this field before each use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set from bindService's return value in onStart and again on connection. onStop and
	 * onServiceDisconnected clear it, which controls whether onStop unbinds.
	 */
	private boolean cacheBound;

	/**
	 * Bound cache service. While it is null, the download and delete paths fall back to
	 * startService intents.
	 */
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The newest CacheSyncTask. Each STATE_CHANGED broadcast replaces it, and onStop cancels
	 * whichever one is stored.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Content view of the ID_TRACK_INFO dialog, inflated in onCreateDialog. onPrepareDialog fills
	 * it, and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll of the track info text. It is saved across recreation and reapplied after
	 * the dialog lays out.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are the dialog's content. fillTrackInfo sets them, onPrepareDialog
	 * shows them, and the Bundle carries them through recreation.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;

	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null from the menu choice until
	 * showTrackInfo or a cancel clears it, and it is saved as a Parcelable so the fetch can resume
	 * after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task. The progress dialog's cancel listener and onDestroy cancel it through
	 * this field.
	 */
	TrackInfoTask asyncTask;
	/**
	 * URL compared by isNewHtml: a live stream whose URL equals this value is not queried again.
	 * It is volatile so a write on any thread is seen by the UI thread that reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that must be loaded or expanded through
	 * the manager rather than built in place. It decides whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a first launch that did not come from a notification. It asks for track 0 to play
	 * once both the playlist and the service are present.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true when a configuration change retains state and reset in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, present only while needRefresh holds. While it is null,
	 * showRefreshAction records the request in progressWhenReady.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers that the refresh spinner was requested before the options menu existed, so
	 * onCreateOptionsMenu can expand it later.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh entry stays in the options menu. It is true when the playlist can be
	 * expanded.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	/**
	 * The playlist on screen. A manager broadcast can replace it, and onServiceConnected can swap
	 * it for the service's instance when both describe the same playlist.
	 */
	private Playlist playlist;
	private TrackInfoLoader trackInfoLoader;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;   // the play button
	private ImageButton pauseButton;  // the pause button
	private ImageButton stopButton;   // the stop button
	/**
	 * -1 means not yet set. onCreate then fills it from AppUtils.getAppNameResId, and it is passed
	 * to getAppName for the fallback share text.
	 */
	int themeColor = -1;

	/**
	 * These two fields carry the sound type and track across the asynchronous permission and
	 * settings round trips; -1 means nothing is pending. Each exit path resets both.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the same toast instead
	 * of creating another.
	 */
	private Toast toast = null;
	/**
	 * Starting colours, replaced by applyThemeColors once the toolbar theme or swatch is known.
	 */
	private int textColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Together these keep onStart from binding twice while a bind is still in flight; onStop
	 * resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both adding the sound entries to the context menu and acting on them in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	/**
	 * shareEnabled gates the per-track share entry; shareVisible decides whether the toolbar share
	 * item is kept and pinned.
	 */
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	/**
	 * Flipped on each blinker tick to alternate the time text between visible and invisible.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the activity, so it posts to the thread that built the activity. Background
	 * callbacks use it to reach the UI.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
	 * by the first auto-play check.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the AudioService binder. Besides storing the service, it reconciles playlists and
	 * performs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			// The binder's serviceRef.get() can return null, which is why the steps below test
			// audioService again.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// updateProgressUi returns at once unless the service is playing this screen's
			// playlist.
			updateProgressUi();
			if(audioService != null)
			{
				if(isPlayingPlaylist())
				{
					// Restores the blinking time display when the app returns to a paused session
					// of this playlist.
					if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}

			// Three cases: an empty service gets this playlist; a service holding the same
			// playlist keeps its own instance, which is adopted here; a service playing another
			// playlist is left alone.
			if(playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();

				if(audioServicePlaylist == null || audioServicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if(playlist.isSamePlaylist(audioServicePlaylist))
				{
					// Adopting the service's instance means both sides share one object, so its
					// current index and playback state appear on screen without copying.
					playlist = audioServicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null)
						adapter.setPlaylist(playlist);
				}

				// && binds tighter than ||, so this plays when the service is stopped, or paused
				// on a different playlist. Example: paused on this playlist with autoPlayTrack 2,
				// nothing plays, yet both flags are cleared so the check does not repeat.
				if(autoPlayTrack >= 0)
				{
					if(audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					// Same test as above, but for a plain fresh launch; it starts the first track.
					if(audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Receives the AudioCacheService binder and prepares its cache files.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// The current cache file is switched before the preload of this screen's cache file is
			// requested.
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.preloadCache("Radio114360_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Drops the track info loader together with the cache connection.
			trackInfoLoader = null;
		}
	};

	/**
	 * Each tick of the BlinkTimer alternates the current-time text between visible and invisible;
	 * stopBlinking makes it visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(timeCurrentView != null)
			{
				// When timeCurrentView is null, the tick does nothing and blinkState keeps its
				// value.
				timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Updates the position display and reposts itself every 1000 ms while the service reports
	 * playing, so the loop ends by itself on pause or stop. onStop and updateProgressUi remove
	 * pending posts.
	 */
	private Runnable progressTicker = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					// -1 from getPosition means no position is known, so the text falls back to
					// "0:00". The seek bar still gets -1, which ProgressBar clamps to its minimum.
					if(currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}

					// The repost is tied to the seek bar here and to the time view below, so
					// onStop removes callbacks from both views.
					if(audioService.isPlaying())
						seekBar.postDelayed(progressTicker, 1000);
				}
				else
				{
					// Without a seek bar, only the text is updated and the repost goes through the
					// time view.
					int currentPosition = audioService.getPosition();
					if(currentPosition != -1)
						setTimeText(TimeFormatter.format(currentPosition));
					else
						setTimeText("0:00");
					if(audioService.isPlaying())
						timeCurrentView.postDelayed(progressTicker, 1000);
				}
			}
		}
	};

	/**
	 * Lowercases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to expand the resource-defined playlist and save the result. The
	 * answer arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		// The intent is built first, but the expander's playlist is handed to the manager through
		// setCurrentPlaylist before startService sends the request.
		Intent serviceIntent = new Intent("com.mivorio.dev516441.app488490.Radio114360.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio114360_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio114360/radio_playlist_24";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		// Shuffle follows the stored choice. Repeat starts OFF here, and PlaylistManagerReceiver
		// later reapplies the stored repeat mode to the result.
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio114360_PlaylistManager.setCurrentPlaylist(expander.build());

		// The arrays go as resource ids, and they are the same four arrays onCreate uses for
		// isExpandable and fromResources.
		serviceIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114360_track_files);
		serviceIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114360_track_titles);
		serviceIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114360_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114360_track_types);
		serviceIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114360_playlist.json");
		// SAVE_AFTER_EXPANDING makes the manager write the expanded result to the playlist file
		// named above.
		serviceIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);
		// Expands the refresh spinner now, or defers it until the options menu exists.
		showRefreshAction();
	}

	/**
	 * Binds the current playlist to the list, restores the saved scroll position, then performs
	 * any pending auto-play. Whichever arrives last, the playlist here or the service in
	 * onServiceConnected, triggers playback.
	 */
	private void refreshPlaylistView()
	{
		if(recyclerView == null)
			return;

		// The first call creates the adapter, and later calls swap the playlist inside the
		// existing one so scroll and view state are kept.
		if(recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114360));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();

		// The auto-play rule matches onServiceConnected: play when the service is stopped, or
		// paused on another playlist.
		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSame = playlist.isSamePlaylist(servicePlaylist);
				if(audioService.isStopped() || audioService.isPaused() && !isSame)
					playTrack(autoPlayTrack);
				// Clearing autoPlayTrack falls through to the shared reset of autoPlayPending
				// below, so an explicit track also cancels the plain auto-play.
				autoPlayTrack = -1;
			}
			else if(autoPlayPending)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSame = playlist.isSamePlaylist(servicePlaylist);
				if(audioService.isStopped() || audioService.isPaused() && !isSame)
					playTrack(0);
			}
			else
				return;

			autoPlayPending = false;
		}
	}

	/**
	 * Shared audio preferences for shuffle and repeat, under a fixed file name that does not
	 * depend on this class.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The order chosen from the menu comes first.
		String storedMode = getAudioPreferences().getString(PREF_PLAYLIST_MODE, null);
		// The stored name is trusted as a ShuffleMode constant; when nothing is stored, the lookup
		// falls back to the current playlist, then the service, then SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = (storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null);
		if(shuffleMode == null)
		{
			if(playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if(audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the first fully visible row saved by savePlaybackState, or to row 0 if nothing
	 * was saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the top visible row and, when a playlist exists, its playback state name and current
	 * index. It does nothing before the layout manager exists.
	 */
	private void savePlaybackState()
	{
		if(layoutManager != null)
		{
			// NO_POSITION is returned when no row is completely visible, for instance an empty
			// list or a row taller than the view; it is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if(playlist != null)
					{
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns or the refresh starts.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Starts the BlinkTimer; each tick toggles the time text's visibility.
	 */
	private void startBlinking()
	{
		if(blinker != null)
			blinker.start();
	}

	/**
	 * Besides stopping the timer, this forces the text visible so it is never left hidden
	 * mid-blink. Nothing happens while timeCurrentView is null.
	 */
	private void stopBlinking()
	{
		if(blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar again if onStop cleared it, then zeroes it and the time text.
	 */
	private void resetProgress()
	{
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	/**
	 * True only when the service is connected, this screen has a playlist, and isSamePlaylist
	 * matches them. The receivers and progress updates use it as their gate.
	 */
	private boolean isPlayingPlaylist()
	{
		if(audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			return playlist.isSamePlaylist(servicePlaylist);
		}

		return false;
	}

	/**
	 * Before API 23 (M) no special permission is needed to change system settings, so this returns
	 * true.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * True when the device has a telephony radio. When TelephonyManager is unavailable, this
	 * assumes true.
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(telManager != null)
		{
			int phoneType = telManager.getPhoneType();
			return phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return true;
	}

	/**
	 * Checks if external storage is ready from reading/writing
	 *
	 * @return true if ready
	 */
	private static boolean isExternalStorageMounted()
	{
		// Only MEDIA_MOUNTED counts; read-only and unmounted states return false.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Asks to set the phone's ringtone, notification sound, or alarm sound
	 *
	 * @param requestCode see PERMISSION_REQUEST_CODE_...
	 * @param trackIndex the index of the track in the playlist
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex)
	{
		// Both values are stored before any branch, because the rationale dialog and
		// onRequestPermissionsResult finish the work later and read them back.
		this.permissionRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		// When WRITE_EXTERNAL_STORAGE is already granted, the ringtone is set immediately in the
		// else branch below.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// ...permission has not been granted
			if(android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// permissionRequestCode still holds the requestCode stored above,
								// so the result returns to the matching case in
								// onRequestPermissionsResult.
								android.support.v4.app.ActivityCompat.requestPermissions(Radio114360.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
				// No explanation needed, we can request the permission.
				android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		else
		{
			// Permission has been granted
			switch(requestCode)
			{
				case PERMISSION_REQUEST_CODE_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_CODE_ALARM_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// The immediate path consumes the request, so the pending values are reset here.
			this.permissionRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * The checks run in a fixed order, each ending with a toast: storage mounted, playlist
	 * present, valid item, not a live stream, and telephony present for ringtones only. The
	 * passing item, folder and type then go to SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		if(!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if(playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// An out-of-range index yields null and takes the same error toast as a missing item.
		AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if(audioItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if(audioItem.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Notification and alarm sounds pass this check on devices without telephony; only
		// ringtones need a phone radio.
		if(!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException; the callers here pass only the three handled types.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int nameRes;
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				nameRes = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameRes = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameRes);
	}

	/**
	 * Handles the return from the system write-settings screen. If the permission is now held, the
	 * stored request continues into the storage permission step; otherwise the pending request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case PERMISSION_REQUEST_CODE_WRITE_SETTINGS:
			{
				if(canWriteSettings())
				{
					// Both values must be set, since a -1 in either means the pending request was
					// already consumed or cancelled.
					if(permissionRequestCode != -1 && pendingTrackIndex != -1)
						requestRingtonePermission(permissionRequestCode, pendingTrackIndex);
				}
				else
				{
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
			break;
			default:
				break;
		}

		// super runs after the local handling, for every request code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Asks the user to allow changing of Settings
	 *
	 * @param requestCode see PERMISSION_REQUEST_CODE_...
	 * @param trackIndex the index of the track in the playlist
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// Stored before the dialog so onActivityResult can resume the same sound type and track
		// after the settings screen.
		this.permissionRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system settings page for this package; closing it returns
						// PERMISSION_REQUEST_CODE_WRITE_SETTINGS to onActivityResult.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
						startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
						break;
					default:
						// showConfirmDialog wires the same listener to both buttons, so the Cancel
						// button reaches this branch and clears the pending request.
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(final DialogInterface dialog)
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Dispatches the control bar buttons by view id. Play, pause and stop do nothing until the
	 * audio service is connected.
	 */
	@Override
	public void onClick(View v)
	{
		if(v == null)
			return;

		int viewId = v.getId();

		if(viewId == R.id.play)
		{
			if(audioService != null)
			{
				// The service receives this playlist before the play intent, and the track is the
				// playlist's current index, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				String event = getEventName();
				String title = getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio114360");
			}
		}
		else if(viewId == R.id.pause)
		{
			if(audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if(viewId == R.id.stop)
		{
			if(audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if(viewId == R.id.prev)
		{
			// While the service plays this playlist, previous and next go to the service.
			// Otherwise only the local current index moves and the list redraws to show it.
			if(isPlayingPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else
			{
				if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
					if(audioAdapter != null)
						audioAdapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(viewId == R.id.next)
		{
			if(isPlayingPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				if(playlist != null)
				{
					// MANUAL tells the playlist the advance came from the user rather than from a
					// track ending.
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
					if(audioAdapter != null)
						audioAdapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(viewId == R.id.indicator_shuffle)
		{
			// Two-state toggle based on the effective mode from getShuffleMode: SEQUENTIAL becomes
			// SHUFFLE, and any other mode becomes SEQUENTIAL.
			Playlist.ShuffleMode mode = getShuffleMode();
			if(mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(viewId == R.id.indicator_repeat)
		{
			// Cycles the stored mode OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF.
			// Example: a stored "ONE_TRACK" becomes ALL_TRACKS with the repeating-all toast.
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString(PREF_REPEAT_MODE, "OFF"));
			switch(repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				}
				break;
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				}
				break;
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				}
				break;
				default:
					break;
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(final int position)
	{
		if(position < 0)
			return;

		playTrack(position);
		String event = getEventName();
		String title = getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio114360");
	}

	/**
	 * Sets the action to be performed for a context menu item
	 *
	 * @param menu the Menu the items were added to
	 * @param position the position of the item that the menu is for
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position)
	{
		// Builds the long-press menu for one row. Each entry carries its action as the group id
		// and the row position as the item id, which onContextItemSelected decodes.
		if(playlist == null)
			return;

		if(!playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if(item != null)
		{
			// Track info is offered only when the row has an item; otherwise the header falls back
			// to a generic title.
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The ringtone entry also needs telephony, matching the check setRingtone applies later.
		if(ringtoneEnabled && isPhoneCapable())
			menu.add(MENU_GROUP_ID_WRITE_TO_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		if(notificationSoundEnabled)
			menu.add(MENU_GROUP_ID_WRITE_TO_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		if(alarmSoundEnabled)
			menu.add(MENU_GROUP_ID_WRITE_TO_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		if(shareEnabled)
			menu.add(MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index. -1 marks entries not added by
		// onCreateItemContextMenu, which go to super.
		int trackIndex = item.getItemId();
		if(trackIndex == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		switch(groupId)
		{
			case MENU_GROUP_ID_DOWNLOAD_NOW:
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						// Live streams and non-downloadable items are skipped; break leaves the
						// switch and the method still returns true.
						if(!audioItem.isDownloadable() || audioItem.type.isLiveStream())
							break;

						// These intents are meant for the AudioService so that it plays the
						// item as soon as it is downloaded
						int requestCode = 0;
						// A fresh request code keeps this PendingIntent from matching an earlier
						// one with the same intent, which would otherwise be reused with its old
						// extras.
						requestCode = RequestCodes.next();
						Playlist cachePlaylist = playlist;
						String activityTitle = audioItem.title;

						// The play intent carries everything AudioService needs to play the track
						// once it is downloaded: index, player type, playlist id, manager action
						// prefix and the track title as TITLE.
						Intent playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
						if(cachePlaylist != null)
							playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", cachePlaylist.id);
						playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114360_PlaylistManager.getActionPrefix());
						if(activityTitle != null && !activityTitle.isEmpty())
							playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", activityTitle);

						// A PendingIntent for loading the saved playlist file travels with the
						// play intent, under its own request code.
						Intent loadPlaylistIntent = Radio114360_PlaylistManager.createLoadIntent(this, "Radio114360_playlist.json");
						PendingIntent loadPlaylistPending = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
						playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPending);

						// The auto-play intent is sent to the cache service so that it can start the
						// audio service as soon as the item has finished downloading
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if(pendingPlayIntent != null)
						{
							// A bound cache service is called directly. Otherwise a DOWNLOAD
							// intent with the same auto-play PendingIntent starts the service.
							if(audioCacheService != null)
								audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(downloadIntent);
							}
							String event = getEventName();
							String title = getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio114360");
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
			// Same eligibility rule as above, but the file downloads without auto-play.
			case MENU_GROUP_ID_DOWNLOAD_IN_BACKGROUND:
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						if(!audioItem.isDownloadable() || audioItem.type.isLiveStream())
							break;

						if(audioCacheService != null)
							audioCacheService.downloadFile(audioItem.uri);
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
			}
			break;
			// Cancelling needs the bound cache service; with no binding, the choice is ignored.
			case MENU_GROUP_ID_CANCEL_DOWNLOAD:
			{
				if(playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
			// Both play groups start the chosen row through playTrack.
			case MENU_GROUP_ID_PLAY:
			case TRACK_MENU_GROUP_ID:
			{
				playTrack(trackIndex);
				String event = getEventName();
				String title = getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio114360");
			}
			break;
			case MENU_GROUP_ID_PAUSE:
			{
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;
			case MENU_GROUP_ID_STOP:
			{
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
			// Removes the cached file, either through the bound service or through a DELETE
			// intent.
			case MENU_GROUP_ID_DELETE_FROM_CACHE:
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						if(audioCacheService != null)
							audioCacheService.deleteCachedFile(audioItem.uri);
						else
						{
							Intent deleteIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
			}
			break;
			// Resets the row's stored progress to 0. If the row is the service's current track,
			// playback stops first.
			case MENU_GROUP_ID_REMOVE_FROM_CACHE:
			{
				if(audioService != null && playlist != null)
				{
					boolean isCurrentFile = false;

					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						isCurrentFile = true;

					if(isCurrentFile)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if(audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
					}
					else
					{
						if(audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
					}
					// The list redraws when playback was stopped or the cache service could record
					// the reset.
					if(isCurrentFile || audioCacheService != null)
					{
						RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
						if(audioAdapter != null)
							audioAdapter.notifyDataSetChanged();
					}
				}
			}
			break;
			// Each sound type follows the same chain: without write-settings permission, the
			// system screen comes first; after that comes the storage permission, then
			// setRingtone.
			case MENU_GROUP_ID_WRITE_TO_RINGTONE:
			{
				if(ringtoneEnabled)
				{
					if(canWriteSettings())
						requestRingtonePermission(PERMISSION_REQUEST_CODE_RINGTONE, trackIndex);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, trackIndex);
				}
			}
			break;
			case MENU_GROUP_ID_WRITE_TO_NOTIFICATION_SOUND:
			{
				if(notificationSoundEnabled)
				{
					if(canWriteSettings())
						requestRingtonePermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, trackIndex);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, trackIndex);
				}
			}
			break;
			case MENU_GROUP_ID_WRITE_TO_ALARM_SOUND:
			{
				if(alarmSoundEnabled)
				{
					if(canWriteSettings())
						requestRingtonePermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, trackIndex);
					else
						requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, trackIndex);
				}
			}
			break;
			// Storing pendingItem before showDialog matters, because onPrepareDialog for
			// ID_GETTING_TRACK_INFO reads it to start the fetch.
			case MENU_GROUP_ID_TRACK_INFO:
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						pendingItem = audioItem;
						showDialog(ID_GETTING_TRACK_INFO);
					}
				}
			}
			break;
			// Shares a plain-text description of the long-pressed row through ACTION_SEND.
			case MENU_GROUP_ID_SHARE:
			{
				if(shareEnabled)
				{
					Intent intent = null;

					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null)
						{
							String shareText = describeNowPlaying(audioItem);
							// describeNowPlaying wraps its result in the listening_to string.
							if(shareText.length() == 0)
								shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if(intent != null)
						startActivity(intent);
				}
			}
			break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds "title (artist, album, year)", omitting empty parts, and appends the URI for remote
	 * items. Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". Without a
	 * title the URI alone is used, and the result is wrapped in listening_to.
	 */
	private String describeNowPlaying(AudioItem audioItem)
	{
		String description = "";

		if(audioItem != null)
		{
			String title = audioItem.title;

			if(title != null && title.length() > 0)
			{
				String artistName = audioItem.artist;
				String albumName = audioItem.album;
				String year = audioItem.year;

				boolean hasArtistName = artistName != null && artistName.length() > 0;
				boolean hasAlbumName = albumName != null && albumName.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parentheses appear only when at least one of artist, album or year is
				// present; otherwise the bare title is used.
				if(hasArtistName || hasAlbumName || hasYear)
				{
					description = title + " (";
					if(hasArtistName)
					{
						description += artistName;
						if(hasAlbumName)
							description += ", " + albumName;
						if(hasYear)
							description += ", " + year;
					}
					else if(hasAlbumName)
					{
						description += albumName;
						if(hasYear)
							description += ", " + year;
					}
					else if(hasYear)
						description += year;
					description += ")";
				}
				else
					description = title;

				// A remote item gets its URI appended after a space, so a shared text points at
				// the stream.
				if(audioItem.isRemote())
				{
					if(description.length() > 0)
						description += " ";
					description += audioItem.uri;
				}
			}
			else if(audioItem.uri != null && audioItem.uri.length() > 0)
				description = audioItem.uri;
		}

		return getString(R.string.listening_to, description);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio114360_activity_title);

		// Set up the controls for this layout
		ViewStub controlLayout = (ViewStub)findViewById(R.id.music_controls);
		// setInflatedId(View.NO_ID) keeps the id of the inflated layout's root. The stub is hidden
		// if inflation returns null.
		if(controlLayout != null)
		{
			controlLayout.setLayoutResource(R.layout.radio_controls);
			controlLayout.setInflatedId(View.NO_ID);
			View inflatedControls = controlLayout.inflate();
			if(inflatedControls == null)
				controlLayout.setVisibility(View.GONE);
		}

		// Set up the play, pause, stop buttons
		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		// The buttons are cached in fields; updatePlayPauseButtons looks them up again if they are
		// still null.
		if(playButton != null) playButton.setOnClickListener(this);
		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) pauseButton.setOnClickListener(this);
		if(stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if(stopButton != null) stopButton.setOnClickListener(this);

		// Create the recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; the list size does not change the view's own
		// size, so fixed size is set.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 is the unset marker declared on the field.
		if(themeColor == -1)
			themeColor = AppUtils.getAppNameResId(this);

		// hasTrackInfo is true when a dialog was showing or an info fetch was pending. It then
		// forces the playlist cache age to 0 below.
		boolean hasTrackInfo = false;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
			hasTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_7_HTML);
			pendingItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
			if(pendingItem != null)
				hasTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);

			trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);

			trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);

			trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLLY, 0);

			statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
			// The restored status line appears at once instead of waiting for the next
			// NOW_PLAYING_TEXT_CHANGED broadcast.
			if(statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		// Launch extras are read only on first creation, so a recreated activity does not repeat
		// the auto-play.
		if(intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a first launch from a notification gives false, so tapping a playback
		// notification does not restart track 0.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is not already loading, an expandable playlist is requested from its
		// saved file. A plain one is built from the resource arrays at once and shown.
		if(!Radio114360_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio114360_track_types, R.array.Radio114360_track_files);
			if(playlistExpandable)
			{
				// needRefresh keeps the refresh entry in the options menu.
				needRefresh = true;

				// A cached playlist up to a day old is accepted unless track info is being restored
				final long playlistMaxAge = !showingTrackInfo && !hasTrackInfo ? 1000L * 60 * 60 * 24 : 0L;

				// MAX_AGE_MILLISECS is 1000×60×60×24 = 86,400,000 on a normal start, or 0 when
				// track info is being restored. The outcome comes back through
				// PlaylistManagerReceiver.
				Intent serviceIntent = new Intent("com.mivorio.dev516441.app488490.Radio114360.PlaylistManager.action.LOAD", null, this, Radio114360_PlaylistManager.class);
				serviceIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114360_playlist.json");
				serviceIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistMaxAge);
				startService(serviceIntent);
			}
			else
			{
				// Builds the playlist from the four resource arrays with shuffle from
				// getShuffleMode and repeat OFF, then shows it immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio114360/radio_playlist_24";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio114360_track_files, R.array.Radio114360_track_titles,
						R.array.Radio114360_track_descriptions, R.array.Radio114360_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// A load is already running, so none is started. A first creation recomputes the
			// flags, while a recreation keeps the values restored from the Bundle.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio114360_track_types, R.array.Radio114360_track_files);
				needRefresh = playlistExpandable;
			}

			// If the manager is expanding, the spinner is shown now, or deferred until the menu
			// exists.
			if(Radio114360_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));

		// The display rotation is recorded once, when the display is available.
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyThemeColors derive the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Builds the two managed dialogs once per id. Later shows are filled by onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{
			case ID_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// trackInfoView is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								// OK and cancel both clear showingTrackInfo, so a later recreation
								// does not reopen the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						});

				dialog = builder.create();
			}
			break;
			case ID_GETTING_TRACK_INFO:
			{
				// An indeterminate spinner shown while the info task runs.
				ProgressDialog progDialog = new ProgressDialog(this);
				dialog = progDialog;
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the task, drops the pending item and removes the
						// dialog, so the next request builds a fresh one. This happens only when a
						// task exists.
						if(asyncTask != null)
						{
							asyncTask.cancel(true);
							asyncTask = null;
							pendingItem = null;
							removeDialog(ID_GETTING_TRACK_INFO);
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
	 * Inflates the options menu, pins or removes share, and keeps refresh only while needRefresh
	 * holds.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// A visible share item is always shown as an action with the share icon; otherwise it is
		// removed.
		if(shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		// When a spinner was requested before the menu existed, progressWhenReady is set, and it
		// is shown now that refreshItem is available.
		if(needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if(progressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The result comes from the parent class's three-argument overload, which also receives
		// the inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Reloads the banner into the same container when the parent reports a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));
	}

	/**
	 * Cancels any info task and clears pendingItem so nothing resumes. It also stops the blinker
	 * and drops the service reference before the parent teardown.
	 */
	@Override
	public void onDestroy()
	{
		if(asyncTask != null)
		{
			asyncTask.cancel(true);
			asyncTask = null;
		}

		pendingItem = null;
		if(blinker != null)
			blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch(item.getItemId())
		{
			case R.id.share:
			{
				String shareText = "";

				// The connected service's now-playing text comes first unless it equals the
				// no_track string. A remote item adds its URI. Without a service track, the local
				// current item is described, and the app name is the last fallback.
				if(audioService != null && audioService.hasCurrentTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, nowPlaying);

					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote())
					{
						if(shareText.length() > 0)
							shareText += " ";
						shareText += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					// A current index other than -1 means getCurrentItem has an item to describe.
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = describeNowPlaying(currentItem);
				}

				if(shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
			}
			break;
			// The repeat choices count as handled only when a playlist exists; otherwise they go
			// to super.
			case R.id.repeat_mode_off:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;
			// handled stays false for the shuffle choices, so super.onOptionsItemSelected also
			// receives them.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;
			// The scroll position and playback state are saved before the expansion replaces the
			// playlist. Two analytics events are sent, one with a label and one without.
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
				String event = getEventName();
				String title = getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio114360");
				Analytics.trackEvent("Radio", "Refresh", null);
				handled = true;
			}
			break;
			// Stop is marked handled even when no service is bound.
			case R.id.stop:
			{
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
			}
			break;
			// This item only shows the no_current_track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and state on every pause, and clears the configuration-change
	 * flag.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Runs on every showDialog. For track info it fills five sections, each shown only when its
	 * text is non-empty; for the progress dialog it starts the fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case ID_TRACK_INFO:
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					// An empty or null title shows the track_has_no_title string instead.
					if(titleText != null)
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

					// Each section's heading, divider and text are shown or hidden together, so an
					// empty field leaves no stray heading. The same pattern repeats for album,
					// year, the trackInfoShoutcast block and description.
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

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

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

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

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

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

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

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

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
							// The scroll is posted so it runs after the new text is laid out; it
							// restores the offset saved before recreation.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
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
				}
				break;
			// A live stream is queried with StreamInfoTask unless its URL equals lastBadHtml, in
			// which case empty info is shown at once. Files go through MetadataCallback with an
			// asset or URL task.
			case ID_GETTING_TRACK_INFO:
			{
				final AudioItem infoItem = pendingItem;
				if(infoItem != null)
				{
					if(infoItem.type.isLiveStream())
					{
						if(isNewHtml(infoItem.uri))
						{
							pendingItem = infoItem;
							// Results come back through Radio114360_TrackInfoLoadListener.
							StreamInfoTask task = new StreamInfoTask(new Radio114360_TrackInfoLoadListener(this, infoItem));
							asyncTask = task;
							task.execute(infoItem.uri);
						}
						else
							showTrackInfo(infoItem, StreamInfo.empty());
					}
					else
					{
						pendingItem = infoItem;
						MetadataCallback listener = new Radio114360_MediaMetadataCallback(this, infoItem);
						// Asset paths get the playlist folder prefixed when it is non-empty.
						// Example: folder "radio" and uri "a.mp3" give "radio/a.mp3".
						if(infoItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							asyncTask = task;
							try
							{
								String assetPath = infoItem.uri;
								String audioFolder = playlist != null ? playlist.folder : null;

								if(audioFolder != null && !"".equals(audioFolder))
									assetPath = audioFolder + "/" + assetPath;

								// openFd throws IOException for a missing or compressed asset. The
								// catch clears the task state and posts an error runnable to the
								// UI.
								AssetFileDescriptor assetFD = getAssets().openFd(assetPath);
								task.execute(assetFD);
							}
							catch(IOException e)
							{
								e.printStackTrace();
								asyncTask = null;
								pendingItem = null;

								if(uiHandler != null)
									uiHandler.post(new Radio114360_TrackInfoErrorRunnable(this, infoItem));
							}
						}
						else
						{
							// Any other URI is read through UrlInfoTask.
							UrlInfoTask task = new UrlInfoTask(listener);
							asyncTask = task;
							task.execute(infoItem.uri);
						}
					}
				}
				else
				{
					// With no pending item, for instance when the dialog is re-prepared without
					// one, an error runnable is posted and an analytics event records it.
					if(uiHandler != null)
						uiHandler.post(new Radio114360_UnableToGetTrackInfoRunnable(this));
					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				}
			}
			break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes the storage permission step. A grant for one of the three codes sets that sound for
	 * the stored track, and other codes go to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case PERMISSION_REQUEST_CODE_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_CODE_ALARM_SOUND:
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending values are reset after every result, granted or not, including codes passed
		// to super.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * An ad refresh is asked for when an expandable playlist screen comes back from being stopped.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
			AdManager.refresh();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the activity is retaining state across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog and status state that onCreate restores. The scroll offset is read from the
	 * live view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is saved only while a fetch is outstanding, so onCreate can tell a
		// fetch needs to resume.
		if(pendingItem != null)
			outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingItem);

		outState.putString(SAVED_LAST_BAD_7_HTML, lastBadHtml);

		outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVED_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);

		outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);

		outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);

		outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_STATUS_TEXT, statusText);
	}

	/**
	 * Binds both services and registers the three local receivers each time the screen starts;
	 * onStop reverses each step.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playbackType = PodcastPreferences.getPlayerType(this);

		// serviceBinding blocks a second bind while the first has not connected yet.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent audioIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound takes bindService's return value, so it is true as soon as a bind was
		// accepted, before the connection arrives.
		if(!cacheBound)
			cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		if(audioReceiver == null)
		{
			// Receives playback state, now-playing text, position, track changes and errors from
			// AudioService through the local broadcast manager.
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev516441.app488490.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if(playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114360.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev516441.app488490.Radio114360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev516441.app488490.Radio114360.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev516441.app488490.Radio114360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev516441.app488490.Radio114360.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}

		// Shows the current position right away if the service is already bound and playing this
		// playlist.
		updateProgressUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels cache sync,
	 * unbinds, unregisters, stops the ticker and collapses the spinner.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if(playlistExpandable && !Radio114360_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both binding flags are reset, so the next onStart binds again.
		if(serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if(cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if(audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The ticker may be queued on either view, so both are cleared.
		if(timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressTicker);
		if(seekBar != null)
			seekBar.removeCallbacks(progressTicker);

		// Clearing trackTitleView makes the next updateProgressUi fetch the now-playing text
		// again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Applies the toolbar swatch: -1 for the background keeps the existing colour, and the text
	 * colour goes to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(final int bgColor, final int bodyTextColor)
	{
		if(bgColor != -1)
		{
			toolbarColor = bgColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(bodyTextColor);
	}

	/**
	 * Colours the controls. -1 means take the text colour from the toolbar theme; if no theme
	 * attribute resolves, the previous textColor stays. The accent is derived from the text
	 * colour.
	 */
	private void applyThemeColors(int bodyTextColor)
	{
		if(bodyTextColor == -1)
		{
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(themeId != 0)
			{
				bodyTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				textColor = bodyTextColor;
			}
		}
		else
			textColor = bodyTextColor;

		accentColor = textColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(themeId != 0)
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if(playImage != null)
			playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if(pauseImage != null)
			pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView trackTextView = (TextView)findViewById(R.id.track_title);
		if(trackTextView != null)
			trackTextView.setTextColor(textColor);
		TextView timeTextView = (TextView)findViewById(R.id.time_current);
		if(timeTextView != null)
			timeTextView.setTextColor(textColor);
		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if(stopImage != null)
			stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Empty override; super is not called.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * False for a null URL and for the URL saved in lastBadHtml. Example: with lastBadHtml "x",
	 * any other non-null URL returns true.
	 */
	private boolean isNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Moves the playlist's current index first, then plays through the service. If the adapter has
	 * no item at that index, it returns after moving the index.
	 */
	private void playTrack(int trackIndex)
	{
		if(playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = listAdapter != null ? listAdapter.getItem(trackIndex) : null;
		if(item == null)
			return;

		if(audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Clearing trackTitleView makes updateProgressUi fetch the new track's title.
			trackTitleView = null;

			// If the service is known but no longer bound, the play intent is reused to bind
			// again.
			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateProgressUi();
		}
	}

	/**
	 * The playlist is placed in the manager's slot before the SAVE request is sent, to the same
	 * file that LOAD reads.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev516441.app488490.Radio114360.PlaylistManager.action.SAVE", null, this, Radio114360_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114360_playlist.json");
		Radio114360_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Brings the given playlist in line with the one the audio service is playing and hands it to the service
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// Once the service has a playlist, it is loaded; if it doesn't match playlist, the index
		// is realigned only when it has newPlaylist's identity, and any other playlist returns
		// early, untouched. The service's playback state is then copied and newPlaylist handed
		// over.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.ensureLoaded();

				if(!servicePlaylist.matches(playlist))
				{
					// This early return also skips the setPlaylist call below, so a service
					// playing an unrelated playlist keeps it.
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int currentPlaylistIndex = servicePlaylist.getCurrentIndex();
					// The service playlist's index is trusted only if its item equals the
					// service's current item. Otherwise the current item is searched in the new
					// playlist, first by item, then by URI. Example: a re-expanded list whose
					// track moved from 3 to 5 gets index 5.
					if(currentPlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentPlaylistIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							currentPlaylistIndex = newPlaylist.indexOf(currentItem);
							if(currentPlaylistIndex == -1)
								currentPlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							currentPlaylistIndex = -1;
					}

					if(newPlaylist.isValidIndex(currentPlaylistIndex))
						newPlaylist.setCurrentIndex(currentPlaylistIndex);
				}
				// The state is copied even when the playlists match, so the new playlist reports
				// the service's playing or paused state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Applies the mode to the local and service playlists, stores it as the menu choice that
	 * getShuffleMode reads first, and shows the toast when text is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if(playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;

		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if(toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Goes through the service's setter, updates the local playlist and stores the mode for the
	 * repeat toggle. A null toast text is silent, as used by the options menu.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		if(playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if(toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Empty or null text is ignored.
	 */
	private void showToast(String toastText)
	{
		if(toastText != null && toastText.length() > 0)
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share one listener that tells them apart by the which argument; dismissing with
	 * back or outside goes to the cancel listener.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener defaultClickListener, final DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, defaultClickListener)
				.setNegativeButton(android.R.string.cancel, defaultClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Pause shows and play hides only when the caller reports playback and the service is on this
	 * playlist; otherwise the reverse.
	 */
	private void updatePlayPauseButtons(boolean startingPlayback)
	{
		boolean playing = startingPlayback && isPlayingPlaylist();

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Expands the refresh item as a progress action view. Before the menu exists,
	 * progressWhenReady records the request for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else
			progressWhenReady = true;
	}

	/**
	 * Collapses the spinner and clears any deferred request.
	 */
	private void hideRefreshAction()
	{
		if(refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressWhenReady = false;
	}

	/**
	 * Refreshes title, time and buttons from the service. It does nothing unless the service is
	 * connected and playing this playlist.
	 */
	private void updateProgressUi()
	{
		if(audioService == null)
			return;

		if(!isPlayingPlaylist())
			return;

		if(audioService.hasCurrentTrack())
		{
			// The title is fetched only when the view is not cached, which playTrack and onStop
			// arrange by clearing trackTitleView.
			if(trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());
			int currentPosition = audioService.getPosition();
			String progressText = currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00";
			setTimeText(progressText);
			if(audioService.isPlaying() && timeCurrentView != null)
			{
				// Removing before posting leaves at most one pending tick from this view.
				timeCurrentView.removeCallbacks(progressTicker);
				timeCurrentView.postDelayed(progressTicker, 1000);
			}
		}
		else
		{
			setTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * statusText is updated even when the view cannot be found, so the Bundle still saves the
	 * latest text.
	 */
	private void setTrackTitle(final String title)
	{
		statusText = title;
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Looks the view up lazily, so calls made before inflation or after onStop simply retry the
	 * lookup.
	 */
	private void setTimeText(final String text)
	{
		if(timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if(timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio114360_activity_title);
	}

	/**
	 * Can be called from a task callback. It clears the task state at once, then on the UI thread
	 * swaps the progress dialog for the filled info dialog, scrolled to the top.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo)
	{
		asyncTask = null;
		pendingItem = null;

		if(uiHandler != null)
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(ID_GETTING_TRACK_INFO);
					fillTrackInfo(audioItem, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(ID_TRACK_INFO);
					// The analytics label depends on whether the item's URL still differs from
					// lastBadHtml.
					Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
	}

	/**
	 * With real stream info, the title gains the song title after a blank line, and a five-line
	 * block lists status, listeners, peak, maximum and bitrate. Example: "Station" with song
	 * "Tune" gives "Station", a blank line, "Tune". Artist, album and year are blank, so their
	 * sections hide.
	 */
	private void fillTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo)
	{
		String shoutcastInfo;

		if(trackInfo != null && trackInfo != StreamInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : audioItem.title;

			StringBuilder sb = new StringBuilder();
			// A non-zero status counts as online.
			sb.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			sb.append(lineSeparator);
			sb.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
			sb.append(lineSeparator);
			sb.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
			sb.append(lineSeparator);
			sb.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
			sb.append(lineSeparator);
			sb.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
			shoutcastInfo = sb.toString();
		}
		else
		{
			// Empty or missing info leaves just the item title and hides the trackInfoShoutcast
			// section.
			trackInfoTitle = audioItem.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;

		trackInfoArtist = "";

		trackInfoAlbum = "";

		trackInfoYear = "";

		trackInfoDescription = audioItem.description;
	}

	/**
	 * Uses the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Candidate parent activity class names come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Uses the shared audio_main layout; the control bar is inflated from a ViewStub in onCreate.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Ignores every broadcast unless the service plays this screen's playlist, so another screen's
	 * playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if(!isPlayingPlaylist())
				return;

			if("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateName = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant; a missing extra makes
				// valueOf throw NullPointerException.
				switch(AudioService.PlaybackState.valueOf(stateName))
				{
					// Preparing shows the new title and the pause button and clears the position.
					case Preparing:
					{
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
					}
					break;
					// Stopped clears the position and the title. A title already equal to no_track
					// is left as is.
					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
					}
					break;
					// updateProgressUi restarts the 1-second ticker.
					case Playing:
					{
						updateProgressUi();
						updatePlayPauseButtons(true);
						stopBlinking();
					}
					break;
					// Paused shows the play button and blinks the time.
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
					}
					break;
					default:
						break;
				}

				// The rows' cache states follow the player.
				cacheTask = new CacheSyncTask();
				// A new task is started for each state change, with its activity field set before
				// execute since doInBackground reads it. Only the newest task is kept in
				// cacheTask.
				cacheTask.activity = Radio114360.this;
				cacheTask.execute();

				// The redraw is immediate; the task triggers another one if it changes any cache
				// state.
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if(listAdapter != null)
					listAdapter.notifyDataSetChanged();
			}
			else if("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action))
			{
				// seekBar is nulled in onStop and looked up again here.
				if(seekBar == null)
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				// Example: SEEK_POSITION 65000 sets the bar to 65000 and the text to
				// TimeFormatter's form of 65000; a missing extra gives 0.
				if(seekBar != null)
				{
					final int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					final int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text shows no_track. While stopped, a new text blanks the title unless
				// it already shows no_track.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
				if(nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";
				setTrackTitle(nowPlayingText);
			}
			else if(!"com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action))
			{
				// TRACK_CHANGED passes every branch unhandled. For ERROR, a present message
				// replaces the title.
				final String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
				if(errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Turns PlaylistManager broadcasts into the screen's playlist: a loaded or expanded playlist
	 * is adopted, a missing one is expanded, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if("com.mivorio.dev516441.app488490.Radio114360.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// sendToService is computed before the playlist is replaced, against the old
				// playlist: the service gets the new one only if it had none or held the same one.
				boolean sendToService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// The modes are read before the field is replaced, so getShuffleMode's fallback
				// still sees the old playlist when no choice is stored.
				final Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getAudioPreferences().getString(PREF_REPEAT_MODE, "OFF"));
				final Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist newPlaylist = Radio114360_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;

					// Repeat and shuffle are not stored with a playlist, so they are set here
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// Matches the new playlist's current index to the track the service is playing
					// before it is shown.
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					// A loaded playlist is written back to the file right away.
					savePlaylist();
					if(sendToService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateProgressUi();
					// Blinking resumes when the service is paused on this playlist.
					if(audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if("com.mivorio.dev516441.app488490.Radio114360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if("com.mivorio.dev516441.app488490.Radio114360.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like a load, but without saving, since SAVE_AFTER_EXPANDING already
				// asked for it, and without a progress refresh. The spinner is hidden even when no
				// playlist came back.
				boolean sendToService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				final Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getAudioPreferences().getString(PREF_REPEAT_MODE, "OFF"));
				final Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist newPlaylist = Radio114360_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;

					// Repeat and shuffle are not stored with a playlist, so they are set here
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					if(sendToService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			}
			else if(!"com.mivorio.dev516441.app488490.Radio114360.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev516441.app488490.Radio114360.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING acts, by hiding the spinner. The STATUS extra must name a
				// PlaylistStatus constant for valueOf.
				String errorCode = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
				if(errorCode != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
					switch(status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
						}
						break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles each row's cache flags and states with the files on disk and with the service's
	 * current track. It runs off the UI thread and returns whether the list needs a redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Must be set before execute; doInBackground reads the activity's fields from the worker
		 * thread.
		 */
		Radio114360 activity;

		@Override
		protected Boolean doInBackground(Void... voids)
		{
			boolean forceRefresh = false;
			// Nothing is checked without a playlist and a bound cache service, and false is
			// returned.
			if(activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cacheFiles = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if(activity.audioService != null)
				{
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, rows are compared with
					// AudioItem.empty(), so no row counts as current.
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for(int index = 0; index < size && !isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if(audioItem != null)
						{
							String url = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if(activity.audioCacheService.isItemKnown(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A row flagged as cached loses the flag if caching is off, its
								// file name is empty, or the file is missing.
								if(cacheItem.cached)
								{
									boolean fileExists = cacheFiles && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
									if(!fileExists)
									{
										activity.audioCacheService.setItemFlag(url, false);
										forceRefresh = true;
									}
								}
								else
								{
									// A DOWNLOADED row without the flag is flagged when its file
									// exists and reset to NONE when it doesn't; either way the
									// list redraws.
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists = cacheFiles && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
										if(fileExists)
											activity.audioCacheService.setItemFlag(url, true);
										else
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										forceRefresh = true;
									}
								}

								CacheItem.CacheState newState = cacheItem.state;
								// With auto-download on, queued downloadable non-live rows start
								// downloading. Otherwise, a PLAYING or STREAMING row that isn't
								// the service's current track is set to STOPPED.
								if(autoDownload && newState == CacheItem.CacheState.QUEUED)
								{
									if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										activity.audioCacheService.downloadFile(audioItem.uri);
								}
								else
								{
									if(newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING)
									{
										if(!isSamePlaylist || !isCurrentItem)
										{
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
											forceRefresh = true;
										}
									}
								}
							}

							// The current row mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused. In any other state, continue skips the
							// redraw flag.
							if(isSamePlaylist && isCurrentItem)
							{
								if(activity.audioService.isPlaying())
									activity.audioCacheService.setItemStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								else if(activity.audioService.isPaused())
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								else
									continue;

								forceRefresh = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the file checks run; play states are left as
					// they are.
					int size = activity.playlist.size();
					for(int index = 0; index < size && !isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if(audioItem != null)
						{
							String url = audioItem.uri;

							if(activity.audioCacheService.isItemKnown(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if(cacheItem.cached)
								{
									boolean fileExists = cacheFiles && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
									if(!fileExists)
									{
										activity.audioCacheService.setItemFlag(url, false);
										forceRefresh = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = cacheFiles && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
									if(fileExists)
										activity.audioCacheService.setItemFlag(url, true);
									else
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									forceRefresh = true;
								}
							}
						}
					}
				}
			}

			// True when any row's state changed, so onPostExecute redraws.
			return forceRefresh;
		}

		/**
		 * A cancelled task never redraws, which covers a task cancelled in onStop.
		 */
		@Override
		protected void onPostExecute(Boolean forceRefresh)
		{
			if(!isCancelled())
			{
				if(forceRefresh && activity.recyclerView != null)
				{
					RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
					if(listAdapter != null)
						listAdapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Nothing to undo on cancel; the loop stops at its next isCancelled check.
		 */
		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Receiver with an empty onReceive.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
	 * Both branches are empty.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// The action picks between the two branches.
			final String action = intent.getAction();

			if("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
}
