/*
 * Runs a playlist screen for a radio-style list of tracks. The list sits in a RecyclerView, the
 * play, pause and stop controls sit above it, and all playback happens in a bound AudioService.
 * The playlist is either built at once from resource arrays or loaded and expanded by
 * Radio114336_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver keeps the title, elapsed time, buttons and cache
 * states in step with the player. onStart binds both services and registers the receivers, and
 * onStop saves the list and undoes all of it. Because the activity and the service can hold the
 * same Playlist object, changes to shuffle mode, repeat mode and the current index made here are
 * seen by the player.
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
 * One screen that also acts as its own click listener for the control buttons and as the adapter's
 * listener for row taps and row context menus, so all user actions arrive at methods of this
 * class.
 */
public class Radio114336 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means not resolved yet. onCreate resolves it once, and the share paths use it to build
	 * the fallback "listening to" text from the app name.
	 */
	int appNameResId = -1;

	private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from onServiceConnected until onServiceDisconnected or the unbind in onStop, so it
	 * shows whether audioService can be trusted to be live.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when a bind is issued and cleared in onStop. This keeps onStart from issuing a second
	 * bind while the first is still pending.
	 */
	private boolean bindRequested = false;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static ParentChecker sHelper = new ParentChecker();
	private static boolean enabled = true;

	/**
	 * Mirrors the text last written by setTrackTitle, even when the view was missing. It is saved
	 * in the instance state so the title survives recreation, and it is compared with the no_track
	 * string when the player stops.
	 */
	private String statusText;
	/**
	 * The running track-info fetch. It is cleared when the result is shown, cancelled when the
	 * progress dialog is cancelled, and cancelled in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * The item whose info is being fetched for dialog 3. It is parcelled in onSaveInstanceState,
	 * so a recreated activity still knows which item the dialog was for.
	 */
	AudioItem pendingItem;
	/**
	 * Value recorded by TrackLoadListener.onError and compared by isNewHtml to skip a second
	 * status read for the same stream; volatile makes a write from any thread visible to later
	 * reads.
	 */
	volatile String lastBadHtml;

	// Track info dialog state
	private View trackInfoView;
	/**
	 * The fields from here to trackInfoScrollY are filled by fillTrackInfo or the callback
	 * classes, read by onPrepareDialog for dialog 2, and saved and restored with the instance
	 * state.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	// UI views
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;

	// Play, stop and pause buttons
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Toolbar colour and text colour
	private int toolbarColor;
	/**
	 * Both colours are defaults only; applyThemeColor overwrites them during onCreate and again
	 * whenever a toolbar swatch arrives.
	 */
	private int textColor = 0xDFFFFFFF;
	private int toolbarTextColor = 0xDFFFFFFF;

	/**
	 * These four flags gate the context-menu entries. Nothing in this class changes them, so as
	 * set only the share entry is added, and the ringtone, notification and alarm groups in
	 * onContextItemSelected do nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The pair remembers which sound type (1 ringtone, 2 notification, 3 alarm) and which track a
	 * permission or settings round trip is for. -1 means nothing is pending, and every way the
	 * flow ends resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Created once and reused, so a new message replaces the text of the toast on screen instead
	 * of queueing a second toast behind it.
	 */
	private Toast toast = null;

	private int displayRotation = -1;

	/**
	 * True when the playlist has to be built by the PlaylistManager rather than read straight from
	 * resources. onStop then saves the list, and onRestart refreshes the ad.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * Asks for track 0 to be played once both the playlist and the service are ready. It is
	 * consumed by refreshList or onServiceConnected, whichever gets there first with both in
	 * place.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index taken from the AutoPlayTrack extra; -1 means none. When set it wins over
	 * autoPlayPending.
	 */
	private int autoPlayTrack = -1;
	private MenuItem refreshItem;
	private boolean shareVisible = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the Refresh item; it is saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * Records that refresh progress was asked for before the menu item existed, so
	 * onCreateOptionsMenu can show it once the menu is built.
	 */
	private boolean startProgressPending;

	private CacheSyncTask cacheTask;
	private TrackInfoLoader cacheStateListener;
	private boolean timeTextVisible = false;
	/**
	 * Created with the activity, so it posts to the thread that built the activity. The dialog
	 * work in showTrackInfo and onPrepareDialog is posted through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * On connect it gets the service through the binder's reference, agrees with the service on
	 * one playlist object, and then runs any pending auto play. serviceRef.get() can yield null,
	 * which is why every later use checks audioService.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			showsTime();
			updateNowPlaying();
			// A service already paused on this list makes the elapsed time blink at once, as the
			// Paused broadcast would.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// When the service holds a non-empty list that isSamePlaylist matches, the activity
			// adopts the service's object. When the service holds nothing or an empty list, it is
			// handed the activity's list instead.
			if (playlist != null && audioService != null) {
				Playlist activeList = audioService.getPlaylist();
				if (activeList != null && activeList.size() != 0) {
					if (playlist.isSamePlaylist(activeList)) {
						// Use the service's copy of the playlist
						playlist = activeList;
						// Player type 3 is written every time the activity hands the service a
						// playlist, and it is sent as the PLAYER_TYPE extra as well.
						audioService.playerType = 3;
						// isCacheEnabled() is the constant false, so auto play on the service is
						// switched off here.
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(activeList);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();
				// This is worked out after the hand-over above, so it compares against whatever
				// list the service now holds.
				boolean sameList = (playlist.isSamePlaylist(audioService.getPlaylist()));
				// Example: the activity was started with AutoPlayTrack=4 and the service is paused
				// on another list, so track 4 plays. If it is paused on this same list, nothing
				// plays and the request is still cleared.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					// Returns after clearing both requests, so one connection starts at most one
					// track.
					return;
				}
				// Same rule as above: track 0 plays only when the service is stopped, or paused on
				// a different list.
				if (autoPlayPending) {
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

	/**
	 * Connection to the cache service. Its onServiceConnected fills audioCacheService, which
	 * CacheSyncTask and context-menu groups 11 to 19 use, and each group falls back to a service
	 * intent while it is null.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			audioCacheBound = true;
			// Both cache file calls run on every connect, before anything else in the activity can
			// reach audioCacheService through this connection.
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.preloadCache("Radio114336_cache.dat");
			isCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clears the listener along with the bound flag, so nothing keeps a reference into the
			// lost service.
			audioCacheBound = false;
			cacheStateListener = null;
			isCacheEnabled();
		}
	};

	/**
	 * BlinkTimer runs this runnable repeatedly. Each run shows or hides the elapsed time and flips
	 * timeTextVisible, so the next run does the opposite.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			// Toggle the elapsed time between visible and invisible
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
				timeTextVisible = !timeTextVisible;
			}
		}
	});

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Lower-cases the literal and appends the suffix, giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	// Fixed feature switches of this player
	private static boolean hasSeekBar() {
		// This method and the two that follow return constants, so every branch that depends on
		// them has a fixed outcome for this screen.
		return false;
	}

	private static boolean showsTime() {
		return true;
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	/**
	 * Constant false: the cache-related auto-play settings passed to the service are always off.
	 */
	private static boolean isCacheEnabled() {
		return false;
	}

	/**
	 * Parses the stored enum name with valueOf and defaults to "OFF". The value is only ever
	 * written from mode.name() in setRepeatMode, so it always parses back.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
	}

	/**
	 * This method starts a background service which adds more titles to the
	 * current playlist and saves the playlist.
	 */
	private void startPlaylistExpand() {
		// Builds a seed playlist with the shuffle mode chosen by getPlaylistMode and repeat off.
		// It publishes that list through the manager's static setter, then starts the EXPAND
		// action, passing the resource array ids and asking for a save once the expansion is done.
		Intent extendIntent = new Intent("com.mivorio.dev516441.app488490.Radio114336.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio114336_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio114336/radio_playlist_16";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio114336_PlaylistManager.setCurrentPlaylist(builder.build());
		extendIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID", R.array.Radio114336_track_files);
		extendIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio114336_track_titles);
		extendIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio114336_track_descriptions);
		extendIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio114336_track_types);
		extendIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114336_playlist.json");
		extendIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(extendIntent);

		// The spinner stays up until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
		// calls hideRefreshProgress.
		showRefreshProgress();
	}

	/**
	 * Updates the track list from the current Playlist and starts any pending
	 * auto play.
	 */
	private void refreshList() {
		// The adapter is created on the first call and only handed the new playlist after that, so
		// row views and the scroll state are kept when a loaded or expanded list replaces the old
		// one.
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			// Set up an adapter from the current playlist
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio114336));
		}
		else {
			// Replace the playlist in the adapter
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll back to the saved position
		restoreListPosition();

		// Handle autoPlay
		if (playlist != null && audioService != null) {
			// Auto play starts only when the service is stopped, or is paused on a different
			// list. In any other state the request is dropped, because autoPlayTrack is reset
			// either way. This keeps a reloaded list from restarting playback the service already
			// has in hand.
			if (autoPlayTrack >= 0) {
				// This compares against the service's list as it is now. The tap and row paths
				// hand the service a list in playTrack, so that call changes what later checks
				// see.
				boolean sameList = (playlist.isSamePlaylist(audioService.getPlaylist()));
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// With no request of either kind there is nothing to do, and autoPlayPending is
				// left untouched.
				if (!autoPlayPending) return;
				boolean sameList = (playlist.isSamePlaylist(audioService.getPlaylist()));
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}
			// Reached only after one of the requests was handled. If the service isn't bound yet,
			// both requests stay set, and onServiceConnected later runs the same checks.
			autoPlayPending = false;
		}
	}

	/**
	 * Preferences file shared by name with other audio screens, holding REPEAT_MODE and
	 * PLAYLIST_MODE. The list position goes to getPreferences instead, which is private to this
	 * activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity",
			android.content.Context.MODE_PRIVATE);
	}

	/**
	 * Gets the shuffle mode: the one chosen from the menu, else the current playlist's or the
	 * service's.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// A stored menu choice wins. Without one, the mode comes from the current playlist, then
		// from the service, then defaults to SEQUENTIAL. Example: nothing stored and no playlist
		// yet but a bound service in SHUFFLE gives SHUFFLE.
		String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, which may be the same
	 * object, then stores it so getPlaylistMode prefers it from now on.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode order, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = order;
		}

		Playlist activeList = null;
		if (audioService != null) {
			activeList = audioService.getPlaylist();
		}
		if (activeList != null) {
			activeList.shuffleMode = order;
		}

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				// commit writes synchronously on the calling thread, so the next getPlaylistMode
				// call already sees the new value.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Shows list scrolled so the previously-displayed item is the first visible
	 * item.
	 */
	private void restoreListPosition() {
		// Reads the index saved by saveListPosition, defaulting to 0, and scrolls so that row
		// comes into view.
		int listIndex = 0;
		SharedPreferences settings = getPreferences(android.content.Context.MODE_PRIVATE);
		if (settings != null) {
			listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the position we're currently scrolled to, so we can jump back to it
	 * when the activity is restarted.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully on screen, for
			// example on an empty list, and that is stored as 0. The playback state and current
			// index are written alongside it in the same commit.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
			SharedPreferences settings = getPreferences(android.content.Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * Gets a "listening to" text for an AudioItem, describing it in the form
	 * "Title (Artist, Album, Year) Url".
	 */
	private String getNowPlayingText(AudioItem item) {
		// Examples: title "Song", artist "A", year "1999" and no album gives "Song (A, 1999)";
		// only a year gives "Song (1999)"; a remote item then gets " " plus its uri appended.
		// Without a title the uri alone is used. The result is always passed through the
		// listening_to format, even when the text inside it is empty.
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				String more = "";
				if (hasArtist || hasAlbum || hasYear) {
					// Construct a string describing the artist and album
					more = title + " (";
					if (hasArtist) {
						more += artist;
						if (hasAlbum) more += ", " + album;
						if (hasYear) more += ", " + year;
					}
					else if (hasAlbum) {
						more += album;
						if (hasYear) more += ", " + year;
					}
					else {
						if (hasYear) more = more + year;
					}
					more += ")";
				}
				else {
					// No more information than a title is available
					more = title;
				}
				if (item.isRemote()) {
					// If this item has a URL, add that
					if (more.length() > 0) more = more + " ";
					more += item.uri;
				}
				nowPlaying = more;
			}
			else {
				// We don't have a title, but we might have a URL
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Displays a short message, reusing the same toast.
	 */
	private void showToast(String message) {
		// Null and empty messages are ignored. The toast is built once with empty text and only
		// changes its text later.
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
	 * vibrant == -1 means the swatch brought no colour, so the controls background keeps its
	 * colour. The text colour is still applied, and a -1 there makes applyThemeColor fall back to
	 * the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrant, int textColor) {
		// See if there's a new colour to handle
		if (vibrant != -1) {
			toolbarColor = vibrant;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(textColor);
	}

	/**
	 * Resolves the toolbar_theme attribute. A result of 0 means it is not set, so textColor keeps
	 * its previous value. toolbarTextColor becomes the theme's accent, with textColor passed as
	 * the fallback, and the play, pause and stop icons, title and elapsed time are tinted with
	 * textColor.
	 */
	private void applyThemeColor(int textColorFromSwatch) {
		// Without a given colour, use the text colour of the toolbar theme
		if (textColorFromSwatch == -1) {
			int tt = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (tt != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tt));
			}
		}
		else {
			textColor = textColorFromSwatch;
		}

		// We also need the correct colour for text in the toolbar
		toolbarTextColor = textColor;
		int tt = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (tt != 0) {
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, tt), textColor);
		}

		// Colour the playback buttons, the title and the elapsed time
		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null) button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.pause);
		if (button != null) button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(textColor);
		}

		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) timeView.setTextColor(textColor);
		button = (ImageView)findViewById(R.id.stop);
		if (button != null) button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio114336_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Parent screen class names come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return sHelper.isReachable(this, "material");
	}

	/**
	 * Determines if a device has built-in phone service.
	 */
	private boolean hasPhoneService() {
		// A missing TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE, as
		// on a Wi-Fi-only tablet, gives false. setRingtone and the ringtone menu entry depend on
		// this.
		TelephonyManager phone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Empty override: leaving the screen triggers nothing here, and the superclass version is not
	 * called.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Order matters here: the controls stub is inflated before the buttons are looked up, the
	 * RecyclerView and layout manager are set before the playlist can be loaded, and restored
	 * state is read before the load decides on a maximum age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio114336_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated view keeps the id given in its own layout instead of taking
			// an id from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}

		// Wire up the play, pause and stop buttons.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// Set up the RecyclerView and its LinearLayoutManager
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Tells the RecyclerView that changes to the adapter's contents never change its own size,
		// so swapping playlists does not force a layout of the list's parent.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once; a value that is already set is kept.
		if (appNameResId == -1) appNameResId = AppUtils.getAppNameResId(this);

		boolean dialogShowing = false;
		// A restored dialog, either showing or still loading, makes dialogShowing true, and that
		// later changes the playlist maximum age to 0.
		if (savedInstanceState != null) {
			// Restore any pending track info tasks
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			dialogShowing = showingTrackInfo;
			// The keys read here must match the ones written in onSaveInstanceState, letter for
			// letter.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				dialogShowing = true;
			}
			// Restore track info
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restore the track title
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title through setTrackTitle, so the view shows it at once and
			// statusText holds it again.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Intent extras are read only on a fresh start, so a recreated activity never replays an
		// auto-play request.
		Intent startIntent = getIntent();
		boolean fromNotification = false;
		if (startIntent != null && savedInstanceState == null) {
			// -1 means no track was requested. A notification start never auto plays track 0, but
			// an AutoPlayTrack extra still applies.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}

		// Start playing the first track on a fresh start
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// Load the playlist unless the PlaylistManager is already loading it
		if (!Radio114336_PlaylistManager.isLoading(this)) {
			// Runs only when the manager isn't already loading. An expandable list is loaded from
			// the saved JSON, and its answer comes back as PLAYLIST_LOADED, or as
			// PLAYLIST_NOT_LOADED, which starts an expansion. A fixed list is built here and shown
			// at once.
			playlistExpandable = (Playlist.isExpandable(this, R.array.Radio114336_track_types, R.array.Radio114336_track_files));
			if (playlistExpandable) {
				needRefresh = true;
				// Use a day as the maximum age of the stored playlist, or no
				// age while the track info dialog is showing
				final long maxAge;
				// On a fresh start both flags are false, so the maximum age is 24 hours
				// (1000*60*60*24 = 86,400,000 ms). While a track-info dialog is showing or
				// loading, 0 is passed instead.
				if (!showingTrackInfo && !dialogShowing) {
					maxAge = (1000 * 60 * 60 * 24);
				}
				else {
					maxAge = 0L;
				}
				Intent loadIntent = new Intent("com.mivorio.dev516441.app488490.Radio114336.PlaylistManager.action.LOAD", null, this, Radio114336_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114336_playlist.json");
				loadIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			}
			else {
				// We have a playlist resource which never needs to be expanded,
				// so we can load it at once without starting the PlaylistManager
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Same path string and modes as the seed list in startPlaylistExpand, but filled
				// straight from the four resource arrays.
				builder.path = "Radio114336/radio_playlist_16";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio114336_track_files, R.array.Radio114336_track_titles, R.array.Radio114336_track_descriptions, R.array.Radio114336_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				// The playlist exists at this point, so refreshList can fill the adapter, and it
				// also handles auto play if the service happens to be bound already.
				refreshList();
			}
		}
		else {
			// The manager is already busy and its broadcast will deliver the list. Only a fresh
			// start has to recompute whether the list is expandable; a recreated activity got
			// these flags from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio114336_track_types, R.array.Radio114336_track_files);
				needRefresh = playlistExpandable;
			}
			// If an expansion is running, the spinner is shown again; with no menu yet this only
			// sets startProgressPending.
			if (Radio114336_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Start the banner ad
		AdManager.loadBanner(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the display rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The current display rotation is kept in displayRotation.
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Apply an initial theme colour
		applyThemeColor(-1);
	}

	/**
	 * Loads the banner again when the delayed ad load fires.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Start the banner ad
		AdManager.loadBanner(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch and drops the item and service references before the superclass tears
	 * down.
	 */
	@Override
	public void onDestroy() {
		// Stop any track info task
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The share item is forced into the action bar or removed. Refresh is kept only when
	 * needRefresh is set, and then a pending progress request is replayed, because
	 * showRefreshProgress could only set a flag while refreshItem was null.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Show the share item as an action, or remove it
		if (shareVisible) {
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

		// Handle the Refresh icon's state
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes the inflater and menu on to the superclass's three-argument version.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Each case decides whether the item was fully handled. A false result also lets the
	 * superclass act, as happens for the shuffle items and for repeat items when there is no
	 * playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Set to true if we've handled the menu option
		boolean result;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This item only shows a message; it never scrolls the list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.refresh:
				// User chose the "Refresh" item; update the playlist
				saveListPosition();
				// The scroll position is saved before the expansion starts, so refreshList can
				// scroll back to it when PLAYLIST_EXPANDED arrives.
				startPlaylistExpand();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio114336");
				Analytics.trackEvent("Radio", "Refresh", null);
				result = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
					break;
				}
				result = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
					break;
				}
				result = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
					break;
				}
				result = false;
				break;

			// The share text comes from the service's now-playing text when it has a current
			// track; the placeholder no_track string is not used. The uri is appended for remote
			// items. Otherwise the playlist's current item is used, and the app name is the last
			// fallback.
			case R.id.share: {
				// User chose the "Share" item; show the share UI
				String title = "";
				if ((audioService != null && audioService.hasCurrentTrack())) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = getNowPlayingText(playlist.getCurrentItem());
				}

				// Provide a default message in case there's no text to share
				if (title.length() == 0) {
					// Fallback text when neither the service nor the playlist gave anything to
					// share.
					String appName = AppUtils.getAppName(Radio114336.this, appNameResId);
					title = getString(R.string.listening_to, appName);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);

				result = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Returns false after changing the mode, so the superclass also sees the item.
				result = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;

			// Asks the service to stop through an intent rather than a direct call; without a
			// bound service nothing happens, but the item still counts as handled.
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio114336.this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;

			default:
				// Something we haven't handled was selected
				result = false;
				break;
		}

		return (result || super.onOptionsItemSelected(item));
	}

	/**
	 * Same fan-out as setPlaylistMode: the service, the activity's list and the shared preferences
	 * all get the new mode, so getRepeatMode and the repeat indicator cycle stay in step.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Also save this new value
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the restore keys that onCreate reads back. The scroll offset is read from the live
	 * dialog only while it is showing; otherwise onCreate gets its default of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Remember if track info is showing, and if it is, remember
		// the scroll position so we can show the dialog again the same way
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save track info strings
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Request codes 1, 2 and 3 are the sound types passed as the request code by
	 * requestRingtonePermission. They map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and
	 * the pair is cleared after every result, whatever the code and answer.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission has been granted, call setRingtone again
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

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returns true if we're allowed to modify the system settings.
	 */
	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant, so the answer is true;
		// from M on it is Settings.System.canWrite.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Dismissing
	 * the dialog any other way goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * OK opens the system screen that grants write-settings access for this package, using request
	 * code 0x32. onActivityResult then calls checkWriteSettingsPermissionDialog, which resumes
	 * with the stored type and index. Cancel or dismiss forgets them.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingRequestType = type;
		pendingTrackIndex = index;

		DialogInterface.OnClickListener cb = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// User clicked OK so launch Settings for the user to
						// change permissions
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
						startActivityForResult(intent, 0x32);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelCb = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			cb, cancelCb);
	}

	private void requestRingtonePermission(final int type, final int index) {
		// Remember what we were asked to do in case we get called again
		pendingRequestType = type;
		// Stored before any dialog appears, because the answer arrives later in
		// onRequestPermissionsResult or in the rationale dialog's button handler.
		pendingTrackIndex = index;

		// Check if write permission has already been granted
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission has not been granted yet. Explain why we need it
			// if we should, otherwise ask for it directly
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Shown only when Android says a rationale is due, meaning the user has turned the
				// request down before. OK then asks again, using the stored type as the request
				// code.
				final DialogInterface.OnClickListener cb = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// User clicked OK so request the permission
								ActivityCompat.requestPermissions(Radio114336.this,
									new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// User clicked Cancel, so we don't have anything to do.
								// Just remove the pendingRequestType so the user can
								// request again
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				final DialogInterface.OnCancelListener cancelCb = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// User cancelled the dialog so cancel our request
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
					cb, cancelCb);
			}
			else {
				// Request permission. The result is handled in
				// onRequestPermissionsResult()
				ActivityCompat.requestPermissions(this,
					new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
		else {
			// We already have permission so call setRingtone again
			switch (type) {
				// Storage permission is already granted, so the sound is set right away and the
				// pending pair is cleared.
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * statusText is updated even when the view can't be found, so the saved state still carries
	 * the title. The view reference is dropped in onStop, and updateNowPlaying treats a null
	 * reference as a cue to fetch the title from the service again.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Fills in the track info fields from an item and its Shoutcast status.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		// Compared by reference with the shared empty instance. Example: item "Station" with song
		// "Tune" gives the title "Station", a blank line, then "Tune". The Shoutcast block shows
		// online when status is not 0, then the current and unique listeners, peak, maximum and
		// bitrate, one per line.
		String shoutcastInfo;
		if (info != null && info != StreamInfo.empty()) {
			String newLine = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}

			shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online
				: R.string.metadata_status_offline)
				+ newLine
				+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
				+ newLine
				+ getString(R.string.metadata_peak_listeners, info.peakListeners)
				+ newLine
				+ getString(R.string.metadata_max_listeners, info.maxListeners)
				+ newLine
				+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			// Show media info from the item
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}

		// A stream has no artist, album or year here. Empty strings make onPrepareDialog hide
		// those sections.
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Shows the track info dialog for an item once its info has been loaded.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// No longer need these
		infoTask = null;
		// Cleared before posting, so a late cancel of the progress dialog finds no task to cancel.
		pendingItem = null;

		// The dialog work is posted so it runs on the handler's thread whichever thread delivered
		// the result. showDialog(2) builds the dialog once through onCreateDialog, and
		// onPrepareDialog then fills it from the fields set here.
		if (handler != null) {
			// Display the track info from the right thread
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Tear down the loading dialog
					removeDialog(3);

					// Remember all the values. They
					// will be displayed by onPrepareDialog()
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;

					// Show the dialog
					showingTrackInfo = true;
					showDialog(2);

					// The event label tells whether this stream's uri has been recorded by
					// TrackLoadListener.onError.
					Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Hands a new playlist to the AudioService, keeping the track being played
	 * current if the new list matches the one in use.
	 */
	private void syncServicePlaylist(Playlist newList) {
		// Does nothing unless the service is bound and newList is not null. If the service holds a
		// list that matches neither the activity's list nor newList, the service is left alone.
		if (audioService != null && newList != null) {
			Playlist audioList = audioService.getPlaylist();
			if (audioList != null) {
				Playlist.ensureLoaded();
				if (!audioList.matches(playlist)) {
					if (!audioList.isSamePlaylist(newList)) {
						return;
					}
					// Find the place in the new playlist where
					// we should continue playing
					int currentIndex = audioList.getCurrentIndex();
					// The service's own index is kept while it still points at the service's
					// current item. Otherwise the item is looked up in the new list, first as an
					// item and then by uri. Example: after an expansion the playing item moved
					// from row 2 to row 5, so row 5 becomes current.
					if (currentIndex == -1 || !AudioItem.areSame(audioList.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = newList.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = newList.indexOfUri(item.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index that wasn't found (-1) or lies out of range leaves the new list's
					// current index as it was.
					if (newList.isValidIndex(currentIndex)) {
						newList.setCurrentIndex(currentIndex);
					}
				}
				// Remember current state of audio player
				newList.playbackState = audioService.getPlaybackState();
			}

			// Hands the service the list with its state copied from the player. When the service
			// held no list, only this hand-over happens.
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * Id 3 is the indeterminate "getting track info" dialog, and cancelling it also cancels the
	 * fetch. Id 2 is the info dialog itself, whose inflated view is kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;

		switch (id) {
			case 3:
				// Progress dialog while the track info is loading
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			case 2:
				// Create a layout for the dialog contents
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						// Just close the dialog
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK and back both clear showingTrackInfo, so the dialog isn't shown
							// again after recreation.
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
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Reconciles each row's cache entry with the files on disk and with the player on a worker
	 * thread, reading the activity's fields directly. It returns true when any entry changed, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Radio114336 activity;

		@Override
		protected Boolean doInBackground(Object[] params) {
			// Without a playlist or a bound cache service there is nothing to check, and the
			// result is false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Scan the playlist and update the cached status of each item
				boolean updated = false;
				boolean allowCache = CacheSettings.isCacheEnabled();
				boolean canDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// Also make sure that we don't have playing tracks that
					// aren't actually playing.
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays some other list, the empty item stands in for the
					// current item, so no row matches it.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;

							// Only entries the cache service already knows are checked. A cached
							// flag is cleared when caching is off or the file is missing. A
							// DOWNLOADED entry gets the flag when its file exists, and otherwise
							// goes back to NONE.
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.audioCacheService.isItemKnown(url)) {
								CacheItem cache = activity.audioCacheService.getItem(url);
								if (cache.cached) {
									boolean isValidCacheItem = (allowCache && activity.audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0 &&
										new File(activity.audioCacheService.getItemPath(cache.fileName)).exists());
									if (!isValidCacheItem) {
										activity.audioCacheService.setItemFlag(url, false);
										updated = true;
									}
								}
								else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isValidCacheItem = (allowCache && activity.audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0 &&
										new File(activity.audioCacheService.getItemPath(cache.fileName)).exists());
									if (isValidCacheItem) {
										activity.audioCacheService.setItemFlag(url, true);
									}
									else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								CacheItem.CacheState oldState = cache.state;
								// A QUEUED entry starts downloading when auto download is on, but
								// only for a remote item that isn't a live stream. A row still
								// marked PLAYING or STREAMING that is no longer current is set to
								// STOPPED.
								if (canDownload && oldState == CacheItem.CacheState.QUEUED) {
									// Start the queued download
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if (oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) {
									if (!samePlaylist || !isCurrentItem) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// If the service is playing this item set the
							// state to match
							if (samePlaylist && isCurrentItem) {
								// The current row's state follows the player: STREAMING or PLAYING
								// while it plays, PAUSED when paused. A stopped player leaves the
								// state set above.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								}
								else if (activity.audioService.isPaused()) {
									// Paused
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the downloaded files are checked
					int n = activity.playlist.size();
					// Without a player only the cached-flag and DOWNLOADED checks from the branch
					// above run, with the same outcomes.
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isItemKnown(url)) {
								CacheItem cache = activity.audioCacheService.getItem(url);
								if (cache.cached) {
									boolean isValidCacheItem = (allowCache && activity.audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0 &&
										new File(activity.audioCacheService.getItemPath(cache.fileName)).exists());
									if (!isValidCacheItem) {
										activity.audioCacheService.setItemFlag(url, false);
										updated = true;
									}
								}
								else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isValidCacheItem = (allowCache && activity.audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0 &&
										new File(activity.audioCacheService.getItemPath(cache.fileName)).exists());
									if (isValidCacheItem) {
										activity.audioCacheService.setItemFlag(url, true);
									}
									else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
				return updated;
			}
			else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return false;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task, or one that changed nothing, leaves the list as it is.
			if (!isCancelled() && result.booleanValue()) {
				// We need to update the item views
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Takes the manager's results. LOADED and EXPANDED swap in the manager's current list and keep
	 * the service in step. NOT_LOADED starts an expansion. ERROR with ERROR_EXPANDING takes the
	 * spinner down.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Decode the intent we receive
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app488490.Radio114336.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is swapped, so it compares the service with the
				// list shown until now; a service with no list counts as the same.
				boolean sameAudioPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Reset the shuffle and repeat modes of the loaded playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The stored repeat and shuffle choices replace whatever modes the loaded file
				// carried.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist curList = Radio114336_PlaylistManager.getCurrentPlaylist();
				if (curList != null) {
					playlist = curList;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist runs before refreshList, so any auto play in refreshList
					// compares against the service's updated list.
					syncServicePlaylist(playlist);

					refreshList();
					// The loaded list is saved again through the manager.
					savePlaylist();
					if (sameAudioPlaylist) {
						// (Re)set the audio playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					hasSeekBar();
					showsTime();
					updateNowPlaying();
					// Starts the blink when the service is already paused on this list.
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCacheEnabled();
				}
			}
			else if ("com.mivorio.dev516441.app488490.Radio114336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist exists, so we need to create a default
				// playlist and expand it
				startPlaylistExpand();
			}
			else if ("com.mivorio.dev516441.app488490.Radio114336.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as LOADED, without savePlaylist, because the EXPAND request
				// already asked the manager to save after expanding.
				boolean sameAudioPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Reset the shuffle and repeat modes of the expanded playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist curList = Radio114336_PlaylistManager.getCurrentPlaylist();
				if (curList != null) {
					playlist = curList;

					// Reset the repeat and shuffle modes but don't call setRepeatMode()
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					if (sameAudioPlaylist) {
						// (Re)set the audio playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}
				// The spinner comes down even when the manager had no list to give.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev516441.app488490.Radio114336.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev516441.app488490.Radio114336.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status string is parsed with valueOf; only ERROR_EXPANDING affects this
				// screen.
				String errorText = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
				if (errorText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorText);
					switch (status) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	/**
	 * Every action is dropped unless the service is playing this screen's list, and that includes
	 * the case where no service is bound.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Decode the intent we receive
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) return;
			// Each playback state sets the buttons, the blink and the elapsed time. After the
			// switch a fresh CacheSyncTask runs and the list is redrawn, so the row states match
			// the player.
			if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateText)) {
					// Stopped resets the bar and time and ends the blink. The title is cleared
					// unless it already shows no_track.
					case Stopped:
						// Clear the seekbar and active item
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// Clear the track title if the stream is stopping
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// Update the item views
						hasSeekBar();
						showsTime();
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// While paused, play is shown and the elapsed time blinks until another state
					// stops the blinker.
					case Paused:
						// Update the item views
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					// Preparing takes the title straight from the service and shows pause right
					// away, before playback has really started.
					case Preparing:
						// Audio is preparing to play so update the title...
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Update the item views
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// Set the seekbar to zero and clear the elapsed label
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					default:
						break;
				}
				// The rows' cache states follow the player.
				cacheTask = new CacheSyncTask();
				// The task reads the activity through this field, so it must be set before
				// execute.
				cacheTask.activity = Radio114336.this;
				cacheTask.execute();
				// Make sure the current item is shown correctly
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seekbar
				if (seekBar == null) {
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					// The position extra, defaulting to 0, goes to the bar when there is one and
					// to the elapsed-time text in every case.
					int index = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
					seekBar.setProgress(index);
					setTimeText(TimeFormatter.format(index));
				}
				else {
					showsTime();
					int index = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(index));
				}
			}
			else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text shows no_track. A non-empty text that arrives while the
				// service is stopped blanks the title, unless it already shows no_track.
				showsNowPlayingText();
				String title = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) title = "";
				}
				setTrackTitle(title);
			}
			else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
				// An error message from the player replaces the title; a missing message changes
				// nothing.
				String message = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
				if (message != null) setTrackTitle(message);
			}
		}
	}

	/**
	 * The playlist is published through the manager's static setter before the SAVE intent starts.
	 */
	private void savePlaylist() {
		// Persist the playlist so it'll be there when we restart
		Intent saveIntent = new Intent("com.mivorio.dev516441.app488490.Radio114336.PlaylistManager.action.SAVE", null, this, Radio114336_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME", "Radio114336_playlist.json");
		Radio114336_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	public void onStart() {
		// Binding and receiver registration are guarded, so calling onStart again without onStop
		// does not create duplicates. onStop undoes each step.
		super.onStart();

		// Update the player type
		playerMode = PodcastPreferences.getPlayerType(this);

		// Connect to the player service unless we're already connected or we
		// have a connect pending. If we connect we'll receive a
		// onServiceConnected() callback
		if (!serviceBound && !bindRequested) {
			// The START intent carries player type 3. The playback connection then runs its
			// playlist and auto-play logic.
			bindRequested = true;

			Intent serviceIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound) {
			// bindService returns whether the bind was accepted, so audioCacheBound turns true
			// before onServiceConnected arrives and onStop knows whether to unbind.
			audioCacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for broadcast messages from the AudioService
		if (audioServiceReceiver == null) {
			// All receivers go through LocalBroadcastManager, so they only get broadcasts sent
			// inside this app.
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

		// Listen for messages from the SetRingtoneService
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Listen for messages from the PlaylistManager
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Radio114336.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516441.app488490.Radio114336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516441.app488490.Radio114336.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516441.app488490.Radio114336.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516441.app488490.Radio114336.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Until the service connects, this call finds audioService null and does nothing;
		// onServiceConnected calls it again.
		updateNowPlaying();
	}

	/**
	 * Only acts while the service plays this screen's list. It sets the elapsed time and the
	 * buttons, and starts the once-a-second progress updates while playing.
	 */
	private void updateNowPlaying() {
		// Update the current time/track title/button states
		if (audioService != null && isCurrentPlaylistPlaying()) {
			// Without a current track the time resets to 0:00 and only the buttons change.
			if (audioService.hasCurrentTrack()) {
				// If this is the first time we've seen a track, set the initial
				// value from the service
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				// -1 from the service means there is no position, and it is shown as 0:00.
				int index = audioService.getPosition();
				if (index != -1) {
					setTimeText(TimeFormatter.format(index));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// Any queued run is removed first, so repeated calls never start two
						// update chains.
						timeCurrentView.removeCallbacks(progressRunnable);
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	public void onStop() {
		// Saves an expandable list unless the manager is already saving. It then cancels the cache
		// task, unbinds both services and unregisters every receiver, and finally stops the
		// progress updates and the blink.
		super.onStop();

		if (playlistExpandable && !Radio114336_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Shut down the cache task
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// bindRequested is cleared along with serviceBound, so the next onStart binds again.
		if (serviceBound) {
			// Disconnect from the AudioService
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
		}

		// Unsubscribe from the broadcasts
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
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}

		// onServiceConnected starts blinking again after the next onStart if still paused.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		// Dropping the cached views makes the next setTrackTitle and updateNowPlaying look them up
		// again. updateNowPlaying also takes a null title view as its cue to take the title from
		// the service.
		trackTitleView = null;
		seekBar = null;

		// The spinner is collapsed and the pending flag cleared. A manager task still running
		// reports through PlaylistManagerReceiver, which is registered again in onStart.
		hideRefreshProgress();
	}

	/**
	 * Expands the Refresh item's action view once the menu exists. Before that it only records the
	 * request, and onCreateOptionsMenu carries it out.
	 */
	private void showRefreshProgress() {
		// Show a progress item instead of the Refresh item
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressPending = false;
		}
		else {
			startProgressPending = true;
		}
	}

	/**
	 * Collapses the item if there is one and always clears the pending request.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressPending = false;
	}

	/**
	 * Null-checked before starting the timer.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	@Override
	protected void onRestart() {
		// The ad refresh happens only for expandable playlists.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// The list position is saved on every pause, so restoreListPosition finds it after a
		// restart.
		super.onPause();

		saveListPosition();

		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the activity as changing configuration; onPause clears the flag again.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Plays a given track of the current playlist, binding to the service if
	 * necessary.
	 */
	private void playTrack(int index) {
		// The playlist's current index is set even when nothing can play, so the list highlight
		// moves anyway. The item is looked up through the adapter, so the index refers to the rows
		// on screen.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		// Playing needs both an item and a service reference; without them only the index changes.
		if (item != null) {
			if (audioService != null) {
				// Set the playlist *before* we try to play anything
				audioService.setPlaylist(playlist);
				// The service gets this list before the PLAY intent goes out, so the TRACK_INDEX
				// extra refers to this list.
				audioService.playerType = 3;

				// Send the service an intent to play a track
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", index);
				startService(playIntent);

				// Make sure the title is up to date
				trackTitleView = null;

				// A reference without a live binding, for example after onServiceDisconnected,
				// triggers a bind with the play intent so onServiceConnected runs again. Otherwise
				// the screen is updated at once.
				if (!serviceBound) {
					// Call onServiceConnected whenever we become connected
					bindRequested = true;
					bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateNowPlaying();
				}
			}
		}
	}

	/**
	 * Negative indexes, such as -1 for a row that is no longer in place, are ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		// Tapping on an item starts playback at this item
		if (index < 0) return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio114336");
	}

	/**
	 * Each entry uses its group id as the action and its item id as the track index, and
	 * onContextItemSelected reads them back the same way. Track info (group 6) appears only for a
	 * row with an item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires a phone service; notification, alarm and share
			// depend on their flag alone.
			if (ringtoneAllowed) {
				if (hasPhoneService()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed) menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed) menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id is the track index, and -1 goes to the superclass. Each group id picks an
	 * action. Every group handled here returns true, even when its flag or a null check skipped
	 * the work.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int which = item.getItemId();
		if (which != -1) {
			switch (item.getGroupId()) {
				default:
					return super.onContextItemSelected(item);

				// Groups 1 to 3 follow the same path: with write-settings access they move on to
				// the storage permission check, otherwise the settings screen is opened first.
				// Both paths keep the type and index for the callbacks.
				case 1:
					// Set this track as the ringtone
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(1, which);
						}
						else {
							requestWriteSettingsPermission(1, which);
						}
					}
					break;

				case 2:
					// Set this track as the notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, which);
						}
						else {
							requestWriteSettingsPermission(2, which);
						}
					}
					break;

				case 3:
					// Set this track as the alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, which);
						}
						else {
							requestWriteSettingsPermission(3, which);
						}
					}
					break;

				// The text comes from getNowPlayingText, so it always has the listening_to
				// wording. Errors become toasts and no intent is started.
				case 4:
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem ai = playlist.getItem(which);
							if (ai != null) {
								String title = getNowPlayingText(ai);

								// Use the app name as the default
								// "listening to" text if there's no track info
								if (title.length() == 0) {
									title = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, title);
							}
							else {
								Toast.makeText(Radio114336.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(Radio114336.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// Only stores the item and shows the progress dialog; onPrepareDialog for id 3
				// starts the actual fetch.
				case 6:
					// Load and show the track info
					if (playlist != null) {
						AudioItem ai = playlist.getItem(which);
						if (ai != null) {
							pendingItem = ai;
							showDialog(3);
						}
					}
					break;

				// Downloads a remote, non-live track and plays it afterwards. The play intent is
				// wrapped in a PendingIntent carrying the track index, the playlist id and prefix,
				// and a second PendingIntent that reloads the saved playlist. The cache service
				// fires it once the download is done.
				case 11:
					if (playlist != null) {
						AudioItem ai = playlist.getItem(which);
						if (ai != null && ai.isRemote() && !ai.type.isLiveStream()) {
							// Create an intent which will start playback when the
							// download succeeds. First we need a unique request code
							// for the PendingIntent
							int requestCode = RequestCodes.next();
							String title = ai.title;
							Intent playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", which);
							playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX", Radio114336_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
							}
							// Add an intent with which the playlist can be reloaded
							Intent loadIntent = Radio114336_PlaylistManager.createLoadIntent(this, "Radio114336_playlist.json");
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(). PendingIntents are matched on action, data,
							// component and request code but not on extras, so a reused code would
							// return an earlier intent carrying another track index.
							playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(),
								loadIntent, 0));
							// The pending intent will start the AudioService
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
								playIntent, 0);
							// Uses the bound cache service when there is one, and otherwise sends
							// a DOWNLOAD intent with AUTOPLAY set to true and the PendingIntent
							// attached.
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(ai.uri, false, true, pendingIntent);
								}
								else {
									Intent cacheIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", ai.uri);
									cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Radio", "Play", "Radio114336");
							}
							else {
								Toast.makeText(Radio114336.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12:
					if (playlist != null) {
						AudioItem ai = playlist.getItem(which);
						if (ai != null && ai.isRemote() && !ai.type.isLiveStream()) {
							// Download only, with no auto play; the same bound-or-intent fallback
							// applies.
							if (audioCacheService != null) audioCacheService.downloadFile(ai.uri);
							else {
								Intent intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", ai.uri);
								intent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				// Cancelling needs a bound cache service; without one nothing happens.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem ai = playlist.getItem(which);
						if (ai != null) audioCacheService.cancelDownload(ai.uri);
					}
					break;

				// Both groups simply play the row, as a tap does.
				case 14:
				case 15:
					playTrack(which);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio114336");
					break;

				case 16:
					// Pause and stop are sent only when this row is the current track of the list
					// the service is playing.
					if (audioService != null && playlist != null && isCurrentPlaylistPlaying() && playlist.isCurrentIndex(which)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;

				case 17:
					if (audioService != null && playlist != null && isCurrentPlaylistPlaying() && playlist.isCurrentIndex(which)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;

				case 18:
					if (audioService != null && playlist != null) {
						// Resets the stored progress of a track to 0. When the player is on this
						// exact track it is stopped first, and the list is redrawn only when
						// something changed.
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
							// Stop the player first if it's using this track
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(which), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(which), 0);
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

				// Deletes the cached file through the bound service, or through a DELETE intent
				// when none is bound.
				case 19:
					if (playlist != null) {
						AudioItem ai = playlist.getItem(which);
						if (ai != null) {
							if (audioCacheService != null) audioCacheService.deleteCachedFile(ai.uri);
							else {
								Intent intent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", ai.uri);
								startService(intent);
							}
						}
					}
					break;
			}
		}
		else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * True whenever the bound service holds the same playlist, whether it is playing, paused or
	 * stopped. Example: paused on this list gives true, and a service playing another list gives
	 * false.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean same = false;
		if (audioService != null && playlist != null) {
			same = (playlist.isSamePlaylist(audioService.getPlaylist()));
		}
		return same;
	}

	/**
	 * Only request code 0x32, the write-settings screen, is handled here; everything goes on to
	 * the superclass afterwards.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write settings screen
		switch (requestCode) {
			case 0x32:
				checkWriteSettingsPermissionDialog();
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void checkWriteSettingsPermissionDialog() {
		// If the user now allows us to write settings, continue with the
		// pending request, otherwise forget it
		if (canWriteSettings()) {
			// Resumes only when both a type and an index were remembered. If access is still
			// missing, both are forgotten.
			if (pendingRequestType != -1 && pendingTrackIndex != -1) {
				requestRingtonePermission(pendingRequestType, pendingTrackIndex);
			}
		}
		else {
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The ringtone flow needs external storage to be mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Maps the three RingtoneManager types to their display names. Any other type throws
	 * IllegalArgumentException; the callers in this class only pass those three.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return typeName;
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * phone service when the type is ringtone. Each failure shows its own toast. If all pass,
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtone(final int which, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {

				AudioItem item = null;
				if (playlist.isValidIndex(which)) {
					item = playlist.getItem(which);
				}
				if (item != null) {
					// Check for a live item
					if (item.type.isLiveStream()) {
						String typeDescription = getRingtoneTypeName(ringtoneType);
						// Show a message that it can't be done
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeDescription), Toast.LENGTH_LONG).show();
						return;
					}
					// Check we have a phone service if we're trying to set the ringtone
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// We'll use a service to do the work
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(setRingtoneIntent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String typeDescription = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeDescription), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Android calls this on every showDialog, so both dialogs are set up fresh each time they are
	 * shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// Each optional section, made of heading, rule and text, is shown only when its field
			// is non-empty. Otherwise all three are set to GONE, so a stream shows only its title,
			// status block and description.
			case 2:
				// We're showing the info dialog and we need to fill in all the
				// parts we want to see
				if (!showingTrackInfo || trackInfoView == null) break;

				// Title
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				// An empty title falls back to the track_has_no_title string.
				if (titleTextView != null) {
					String title = trackInfoTitle;
					if (title == null || title.length() == 0) title = getString(R.string.track_has_no_title);
					titleTextView.setText(title);
				}
				// Artist
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					// If there's something to show, show the whole block;
					// otherwise hide it
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null) artistLineView.setVisibility(View.GONE);
					if (artistTextView != null) artistTextView.setVisibility(View.GONE);
				}
				// Album
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null) albumLineView.setVisibility(View.GONE);
					if (albumTextView != null) albumTextView.setVisibility(View.GONE);
				}
				// Year
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null) yearLineView.setVisibility(View.GONE);
					if (yearTextView != null) yearTextView.setVisibility(View.GONE);
				}
				// ShoutCast
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
				}
				// Description
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// Restore the scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// Scrolling is posted so it runs after the new text has been laid out. A
						// scrollTo made before layout would be clamped to the old content height.
						if (scrollView != null) {
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
				}
				break;

			// Starts the fetch that fills dialog 2. A live stream reads its status unless its uri
			// was recorded as failing, in which case empty info is shown at once. An asset is read
			// from the app's assets, and any other item is read from its uri.
			case 3:
				// Start loading the track info
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Read the stream status unless its page failed before
						if (isNewHtml(item.uri)) {
							// The task is stored in infoTask, so cancelling the progress dialog
							// can cancel it.
							pendingItem = item;
							TrackLoadListener listener = new TrackLoadListener(this, item);
							StreamInfoTask task = new StreamInfoTask(listener);
							infoTask = task;
							task.execute(new String[] {item.uri});
						}
						else {
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else {
						pendingItem = item;
						TrackInfoCallback callback = new TrackInfoCallback(this, item);
						// An asset path is prefixed with the playlist folder when the folder is
						// set. Example: folder "Radio114336" and uri "a.mp3" give
						// "Radio114336/a.mp3".
						if (item.isAsset()) {
							// Read the info from the asset file
							AssetInfoTask task = new AssetInfoTask(callback);
							infoTask = task;
							try {
								String filename = item.uri;
								String baseFolder = playlist != null ? playlist.folder : null;
								if (baseFolder != null && !"".equals(baseFolder)) {
									// This item is in the asset folder of the playlist
									filename = baseFolder + "/" + filename;
								}
								// openFd throws IOException when the file is missing or stored
								// compressed. The catch then shows the info the item itself
								// carries.
								AssetFileDescriptor afd = getAssets().openFd(filename);
								task.execute(new AssetFileDescriptor[] {afd});
							}
							catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											// Show what the item itself tells us
											removeDialog(3);
											// fillTrackInfo with null info takes the item-only
											// branch, so the dialog shows just the title and
											// description.
											fillTrackInfo(item, null);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						}
						else {
							// Read the info from the URL
							UrlInfoTask task = new UrlInfoTask(callback);
							infoTask = task;
							task.execute(new String[] {item.uri});
						}
					}
				}
				else {
					// With no pending item, for example when the dialog is prepared after a
					// restore without one, the progress dialog is removed and a toast explains
					// why.
					if (handler != null) {
						// Display the error message from the right thread
						handler.post(new Runnable() {

							@Override
							public void run() {
								removeDialog(3);
								Toast.makeText(Radio114336.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Looks the view up lazily, so the text can be set before the controls are known, and ignores
	 * the call when the view doesn't exist.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Repeats itself every 1000 ms while the service plays, posting through the seek bar when
	 * there is one and otherwise through the time view. updateNowPlaying starts the chain and
	 * onStop removes it from both views.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int index = audioService.getPosition();
					// -1 means there is no track. setProgress keeps the value inside the bar's
					// range, so the bar shows its start and the time reads 0:00.
					if (index != -1) {
						seekBar.setProgress(index);
						setTimeText(TimeFormatter.format(index));
					}
					else {
						seekBar.setProgress(index);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					showsTime();
					int index = audioService.getPosition();
					if (index != -1) {
						setTimeText(TimeFormatter.format(index));
					}
					else {
						// We don't have a track
						setTimeText("0:00");
					}
					// Once playback stops, the chain simply isn't posted again.
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Pause is shown only when the caller says playing and the service holds this screen's list;
	 * in every other case play is shown. The stop button is never changed here.
	 */
	private void updatePlayPauseButtons(boolean play) {
		boolean isPlaying = (play && isCurrentPlaylistPlaying());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Ignore null views
		if (view == null) return;
		// Play starts the playlist's current index, or 0 when there is no playlist. Pause and stop
		// are plain service intents, and each does nothing without a service reference.
		switch (view.getId()) {
			case R.id.play:
				// Start or restart playback
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio114336");
				}
				break;

			case R.id.pause:
				// Pause the player
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case R.id.stop:
				// Stop playing
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// While the service plays this list, previous and next go to the service. Otherwise
			// only the playlist cursor moves and the list is redrawn, with no playback started.
			case R.id.prev:
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else {
					// We're not playing, so change the current item but keep
					// the service stopped
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Toggles between SEQUENTIAL and SHUFFLE using the effective mode from
			// getPlaylistMode, and confirms with a toast.
			case R.id.indicator_shuffle:
				// Toggle the shuffle mode
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
				// step.
				Playlist.RepeatMode mode = getRepeatMode();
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

					default:
						break;
				}
				break;
		}
	}

	/**
	 * A null url is never new. Any other url is new unless it equals the stored failure value, so
	 * with nothing stored every stream gets its status read.
	 */
	private boolean isNewHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Receives media metadata for a non-live item. It fills the artist, album and year fields,
	 * blanks the stream block and shows dialog 2. A null result leaves those three fields empty.
	 */
	static final class TrackInfoCallback implements MetadataCallback {

		final Radio114336 radio;
		final AudioItem item;

		TrackInfoCallback(Radio114336 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void onMetadata(MediaMetadata metadata)
		{
			// The loading dialog is removed and the task cleared before dialog 2 is shown, so
			// cancelling the old progress dialog can't cancel anything.
			radio.removeDialog(3);
			radio.infoTask = null;
			radio.trackInfoTitle = item.title;
			if (metadata != null)
			{
				radio.trackInfoArtist = metadata.artist;
				radio.trackInfoAlbum = metadata.album;
				radio.trackInfoYear = metadata.year;
			} else
			{
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.pendingItem = null;
			radio.showDialog(2);
			Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
		}
	}

	/**
	 * Shows dialog 2 with only the item's own title and description. It is the same field setup as
	 * TrackInfoCallback's null-metadata case, with a different event label.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {

		final Radio114336 radio;
		final AudioItem item;

		TrackInfoErrorRunnable(Radio114336 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void run()
		{
			radio.removeDialog(3);
			radio.infoTask = null;
			radio.pendingItem = null;
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.showDialog(2);
			Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	/**
	 * Removes the loading dialog and reports that no track info could be fetched.
	 */
	static final class TrackInfoToastRunnable implements Runnable {

		final Radio114336 radio;

		TrackInfoToastRunnable(Radio114336 radio)
		{
			this.radio = radio;
		}

		@Override
		public void run()
		{
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Passes stream status results to showTrackInfo, which posts the dialog work to the activity's
	 * handler.
	 */
	static final class TrackLoadListener implements StreamInfoTask.Callback {

		final Radio114336 radio;
		final AudioItem item;

		TrackLoadListener(Radio114336 $radio, AudioItem $item)
		{
			radio = $radio;
			item = $item;
		}

		@Override
		public void onStreamInfo(StreamInfo info)
		{
			radio.showTrackInfo(item, info);
		}

		@Override
		public void onError(String html, int errorStatus)
		{
			// Only statuses -3 and -1 record the value. A later request for the same uri then
			// skips the status read, while any other error lets it be tried again.
			if (errorStatus == -3 || errorStatus == -1)
				radio.lastBadHtml = html;
		}
	}
}
