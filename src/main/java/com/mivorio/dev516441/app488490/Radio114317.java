/*
 * Shows a radio station list in a RecyclerView and drives playback through a bound AudioService,
 * with downloads and cache state handled by a bound AudioCacheService. The list comes from
 * Radio114317_PlaylistManager: the activity starts it with load, expand or save intents, hands
 * playlists over through its static current-playlist slot, and reacts to its local broadcasts in
 * PlaylistManagerReceiver. Both services are bound and the three receivers registered in onStart,
 * then all undone in onStop, so player state reaches the screen only while the activity is
 * visible. Track details use managed dialogs: a progress dialog starts a background fetch, and the
 * result appears in a second dialog whose contents survive recreation through the saved instance
 * state.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio114317 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean ready = true;
	/**
	 * One checker is shared by every instance of the activity; isParentReachable asks it about the
	 * parent screen under the key "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Actions and extras understood by Radio114317_PlaylistManager. The BROADCAST_PLAYLIST_* names
	 * are the replies it sends back, which PlaylistManagerReceiver filters for in onStart, so both
	 * sides must keep these strings identical.
	 */
	private static final String ACTION_EXPAND = "com.mivorio.dev516441.app488490.Radio114317.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.mivorio.dev516441.app488490.Radio114317.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev516441.app488490.Radio114317.PlaylistManager.action.SAVE";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev516441.app488490.Radio114317.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app488490.Radio114317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev516441.app488490.Radio114317.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev516441.app488490.Radio114317.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev516441.app488490.Radio114317.PlaylistManager.broadcast.ERROR";

	/**
	 * Actions and extras shared with AudioService. The BROADCAST_* names and EXTRA_STATE,
	 * EXTRA_SEEK_POSITION, EXTRA_NOW_PLAYING_TEXT and EXTRA_ERROR_MESSAGE are what
	 * AudioServiceReceiver reads from the service's local broadcasts.
	 */
	private static final String ACTION_START = "com.mivorio.dev516441.app488490.audio.action.START";
	private static final String ACTION_PLAY = "com.mivorio.dev516441.app488490.audio.action.PLAY";
	private static final String EXTRA_TRACK_POSITION = "com.mivorio.dev516441.app488490.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev516441.app488490.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app488490.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.mivorio.dev516441.app488490.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT";
	private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev516441.app488490.broadcast.ERROR";
	private static final String EXTRA_STATE = "com.mivorio.dev516441.app488490.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev516441.app488490.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE";

	/**
	 * Used to reach AudioCacheService by startService when it is not bound, so downloads and
	 * deletions from the context menu still go through before the binding completes.
	 */
	private static final String ACTION_DOWNLOAD = "com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.mivorio.dev516441.app488490.AudioCache.action.DELETE";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev516441.app488490.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev516441.app488490.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT";

	/**
	 * Result broadcasts from SetRingtoneService, registered for in onStart, and the extras that
	 * setAsSound puts on the intent that starts it.
	 */
	private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_RINGTONE_ERROR = "com.mivorio.dev516441.app488490.SetRingtoneService.ERROR";
	private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE";

	/**
	 * Background colour taken from the toolbar swatch in onToolbarSwatchReady and painted onto the
	 * music controls bar.
	 */
	private int toolbarColor;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	/**
	 * Contents and state of the track info dialog. onPrepareDialog fills the dialog from these
	 * fields, and onSaveInstanceState and onCreate carry them across recreation so the same
	 * details reappear after rotation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	/**
	 * The background fetch started by onPrepareDialog; it is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed, and cleared by showTrackInfo once the result
	 * arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml compares item URIs with this value; a live stream whose URI equals it is shown
	 * without fetching its status again. It is saved and restored with the instance state, and
	 * being volatile its latest write is visible to every thread that reads it.
	 */
	volatile String lastBadInfoHtml;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;

	private TrackInfoLoader infoLoader;

	/**
	 * Autoplay requests. autoPlayTrack is a list position taken from the launch intent, or -1 for
	 * none; autoPlayFirst asks for track 0 on a fresh launch. Whichever of refreshList and
	 * onServiceConnected first finds both a playlist and the service consumes them.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;

	/**
	 * progressPending records a refresh spinner asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it later. refreshPending decides whether the refresh item
	 * stays in the menu at all.
	 */
	private boolean progressPending;
	private boolean refreshPending;
	private MenuItem refreshMenuItem;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Last text given to setTrackTitle; saved with the instance state and compared with the
	 * no_track string when the player stops.
	 */
	private String statusText;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Request code for the system write-settings screen, answered in onActivityResult. It lies
	 * outside the menu groups 1 to 3 that requestSoundPermission uses as permission request codes,
	 * so the two kinds of result cannot be confused.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * A sound request waiting on a permission: the menu group (ringtone, notification or alarm)
	 * and the list position it was chosen for. -1 in either means nothing is pending; every
	 * outcome of the flow sets both back to -1.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionAction = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Replaced in onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private View trackInfoView;
	/**
	 * A single Toast is reused by showToast so a new message replaces the one on screen rather
	 * than queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Placeholder colours that applyToolbarColors replaces with ones taken from the toolbar theme
	 * or swatch.
	 */
	private int textColor = -536870913;
	private int accentColor = -536870913;

	// Context menu groups; the sound groups double as permission request codes.
	private static final int MENU_ITEM_RINGTONE = 1;
	private static final int MENU_ITEM_NOTIFICATION_SOUND = 2;
	private static final int MENU_ITEM_ALARM_SOUND = 3;
	private static final int MENU_ITEM_SHARE = 4;
	private static final int MENU_ITEM_TRACK_INFO = 6;
	private static final int MENU_ITEM_DOWNLOAD_TO_PLAY = 11;
	private static final int MENU_ITEM_DOWNLOAD = 12;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_PLAY = 14;
	private static final int MENU_ITEM_PLAY_NOW = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_RESET = 18;
	private static final int MENU_ITEM_DELETE_DOWNLOAD = 19;

	/**
	 * Each flag both decides whether onCreateItemContextMenu adds the entry and is checked again
	 * in onContextItemSelected before the entry acts.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Resolved once in onCreate; used for the share text when nothing is playing.
	 */
	int appNameResId = -1;

	/**
	 * Managed dialog ids. DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation
	 * starts the fetch; DIALOG_TRACK_INFO shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * serviceBound becomes true only when the connection arrives, while serviceStartRequested is
	 * set as soon as bindService is called, which stops onStart or playTrackAt from binding twice
	 * in between. onStop clears both so the next onStart binds again.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * The latest cache reconciliation started by a player state change; onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	private boolean timeBlinkState = false;
	/**
	 * While playback is paused, each tick of the timer flips the elapsed-time view between visible
	 * and invisible. stopTimeBlink halts the timer and leaves the view visible so it never stays
	 * hidden.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
				timeBlinkState = !timeBlinkState;
			}
		}
	});
	/**
	 * Created with the activity on the main thread, so runnables posted to it from showTrackInfo
	 * and onPrepareDialog run on the UI thread whichever thread posts them.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service position once a second while it is playing and shows it on the seek bar
	 * and time view. It re-posts itself only while isPlaying() holds, so pausing or stopping ends
	 * the loop; updatePlaybackUi starts it and onStop removes any queued copy from both views.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int position = audioService.getPosition();
					// A position of -1 means the service has no position, and the time shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// With no seek bar the time view carries the re-post, so the once-a-second
					// loop continues all the same.
					final int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	private int displayRotation = -1;

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder holds the service through serviceRef; the null checks that follow allow
			// for get() returning null.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

			serviceBound = true;

			// Update the display, now that the service is ready.
			updatePlaybackUi();

			// A service already paused on this list gets the blinking time straight away, since no
			// Paused broadcast will arrive to start it.
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					startTimeBlink();
				}
			}

			// If we have a playlist, ensure the service has the right data.
			if (playlist != null && audioService != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already holds a non-empty copy of this same playlist, that
				// instance is adopted and given to the adapter so the current index and playback
				// state shown match what is playing. A non-empty list for a different playlist is
				// left in the service untouched; an empty or missing one is replaced with ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Use the list from the service.
						playlist = servicePlaylist;
						audioService.playerType = 3;

						audioService.setAutoPlay(false);
						final PlaylistAdapter audioAdapter = (PlaylistAdapter)recycler.getAdapter();
						if (audioAdapter != null)
						{
							audioAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Make sure the service gets correct data.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// See if we need to autoplay something.
				boolean playlistEquals = playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrack >= 0)
				{
					// autoPlayTrack takes precedence over autoPlayFirst, and both are cleared so
					// the request runs once. As in refreshList, playback starts only when the
					// service is stopped, or is paused on a different list.
					if (audioService.isStopped() || (audioService.isPaused() && !playlistEquals))
					{
						playTrackAt(autoPlayTrack);
					}

					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					// autoPlayFirst plays the first row under the same condition and is cleared
					// whether or not playback started.
					if (audioService.isStopped() || (audioService.isPaused() && !playlistEquals))
					{
						playTrackAt(0);
					}

					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// On connection the cache service is pointed at the shared cache file and the cache
			// data for this station list is loaded.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();

			cacheBound = true;

			cacheService.switchCurrentFile("audio_cache.dat");
			cacheService.preloadCache("Radio114317_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag and the loader are reset; onStart binds again when it sees
			// cacheBound false.
			cacheBound = false;

			infoLoader = null;
		}
	};

	/**
	 * Generate the Now Playing text.
	 * @param audioItem The audio item to format.
	 * @return The Now Playing text.
	 */
	private String formatNowPlaying(final AudioItem audioItem)
	{
		// Builds "title (album, artist, year)" and leaves out empty parts. With title "Jazz", no
		// album, artist "Trio" and year "1999" the text is "Jazz (Trio, 1999)"; a remote item then
		// gets " " and its URI appended. An item without a title falls back to its URI alone, and
		// a null item gives an empty name, all wrapped in the listening_to string.
		String itemText = "";
		if (audioItem != null)
		{
			final String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				itemText = title;

				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;

				final boolean showAlbum = album != null && album.length() > 0;
				final boolean showArtist = artist != null && artist.length() > 0;
				final boolean showYear = year != null && year.length() > 0;
				if (showAlbum || showArtist || showYear)
				{
					itemText += " (";
					if (showAlbum)
					{
						itemText += album;
						if (showArtist)
						{
							itemText += ", " + artist;
						}
						if (showYear)
						{
							itemText += ", " + year;
						}
					}
					else if (showArtist)
					{
						itemText += artist;
						if (showYear)
						{
							itemText += ", " + year;
						}
					}
					else if (showYear)
					{
						itemText += year;
					}
					itemText += ")";
				}

				if (audioItem.isRemote())
				{
					if (itemText.length() > 0)
					{
						itemText += " ";
					}
					itemText += audioItem.uri;
				}
			}
			else
			{
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					itemText = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, itemText);
	}

	/**
	 * Request the WRITE_EXTERNAL_STORAGE runtime permission if needed, then set the sound.
	 * @param requestCode The code to send back when the permission result is returned to the activity.
	 * @param selectedItem The track that was selected in the list.
	 */
	private void requestSoundPermission(final int requestCode, final int selectedItem)
	{
		// The request is stored first so the rationale dialog and onRequestPermissionsResult can
		// act on it once the user answers.
		pendingPermissionCode = requestCode;
		pendingPermissionAction = selectedItem;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system advises a rationale, the confirmation dialog comes first; OK asks
			// for the permission with the stored code, while Cancel or dismissing drops the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio114317.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionCode = -1;
								pendingPermissionAction = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						pendingPermissionCode = -1;
						pendingPermissionAction = -1;
					}
				});
			}
			else
			{
				// The request code is the menu group, so onRequestPermissionsResult knows which
				// sound type to set.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Permission is currently granted.
			switch (requestCode)
			{
				// Maps the menu group to the RingtoneManager type; any other code does nothing,
				// and the pending request is cleared afterwards either way.
				case MENU_ITEM_RINGTONE:
					setAsSound(selectedItem, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_ITEM_NOTIFICATION_SOUND:
					setAsSound(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_ITEM_ALARM_SOUND:
					setAsSound(selectedItem, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionCode = -1;
			pendingPermissionAction = -1;
		}
	}

	/**
	 * Show the track info.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo info)
	{
		// We are finished getting the info; clear these.
		trackInfoTask = null;
		trackInfoItem = null;

		// The dialog work is posted to the handler so it runs on the UI thread; this method
		// receives the fetch result from the info callbacks.
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Fill the fields before showing, since onPrepareDialog reads them when the
					// dialog is displayed; the scroll position restarts at the top for a new
					// track.
					setTrackInfo(audioItem, info);

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// The analytics label depends on whether the item URI differs from
					// lastBadInfoHtml.
					Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Fill the track info fields from the item and the stream status.
	 */
	private void setTrackInfo(final AudioItem audioItem, final StreamInfo info)
	{
		String shoutcastInfo;
		// With stream details, the title becomes the station title, a blank line, then the current
		// song; for station "Station" and song "Tune" the dialog shows Station, an empty line,
		// Tune. Status, listeners, peak, maximum and bitrate follow one per line; a status of 0
		// reads as offline. Without details, or with the object returned by StreamInfo.empty(),
		// only the station title is kept.
		if (info != null && info != StreamInfo.empty())
		{
			final String newLine = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? audioItem.title + newLine + newLine + info.getSongTitle() : audioItem.title;
			shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
			shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
			shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
			shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
			shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are cleared so onPrepareDialog hides those sections for radio
		// items.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = audioItem.description;
	}

	/**
	 * Set the shuffle mode to the specified mode.
	 *
	 * @param shuffleMode  The new shuffle mode.
	 * @param showInToast  If not null or empty, show this value in a Toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String showInToast)
	{
		// Applies the mode to the activity's list and to the service's copy, which can be a
		// different instance, then stores its name; getPlaylistMode reads the stored name before
		// anything else, so the choice outlasts the session.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

		final SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so a getPlaylistMode call straight after sees the
				// new value.
				prefsEditor.commit();
			}
		}

		if (showInToast != null && showInToast.length() > 0)
		{
			showToast(showInToast);
		}
	}

	/**
	 * Set the repeat mode.
	 *
	 * @param repeatMode  The new RepeatMode.
	 * @param showInToast The message to show in a Toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String showInToast)
	{
		// The service and the local list are updated together, and the name stored under
		// PREF_REPEAT_MODE is what the repeat indicator button in onClick cycles from.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (showInToast != null && showInToast.length() > 0)
		{
			showToast(showInToast);
		}
	}

	/**
	 * Show an AlertDialog asking for confirmation.
	 *
	 * @param message           The message to show.
	 * @param onClickListener   A listener for the button clicks.
	 * @param onCancelListener  A listener to handle dialog cancellation.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
	{
		// Both buttons share one listener, so callers tell OK from Cancel by the which argument;
		// dismissing without a button goes to the cancel listener instead.
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener);

		builder.create().show();
	}

	/**
	 * Update the UI based on the playing state.
	 *
	 * @param playing True if playback is active, false if paused or stopped.
	 */
	private void updatePlayPauseButtons(final boolean playing)
	{
		// Pause shows only while playing and while the service holds this activity's playlist; in
		// every other case Play shows. Buttons are found lazily because they live in the controls
		// inflated from the view stub.
		final boolean currentPlaylistPlaying = playing && isCurrentPlaylistPlaying();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(currentPlaylistPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(currentPlaylistPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Check whether the cached file with the given name exists.
	 */
	private boolean cacheFileExists(final String fileName)
	{
		// False while the cache service is not bound, or for a null or empty name, before any file
		// is checked.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Check whether the given page differs from the last invalid page.
	 *
	 * @param html The page to check.
	 * @return true if the page is not the last invalid page.
	 */
	private boolean isNewHtml(final String html)
	{
		// A null value is never new; any non-null value differs from a null lastBadInfoHtml.
		return html != null && !html.equals(lastBadInfoHtml);
	}

	/**
	 * Explain what write settings is used for, then go to the Settings
	 * for user to allow writing settings.
	 *
	 * @param requestCode The code to send back when the permission result is returned to the activity.
	 */
	private void requestWriteSettings(final int requestCode, final int selectedItem)
	{
		// The pending request is kept while the user visits the system settings screen;
		// onActivityResult resumes it with requestSoundPermission once writing is allowed.
		pendingPermissionCode = requestCode;
		pendingPermissionAction = selectedItem;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// ACTION_MANAGE_WRITE_SETTINGS opens straight at this app's entry when
						// given its package URI.
						intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionCode = -1;
						pendingPermissionAction = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(final DialogInterface dialog)
			{
				pendingPermissionCode = -1;
				pendingPermissionAction = -1;
			}
		});
	}

	/**
	 * Make the audio service use the given playlist, keeping its current track where possible.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		// Hands a freshly loaded list to the service while keeping its place. If the service's
		// list already matches the activity's list, only the playback state is copied over. If it
		// is some other playlist entirely, the method returns without touching the service.
		if (audioService != null && newPlaylist != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureLoaded();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The service's index is kept when it still points at the item being played;
					// otherwise the item is looked up in the new list by identity, then by URI.
					// For example a track moved from row 2 to row 5 is found again at 5, and an
					// index of -1 or out of range leaves the new list's own index unchanged.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's playback state so rows and buttons reflect what
				// is actually playing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Display the given value in a toast notification.
	 *
	 * @param message The message to show in the toast.
	 */
	private void showToast(final String message)
	{
		// Null or empty messages are ignored; the shared toast is made once and its text replaced
		// each time.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Apply the toolbar text color to the player controls.
	 * @param color The color to apply, or -1 to use the toolbar theme's color.
	 */
	private void applyToolbarColors(int color)
	{
		// A colour of -1 means the toolbar theme's text colour is resolved and used; with no theme
		// attribute the previous textColor stays. The accent colour starts from the text colour
		// and is then derived from the theme.
		if (color == -1)
		{
			final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.textColor = color;
			}
		}
		else
		{
			this.textColor = color;
		}

		this.accentColor = this.textColor;

		final int actionBarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (actionBarTheme != 0)
		{
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, actionBarTheme), this.textColor);
		}

		ImageView imgView;
		TextView txtView;

		// Set controls colors.
		imgView = (ImageView)findViewById(R.id.play);
		if (imgView != null)
		{
			imgView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		imgView = (ImageView)findViewById(R.id.pause);
		if (imgView != null)
		{
			imgView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		txtView = (TextView)findViewById(R.id.track_title);
		if (txtView != null)
		{
			txtView.setTextColor(textColor);
		}

		txtView = (TextView)findViewById(R.id.time_current);
		if (txtView != null)
		{
			txtView.setTextColor(textColor);
		}

		imgView = (ImageView)findViewById(R.id.stop);
		if (imgView != null)
		{
			imgView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Use the specified track as a ringtone, notification or alarm sound.
	 *
	 * @param position The position in the list that was selected.
	 */
	private void setAsSound(final int position, final int type)
	{
		// Checks run in order: mounted external storage, a loaded playlist, a valid row, a
		// non-live track, and for ringtones a phone. Each failure shows its own toast; success
		// starts SetRingtoneService with the item, the playlist folder and the RingtoneManager
		// type, which answers by broadcast.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						// Only ringtones need telephony; notification and alarm sounds pass on any
						// device.
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
						{
							// Use Service
							final Intent service = new Intent(this, SetRingtoneService.class);
							service.putExtra(EXTRA_AUDIO_ITEM, item);
							service.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
							service.putExtra(EXTRA_RINGTONE_TYPE, type);
							startService(service);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Set the Text of the current time view.
	 *
	 * @param timeText The text to set.
	 */
	private void setTimeText(final String timeText)
	{
		// The time view is found lazily and re-found after onStop clears view references.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Start playing the currently-selected track.
	 * @param position The position in the playlist that is selected.
	 */
	private void playTrackAt(final int position)
	{
		// The index is set first so the service receives the list already pointing at the chosen
		// row. Without an adapter item or a bound service, only the local index moves.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		final AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// The service's own play action carries the row position; startService keeps the
			// service running independently of the binding.
			final Intent startResult = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startResult.putExtra(EXTRA_TRACK_POSITION, position);
			startService(startResult);

			// Clearing the cached view makes updatePlaybackUi set the title again, since it only
			// writes the title when this view is null.
			trackTitleView = null;

			// When the service is not yet bound, the same intent is used to bind, and
			// onServiceConnected refreshes the UI on arrival.
			if (!serviceBound)
			{
				serviceStartRequested = true;
				bindService(startResult, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Update the current track title.
	 * @param title The title to set.
	 */
	private void setTrackTitle(final String title)
	{
		// Stored even when the view is missing so onSaveInstanceState can keep it and the Stopped
		// handling can compare against it.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Get a string representation of the specified ringtone type.
	 * @param type The type for which to get the string.
	 * @return The string representation of the type.
	 */
	private String getSoundTypeName(final int type)
	{
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		final String r;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				r = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				r = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				r = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return r;
	}

	private static String getEventName()
	{
		// Lower-cases the fixed prefix, giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void expandPlaylist()
	{
		// Builds an empty list carrying folder, owner and modes, parks it in the manager's static
		// slot, then starts the manager with the ids of the track resource arrays and the save
		// flag. The EXPANDED or ERROR reply hides the spinner shown here.
		final Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Radio114317_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_ASSET_FOLDER;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		// The stored shuffle mode is reused so a refreshed list keeps the user's choice; repeat
		// starts OFF, and PlaylistManagerReceiver reapplies the saved repeat mode when the reply
		// arrives.
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio114317_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(EXTRA_FILES_RES_ID, R.array.Radio114317_track_files);
		intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Radio114317_track_titles);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio114317_track_descriptions);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Radio114317_track_types);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);

		showRefreshProgress();
	}

	private void refreshList()
	{
		// Does nothing before onCreate has set up the recycler.
		if (recycler == null)
		{
			return;
		}

		// The adapter is made once and later only handed new playlists, so scroll state and row
		// views are kept across reloads.
		if (recycler.getAdapter() == null)
		{
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114317));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Autoplay waits until both the playlist and the service exist. Playback starts only if
		// the service is stopped, or is paused on a different list, so returning to a paused
		// station does not restart it.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// Start playback of the specified track.
				boolean playlistEquals = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistEquals))
				{
					playTrackAt(autoPlayTrack);
				}

				// Track requests are one-shot; falling through also clears autoPlayFirst. With
				// neither request, the method returns without touching the flags.
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				boolean playlistEquals = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistEquals))
				{
					playTrackAt(0);
				}
			}
			else
			{
				return;
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * The audio preferences file; it is separate from the activity's own getPreferences file used
	 * for the list position.
	 */
	private static final String PREF_FILE_NAME = "com.mivorio.dev516441.app488490.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
	}
	/**
	 * Order of precedence: the stored mode, then the loaded playlist's mode, then the service's,
	 * then SEQUENTIAL. The stored value is always written with name(), so valueOf reads it back.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		// The mode chosen from the menu (setShuffleMode) comes first.
		final String storedMode = getAudioPrefs().getString(PREF_PLAYLIST_MODE, null);
		Playlist.ShuffleMode playlistMode = (storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null);
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	private static final String PREF_LIST_INDEX = "listIndex";

	/**
	 * Scrolls to the first row saved by saveListState, or to the top when nothing was saved.
	 */
	private void restoreListPosition()
	{
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			final int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, for example when the list is empty, is stored as 0.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION)
			{
				firstVisibleItem = 0;
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt(PREF_LIST_INDEX, firstVisibleItem);
					final Playlist currentPlaylist = playlist;
					if (currentPlaylist != null)
					{
						// The playback state name and current index are stored with the scroll
						// position.
						prefsEditor.putString("playerState", currentPlaylist.playbackState.name());
						prefsEditor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	private void stopTimeBlink()
	{
		// The time is made visible again as the timer stops, so it never stays hidden mid-blink.
		if (blinkHelper != null && currentTimeView != null)
		{
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink()
	{
		if (blinkHelper != null)
		{
			blinkHelper.start();
		}
	}

	/**
	 * The seek bar is found lazily; the time text is reset to 0:00 whether or not the bar exists.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// True whenever the service holds this activity's playlist, whether it is playing, paused
		// or stopped; nearly every UI update and broadcast handler is gated by it.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Writing system settings needs explicit user approval only from Android 6.0 on; earlier
		// versions always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony()
	{
		final TelephonyManager telephonyService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service is treated as a phone being present; only PHONE_TYPE_NONE
		// counts as no telephony.
		return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void showRefreshProgress()
	{
		// When the menu is not built yet, progressPending stays true and onCreateOptionsMenu
		// starts the spinner; otherwise the refresh action view is expanded at once and the flag
		// cleared.
		progressPending = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	private void updatePlaybackUi()
	{
		// Only runs while the service holds this activity's list. The title is written only when
		// the cached title view is null, which is true after onStop or playTrackAt, so
		// broadcast-driven titles are not overwritten each time.
		if (audioService != null && isCurrentPlaylistPlaying())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						// Any queued updater is removed before posting, so repeated calls never
						// run two polling loops at once.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private static final String PLAYLIST_FILENAME = "Radio114317_playlist.json";
	private static final String PLAYLIST_ASSET_FOLDER = "Radio114317/radio_playlist_4";
	private void savePlaylist()
	{
		final Intent savePlaylistIntent = new Intent(ACTION_SAVE, null, this, Radio114317_PlaylistManager.class);
		savePlaylistIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		// The list to save is passed through the manager's static slot, then the save is started;
		// a later SAVED broadcast is the reply.
		Radio114317_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	private static final String PERSIST_CURRENT_SCROLL_Y = "TrackInfoScrollY";

	@Override
	public void onItemClick(int position)
	{
		// Negative positions such as NO_POSITION are ignored.
		if (position >= 0)
		{
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio114317");
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry's group is its action and its item id is the list position, which
		// onContextItemSelected reads back out of the chosen MenuItem.
		if (playlist != null && playlist.isValidIndex(position))
		{
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check setAsSound applies.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(MENU_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(MENU_ITEM_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(MENU_ITEM_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio114317_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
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
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write-settings screen resumes a pending sound request at the storage
		// permission step if writing is now allowed; otherwise the request is dropped.
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if (pendingPermissionCode != -1 && pendingPermissionAction != -1)
					{
						requestSoundPermission(pendingPermissionCode, pendingPermissionAction);
					}
				}
				else
				{
					pendingPermissionCode = -1;
					pendingPermissionAction = -1;
				}
				break;
			default:
				break;
		}

		// The superclass is called for every result, handled here or not.
		super.onActivityResult(requestCode, resultCode, data);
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
		{
			return;
		}

		// Play pushes this activity's list to the service and plays its current index, or row 0
		// without a playlist. Pause and stop are sent to whatever the service is playing.
		switch (view.getId())
		{
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					final Intent startResult = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startResult.putExtra(EXTRA_TRACK_POSITION, playlist != null ? playlist.getCurrentIndex() : 0);
					startResult.putExtra(EXTRA_PLAYER_TYPE, 3);
					startService(startResult);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio114317");
				}
				break;
			case R.id.pause:
				if (audioService != null)
				{
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.prev:
				// Previous and next go to the service only when it holds this list; otherwise they
				// just move the local selection and redraw the rows.
				if (isCurrentPlaylistPlaying())
				{
					final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isCurrentPlaylistPlaying())
				{
					final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
			{
				// Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other mode
				// becomes SEQUENTIAL, each with a confirming toast.
				final Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat:
			{
				// The repeat button cycles by the stored value, defaulting to OFF: OFF, then one
				// track, then all tracks, then OFF again.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString(PREF_REPEAT_MODE, "OFF"));
				switch (repeatMode)
				{
					case OFF:
						// Change to One Song.
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						// Change to All Songs.
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						// Change to Off.
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id holds the list position (see onCreateItemContextMenu). ListView.INVALID_POSITION,
		// which is -1, goes to the superclass.
		int menuItemIndex = item.getItemId();
		if (menuItemIndex != ListView.INVALID_POSITION)
		{
			// The group selects the action, as set by onCreateItemContextMenu; unknown groups go
			// to the superclass, and handled ones return true.
			final int groupId = item.getGroupId();
			switch (groupId)
			{
				case MENU_ITEM_TRACK_INFO:
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null)
						{
							// The item is stored before the progress dialog opens; onPrepareDialog
							// reads it to start the fetch.
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case MENU_ITEM_RINGTONE:
					// Setting a sound is a chain of steps. Without write-settings access the
					// system screen opens first and onActivityResult continues; with it, the
					// storage permission is checked next, and only then is setAsSound called with
					// the stored row.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(MENU_ITEM_RINGTONE, menuItemIndex);
						}
						else
						{
							requestWriteSettings(MENU_ITEM_RINGTONE, menuItemIndex);
						}
					}
					break;
				case MENU_ITEM_NOTIFICATION_SOUND:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(MENU_ITEM_NOTIFICATION_SOUND, menuItemIndex);
						}
						else
						{
							requestWriteSettings(MENU_ITEM_NOTIFICATION_SOUND, menuItemIndex);
						}
					}
					break;
				case MENU_ITEM_ALARM_SOUND:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(MENU_ITEM_ALARM_SOUND, menuItemIndex);
						}
						else
						{
							requestWriteSettings(MENU_ITEM_ALARM_SOUND, menuItemIndex);
						}
					}
					break;
				case MENU_ITEM_SHARE:
					if (shareEnabled)
					{
						// Shares the formatted Now Playing text for the chosen row as plain text;
						// falls back to the app name when the text is empty.
						Intent sendIntent = null;
						if (playlist != null)
						{
							final AudioItem audioItem = playlist.getItem(menuItemIndex);
							if (audioItem != null)
							{
								String nowPlayingText = formatNowPlaying(audioItem);
								if (nowPlayingText.length() == 0)
								{
									nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}
					break;
				case MENU_ITEM_DOWNLOAD_TO_PLAY:
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(menuItemIndex);
						// Only remote, non-live items can be downloaded for playback.
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							// Each PendingIntent gets a fresh request code from
							// RequestCodes.next(), so the play intent and the nested load intent
							// stay distinct rather than replacing earlier ones that match them.
							final int cacheId = RequestCodes.next();
							final Playlist resultPlaylist = playlist;
							final String title = audioItem.title;
							// The intent to run once the download finishes: play this row on
							// AudioService, with the playlist id, the manager's action prefix and
							// the title, plus a pending intent that loads the saved playlist file.
							Intent cacheResultIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
							cacheResultIntent.putExtra(EXTRA_TRACK_POSITION, menuItemIndex);
							cacheResultIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
							if (resultPlaylist != null)
							{
								cacheResultIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
							}
							cacheResultIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio114317_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								cacheResultIntent.putExtra(EXTRA_TITLE, title);
							}

							// This is how the AudioService will get its Playlist
							final Intent loadPlaylistIntent = Radio114317_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							cacheResultIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
							final PendingIntent cacheIntent = PendingIntent.getService(this, cacheId, cacheResultIntent, 0);

							if (cacheIntent != null)
							{
								// A bound cache service is called directly; otherwise the same
								// request is sent by startService with autoplay on.
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri, false, true, cacheIntent);
								}
								else
								{
									final Intent serviceIntent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
									serviceIntent.putExtra(EXTRA_AUTOPLAY, true);
									serviceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, cacheIntent);
									startService(serviceIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Radio", "Play", "Radio114317");
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case MENU_ITEM_DOWNLOAD:
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							// The download goes through the bound cache service when there is one,
							// otherwise through a startService request with autoplay off.
							if (cacheService == null)
							{
								final Intent cacheIntent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
								startService(cacheIntent);
							}
							else
							{
								cacheService.downloadFile(audioItem.uri);
							}
						}
					}
					break;
				case MENU_ITEM_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null)
					{
						final AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case MENU_ITEM_PLAY:
				case MENU_ITEM_PLAY_NOW:
					playTrackAt(menuItemIndex);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio114317");
					break;
				case MENU_ITEM_PAUSE:
					// Pause and stop act only on the row the service is currently playing from
					// this list.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case MENU_ITEM_STOP:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case MENU_ITEM_RESET:
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						// For the current row, playback stops and the saved progress is zeroed;
						// for any other row, only the saved progress is zeroed, which needs the
						// cache service. Rows are redrawn only when something changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
							}
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
							changed = true;
						}
						if (changed)
						{
							RecyclerView.Adapter existingAdapter = recycler.getAdapter();
							if (existingAdapter != null)
							{
								existingAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case MENU_ITEM_DELETE_DOWNLOAD:
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null)
						{
							// The delete is done directly by a bound cache service, otherwise sent
							// to it by startService.
							if (cacheService == null)
							{
								final Intent serviceIntent = new Intent(ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								startService(serviceIntent);
							}
							else
							{
								cacheService.deleteCachedFile(audioItem.uri);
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
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio114317_activity_title);

		// The controls layout is inflated into the stub; NO_ID leaves the inflated root's own id
		// in place.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Fixed size is set because rows do not change the recycler's own dimensions.
		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appNameResId == -1)
		{
			appNameResId = AppUtils.getAppNameResId(this);
		}

		// Find out if we saved the info state.
		boolean lastShowedInfo = false;
		// Restores dialog contents and flags. A fetch in progress at save time counts as a dialog
		// that was showing, which affects the load age chosen below.
		if (savedInstanceState != null)
		{
			lastShowedInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = lastShowedInfo;

			lastBadInfoHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				lastShowedInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt(PERSIST_CURRENT_SCROLL_Y, 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent thisIntent = getIntent();
		boolean startedFromNotification = false;
		// Launch extras are read only on a fresh start, so recreating after rotation does not
		// autoplay again.
		if (thisIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = thisIntent.getIntExtra("AutoPlayTrack", -1);

			startedFromNotification = thisIntent.getBooleanExtra("fromNotification", false);
		}

		// A fresh launch plays the first track unless it came from the notification.
		autoPlayFirst = savedInstanceState == null && !startedFromNotification;

		// If the manager is not already loading, an expandable list is loaded from the saved file
		// and arrives by broadcast; a fixed list is built straight from the resource arrays and
		// shown at once.
		if (!Radio114317_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio114317_track_types, R.array.Radio114317_track_files);
			if (playlistExpandable)
			{
				refreshPending = true;

				// The list is only refreshed online once a day.
				boolean refresh = !showingTrackInfo && !lastShowedInfo;
				// One day is 60 × 60 × 24 × 1000 = 86,400,000 ms; 0 is passed when the track info
				// dialog was open or being fetched.
				long maxAge = refresh ? 60*60*24*1000 : 0;

				final Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null, this, Radio114317_PlaylistManager.class);
				loadPlaylistIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
				loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
				startService(loadPlaylistIntent);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_ASSET_FOLDER;
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio114317_track_files, R.array.Radio114317_track_titles, R.array.Radio114317_track_descriptions, R.array.Radio114317_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		}
		else
		{
			// A load already in progress will answer by broadcast. Expandability is recomputed
			// only on a fresh start, since saved state restored it otherwise, and the spinner is
			// shown if the manager is expanding.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio114317_track_types, R.array.Radio114317_track_files);
				refreshPending = playlistExpandable;
			}

			if (Radio114317_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Hardware volume keys control music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take the colour from the toolbar theme until a swatch
		// arrives.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Dialog dialog;
		// Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
		// refreshes them each time they are shown.
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater infoViewInflater = LayoutInflater.from(this);
				trackInfoView = infoViewInflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int whichButton)
						{
							// Either way of closing clears showingTrackInfo, so the dialog is not
							// restored after recreation.
							showingTrackInfo = false;
						}
					}
				).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					}
				).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling stops the fetch so showTrackInfo is never reached, and
						// removes the dialog so the next request builds it fresh.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is shown as an always-visible action with its own icon when enabled, and removed
		// otherwise.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists; a spinner asked for before the menu
		// existed starts now.
		if (refreshPending)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// The fetch is cancelled and the blink timer stopped so neither acts on the destroyed
		// activity; the service reference is dropped.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		if (blinkHelper != null)
		{
			blinkHelper.stop();
		}
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean complete = false;
		// Handled items set complete and return true; the shuffle items and any others still go to
		// the superclass.
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				complete = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, since the reloaded list restores
				// it.
				saveListState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio114317");
				Analytics.trackEvent("Radio", "Refresh", null);
				complete = true;
				break;
			case R.id.share:
				String nowPlayingText = "";
				// The share text prefers the service's Now Playing text, ignoring the no_track
				// placeholder, with the URI appended for remote items. Otherwise it uses the
				// list's current row, and falls back to the app name.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					nowPlayingText = audioService.getNowPlayingText();

					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, nowPlayingText);
					}
					else
					{
						nowPlayingText = "";
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (audioItem.isRemote())
						{
							if (nowPlayingText.length() > 0)
							{
								nowPlayingText += " ";
							}
							nowPlayingText += audioItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlayingText = formatNowPlaying(audioItem);
				}

				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(sendIntent);

				complete = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					complete = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					complete = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					complete = true;
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				complete = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
		}

		if (complete)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The list position and playback state are saved each time the screen leaves the
		// foreground.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		View heading;
		View line;
		TextView textView;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Each optional section is shown with its heading and divider only when its text
				// is non-empty; otherwise all three are hidden.
				if (showingTrackInfo && trackInfoView != null)
				{
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null)
							{
								// Scrolling has to wait for the UI to be ready.
								scroller.post(new Runnable()
								{
									@Override
									public void run()
									{
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
			{
				// Starts the fetch that suits the item. Live streams get a status request unless
				// their URI equals lastBadInfoHtml, in which case the dialog shows at once with
				// empty details. Assets are read from the playlist folder, and other items by URL.
				final AudioItem audioItem = trackInfoItem;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						if (isNewHtml(audioItem.uri))
						{
							trackInfoItem = audioItem;
							final StreamInfoTask.Callback streamHandler = new Radio114317_TrackInfoLoadListener(this, audioItem);
							final StreamInfoTask streamTask = new StreamInfoTask(streamHandler);
							trackInfoTask = streamTask;
							streamTask.execute(audioItem.uri);
						}
						else
						{
							showTrackInfo(audioItem, StreamInfo.empty());
						}
						break;
					}

					trackInfoItem = audioItem;
					final MetadataCallback tagHandler = new Radio114317_MediaMetadataCallback(this, audioItem);

					if (audioItem.isAsset())
					{
						final AssetInfoTask assetTask = new AssetInfoTask(tagHandler);
						trackInfoTask = assetTask;
						try
						{
							String path = audioItem.uri;
							final String assetFolder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder; for folder "a" and
							// uri "b.mp3" the opened path is "a/b.mp3".
							if (assetFolder != null && !"".equals(assetFolder))
							{
								path = assetFolder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							assetTask.execute(afd);
						}
						catch (IOException ex)
						{
							ex.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);

										setTrackInfo(audioItem, null);
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
						break;
					}

					final UrlInfoTask remoteTask = new UrlInfoTask(tagHandler);
					trackInfoTask = remoteTask;
					remoteTask.execute(audioItem.uri);
				}
				else
				{
					// With no item to look up, the progress dialog is removed and an error toast
					// shown.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);

								Toast.makeText(Radio114317.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the menu group from requestSoundPermission, and the row comes from
		// pendingPermissionAction; a denial sets nothing.
		switch (requestCode)
		{
			case MENU_ITEM_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_ITEM_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_ITEM_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, including ones passed to the
		// superclass.
		pendingPermissionCode = -1;
		pendingPermissionAction = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
		}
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity is being recreated for a configuration change; onPause resets it.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A fetch in progress is saved so onCreate treats the info dialog as still open.
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadInfoHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				// The scroll offset is read from the live view, since trackInfoScrollY is
				// otherwise only set when a new dialog opens.
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt(PERSIST_CURRENT_SCROLL_Y, trackInfoScrollY);
			}
		}

		// Save the current station details, so we show the same on screen rotation.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Spinner and menu flags are saved so the refresh item and spinner come back after
		// recreation.
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type is re-read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The service is bound without being started; playTrackAt and the control buttons start it
		// when playback begins.
		if (!serviceBound && !serviceStartRequested)
		{
			serviceStartRequested = true;
			Intent startServiceIntent = new Intent(ACTION_START, null, this, AudioService.class);
			startServiceIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
			bindService(startServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// The flag takes bindService's return value, so true means the bind was accepted even
			// before the connection arrives.
			cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered with LocalBroadcastManager, so only broadcasts from inside this
		// app process reach them.
		if (audioReceiver == null)
		{
			final IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
			filter.addAction(BROADCAST_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			final IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls from a service that may already be bound; otherwise
		// onServiceConnected does it.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Write the Playlist data for the next launch.
		if (playlistExpandable)
		{
			// An expandable list is saved on every stop unless a save is already running.
			if (!Radio114317_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding resets serviceStartRequested too, so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		// Removes the polling runnable from both views, whichever one last re-posted it.
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}

		// Dropping the cached views makes them be looked up again, and makes updatePlaybackUi set
		// the title on the next start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor)
	{
		// -1 means no swatch colour, so the controls background is left alone; the title colour is
		// still applied.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the two SetRingtoneService results.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (BROADCAST_RINGTONE_SET.equals(action))
			{
			}
			else if (BROADCAST_RINGTONE_ERROR.equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if (BROADCAST_PLAYLIST_LOADED.equals(action))
			{
				// Computed before the playlist field is replaced: the service counts as playing
				// this list if it has none or holds the same playlist.
				final boolean playingCurrentList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString(PREF_REPEAT_MODE, "OFF"));
				final Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

				final Playlist loadedList = Radio114317_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null)
				{
					// The saved repeat and shuffle modes are applied to the loaded list before it
					// reaches the service and the adapter.
					playlist = loadedList;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);

					refreshList();

					// Saves the freshly loaded list back to the playlist file.
					savePlaylist();

					// Ensure the audio service is talking about the right list.
					if (playingCurrentList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isCurrentPlaylistPlaying())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							startTimeBlink();
						}
					}
				}
			}
			else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
			{
				// No saved list to load, so a new one is expanded from the resources.
				expandPlaylist();
			}
			else if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
			{
				final boolean playingCurrentList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString(PREF_REPEAT_MODE, "OFF"));
				final Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

				final Playlist loadedList = Radio114317_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);

					refreshList();

					// Ensure the audio service is talking about the right list.
					if (playingCurrentList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner is hidden even when no expanded list could be fetched.
				hideRefreshProgress();
			}
			else if (BROADCAST_PLAYLIST_SAVED.equals(action))
			{
			}
			else if (BROADCAST_PLAYLIST_ERROR.equals(action))
			{
				final String errorStatus = intent.getStringExtra(EXTRA_STATUS);
				if (errorStatus != null)
				{
					// The status name must match a PlaylistStatus constant, since valueOf throws
					// otherwise. Only an expansion error hides the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status)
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
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Broadcasts are ignored while the service holds another playlist, so another screen's
			// playback does not change this one.
			if (!isCurrentPlaylistPlaying())
			{
				return;
			}

			if (BROADCAST_STATE_CHANGED.equals(action))
			{
				final String stateString = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				// Preparing and Playing show the Pause button and stop the blink; Paused shows
				// Play and starts the blink; Stopped resets the seek bar and clears the title
				// unless it already reads no_track.
				switch (state)
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();

						updatePlayPauseButtons(false);
						stopTimeBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();

						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}

				// The rows' cache states follow the player.
				cacheTask = new CacheSyncTask();
				cacheTask.activity = Radio114317.this;
				cacheTask.execute();

				RecyclerView.Adapter existingAdapter = recycler.getAdapter();
				if (existingAdapter != null)
				{
					existingAdapter.notifyDataSetChanged();
				}
			}
			else if (BROADCAST_POSITION_CHANGED.equals(action))
			{
				// The seek bar is found lazily; without it only the time text moves.
				if (seekBar == null)
				{
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				}
				if (seekBar != null)
				{
					final int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					final int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
			{
				String nowPlaying = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// Empty text becomes no_track. While stopped, a title other than no_track is
				// cleared instead, matching the Stopped handling above.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					final AudioService.PlaybackState pbState = audioService.getPlaybackState();
					if (pbState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
			}
			else if (BROADCAST_TRACK_CHANGED.equals(action))
			{
			}
			else if (BROADCAST_ERROR.equals(action))
			{
				final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Runs on a background thread and brings each row's cache entry in line with the files on
	 * disk, the cache settings and the player. It returns whether anything changed, and
	 * onPostExecute then redraws the list on the UI thread.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio114317 activity;

		@Override
		protected final Object doInBackground(final Object[] params)
		{
			final Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null)
			{
				// keepInCache keeps the cached flag only while the file exists; downloadQueued
				// starts queued downloads.
				final boolean keepInCache = CacheSettings.isCacheEnabled();
				final boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					final boolean isPlayingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is the item compared
					// against.
					final AudioItem currentItem = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++)
					{
						if (isCancelled())
						{
							break;
						}

						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							final String itemId = audioItem.uri;
							final boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if (activity.cacheService.isItemKnown(itemId))
							{
								final CacheItem cacheItem = activity.cacheService.getItem(itemId);
								// A flagged item loses its flag when caching is off or its file is
								// gone. A downloaded but unflagged item is flagged if its file is
								// there, otherwise reset to NONE.
								if (cacheItem.cached)
								{
									if (!(keepInCache && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setItemFlag(itemId, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (keepInCache && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(itemId, true);
									}
									else
									{
										activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								final CacheItem.CacheState cacheState = cacheItem.state;
								// Queued remote, non-live items are downloaded when auto-download
								// is on. A PLAYING or STREAMING mark on any row other than the
								// current one of the played list becomes STOPPED.
								if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED)
								{
									// Download the queued item.
									if (audioItem.isRemote() && !audioItem.type.isLiveStream())
									{
										activity.cacheService.downloadFile(audioItem.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingList || !isCurrentItem))
								{
									activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current row mirrors the player: STREAMING or PLAYING while it
							// plays, PAUSED while paused. A stopped player leaves the row as it
							// is.
							if (isPlayingList && isCurrentItem)
							{
								// Mirror the player state on the current item.
								final CacheItem.CacheState playState;
								if (activity.audioService.isPlaying())
								{
									playState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused())
								{
									playState = CacheItem.CacheState.PAUSED;
								}
								else
								{
									continue;
								}

								activity.cacheService.setItemStatus(itemId, playState);
								changed = true;
							}
						}
					}
				}
				else
				{
					final int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++)
					{
						if (isCancelled())
						{
							break;
						}

						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							final String itemId = audioItem.uri;

							if (activity.cacheService.isItemKnown(itemId))
							{
								final CacheItem cacheItem = activity.cacheService.getItem(itemId);
								if (cacheItem.cached)
								{
									if (keepInCache && activity.cacheFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.cacheService.setItemFlag(itemId, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (keepInCache && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(itemId, true);
									}
									else
									{
										activity.cacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				final AudioCacheService cacheService = activity.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Object resultObject)
		{
			final Boolean changed = (Boolean)resultObject;
			// The result is a Boolean from doInBackground; the list is redrawn only when a change
			// was made and the task was not cancelled.
			if (!isCancelled() && changed && activity.recycler != null)
			{
				RecyclerView.Adapter existingAdapter = activity.recycler.getAdapter();
				if (existingAdapter != null)
				{
					existingAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
