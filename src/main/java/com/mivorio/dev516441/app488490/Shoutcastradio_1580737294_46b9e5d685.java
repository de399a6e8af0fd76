/*
 * Runs a radio-list screen that builds or loads a playlist of stations, shows it in a RecyclerView
 * and controls playback through a bound AudioService, while a bound AudioCacheService tracks
 * downloaded files. onCreate builds the playlist directly from resource arrays, or, when the
 * playlist is expandable, asks the playlist manager service to load a saved JSON copy;
 * PlaylistManagerReceiver then installs the result, hands it to the audio service and refreshes
 * the list. onStart binds both services and registers three local broadcast receivers, and onStop
 * unbinds and unregisters them, saves an expandable playlist and cancels the cache sync task.
 * Player broadcasts drive the play/pause buttons, the elapsed-time text, the blinking pause
 * indicator and each row's cache state. The options and context menus lead to track info dialogs,
 * sharing, transport commands, downloads and ringtone setting behind permission checks.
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

public class Shoutcastradio_1580737294_46b9e5d685 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * The list widget whose adapter wraps the playlist; many methods call notifyDataSetChanged on
	 * its adapter after changing playback or cache state.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set only from a non -1 toolbar swatch color in onToolbarSwatchReady and used as the
	 * background of the music controls layout.
	 */
	private int toolbarColor;
	/**
	 * -1 means not yet resolved; onCreate replaces it with AppUtils.getAppNameResId, and the share
	 * paths pass it to AppUtils.getAppName for their fallback text.
	 */
	int accentColor = -1;
	/**
	 * Tint for the play, pause and stop icons and the title and time text; applyThemeColors
	 * overwrites this starting value when a toolbar theme or swatch text color is available.
	 */
	private int themeTextColor = -536870913;
	/**
	 * Derived in applyThemeColors from the toolbar theme's accent, falling back to themeTextColor
	 * when the theme attribute cannot be resolved.
	 */
	private int secondaryColor = -536870913;

	/**
	 * Rotation of the default display captured at the end of onCreate; it stays -1 when no display
	 * is returned.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch;
	 * -1 means none. refreshPlaylistView or onServiceConnected consumes it once, whichever first
	 * has both a playlist and a service.
	 */
	private int autoPlayTrackIndex = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * The playlist shown in the list. It can be replaced by the audio service's own instance when
	 * both describe the same playlist, or by the manager's loaded or expanded playlist.
	 */
	private Playlist playlist;
	/**
	 * True when the resource arrays say the playlist must be expanded through the playlist
	 * manager; it turns on the refresh action, saving on stop and the ad refresh in onRestart.
	 */
	private boolean playlistExpandable;

	private TextView timeCurrentView;

	private SeekBar seekBar;

	/**
	 * True only between onServiceConnected and onStop or a disconnect; bindRequested keeps onStart
	 * and playTrackAt from binding twice while a connection is pending.
	 */
	private boolean serviceBound = false;
	/**
	 * Holds the result of bindService, then true again on connection; onStop unbinds the cache
	 * service only when this is set.
	 */
	private boolean cacheBound;
	private boolean bindRequested = false;
	/**
	 * True on a fresh launch that did not come from a notification; it asks for the first track to
	 * start once, as soon as the playlist and the service are both available.
	 */
	private boolean autoPlayFirst;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Next visibility the blink timer applies to the elapsed-time text; each tick flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Last text handed to setTrackTitle; it is saved in the instance state and reapplied in
	 * onCreate.
	 */
	private String statusText;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; restored from the saved state or
	 * set from Playlist.isExpandable.
	 */
	private boolean refreshActionNeeded;
	/**
	 * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
	 * can start the spinner once the menu is built.
	 */
	private boolean startProgressWhenReady;
	private TextView trackTitleView;

	/**
	 * Null until the menu is created or when the refresh item was removed; startRefreshSpinner
	 * uses null to mean the spinner must wait.
	 */
	private MenuItem refreshMenuItem;

	private boolean shareActionVisible = true;

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Re-read from PodcastPreferences in every onStart.
	 */
	private PlayerType preferredStreamType = PlayerType.STREAM;

	/**
	 * Inflates the options menu, keeps or removes the share and refresh items according to the two
	 * flags, and starts a deferred refresh spinner once refreshMenuItem has been found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is captured here because startRefreshSpinner and stopRefreshSpinner can
		// only expand or collapse it after this point; removing it leaves the field null so both
		// methods fall back to the flag.
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Set in onRetainCustomNonConfigurationInstance while the activity is being recreated and
	 * cleared again in onPause.
	 */
	private boolean configChanging;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is in progress.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the options menu; when no case sets handled, the item is passed on to the base
	 * class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		int itemId = item.getItemId();
		switch (itemId) {
			// Refresh saves the list scroll position first, so restoreListScroll can return to it
			// after the expanded playlist is shown, then asks the manager to expand the playlist
			// again.
			case R.id.refresh: {
				saveListState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh",
						"Shoutcastradio_1580737294_46b9e5d685"
				);
				Analytics.trackEvent("Radio", "Refresh", null);

				handled = true;
				break;
			}
			// Share text: while the service has a track, it is the listening_to string around the
			// now-playing text plus a remote track's URI after a space; otherwise the label of the
			// playlist's current item; and when both are empty, listening_to around the app name.
			case R.id.share: {
				String description = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					// The no_track placeholder text is not worth sharing, so it is treated the
					// same as empty text.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isRemote()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += track.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = buildTrackLabel(playlist.getCurrentItem());
				}
				if (description.length() == 0) {
					description = getString(
							R.string.listening_to,
							AppUtils.getAppName(this, accentColor)
					);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				handled = true;
				break;
			}
			// The shuffle cases leave handled false, so the base class also receives the item
			// afterwards.
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			// Repeat changes are applied only when a playlist exists; otherwise handled stays
			// false and the base class sees the item.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Stop goes through a service start intent with the service's stop action, not a
			// direct call, so the service handles it like any other command.
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves the track info dialog's text, its visibility and the live scroll offset of its scroll
	 * view, plus the refresh and status flags, under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			// A non-null trackInfoItem means a track info fetch was running; onCreate then treats
			// the dialog as showing.
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastInvalidInfoUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the inflated dialog view now, so a recreated dialog can
		// scroll back to the same spot in onPrepareDialog.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Passes a fixed "material" argument to the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the activities that count as parents, read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Shoutcastradio_1580737294_46b9e5d685_activity_title);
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
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		// Fills the activity with the audio_main layout, which holds the music_controls stub, the
		// recycler and the ad layout.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the views and restores the saved state, then either starts a playlist LOAD request
	 * or builds the playlist directly. Service binding waits for onStart, so the auto-play flags
	 * set here are consumed later.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Shoutcastradio_1580737294_46b9e5d685_activity_title);

		// The music controls come from a ViewStub inflated with the radio_controls layout;
		// View.NO_ID makes the inflated view keep the id from its own layout.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			final View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only while their fields are still null; updatePlayPauseButtons
		// uses the same lazy lookup.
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

		// -1 is the unset marker; any other value set earlier is kept.
		if (accentColor == -1) {
			accentColor = AppUtils.getAppNameResId(this);
		}

		// showingInfo is also true when a fetch was in progress (trackInfoItem restored), which
		// later forces a playlist max age of 0.
		boolean showingInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingInfo = showingTrackInfo;
			lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// A restored status text is pushed back into the title view right away; setTrackTitle
			// also stores it in statusText again.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		final Intent intent = getIntent();
		// Intent extras are read only on a fresh launch, so recreating the activity after a
		// rotation does not replay the auto-play request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a fresh launch from the launcher gives true; a launch with
		// fromNotification=true, or any recreation, gives false, so the player is left as it is.
		autoPlayFirst = savedInstanceState == null && !fromNotification;

		// When the manager is not already loading, either request a LOAD (expandable playlist) or
		// build the playlist synchronously here.
		if (!Shoutcastradio_1580737294_46b9e5d685_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Shoutcastradio_1580737294_46b9e5d685_track_types,
					R.array.Shoutcastradio_1580737294_46b9e5d685_track_files
			);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// 86400000 ms is 24 hours; when the track info dialog is showing or being fetched
				// the max age is 0 instead.
				final long maxAge =
					(!showingTrackInfo && !showingInfo
						? 86400000L
						: 0L
					);
				final Intent playlistIntent = new Intent(
						"com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager.action.LOAD",
						null, this, Shoutcastradio_1580737294_46b9e5d685_PlaylistManager.class
				);
				playlistIntent.putExtra(
						"com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME",
						"Shoutcastradio_1580737294_46b9e5d685_playlist.json"
				);
				playlistIntent.putExtra(
						"com.mivorio.dev516441.app488490.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge
				);
				startService(playlistIntent);
			} else {
				// A plain playlist is built straight from the four resource arrays, with the
				// shuffle mode from resolvePlaylistMode and repeat OFF, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Shoutcastradio_1580737294_46b9e5d685/radio_playlist_52";
				Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
						R.array.Shoutcastradio_1580737294_46b9e5d685_track_files,
						R.array.Shoutcastradio_1580737294_46b9e5d685_track_titles,
						R.array.Shoutcastradio_1580737294_46b9e5d685_track_descriptions,
						R.array.Shoutcastradio_1580737294_46b9e5d685_track_types
				);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = resolvePlaylistMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Shoutcastradio_1580737294_46b9e5d685_track_types,
						R.array.Shoutcastradio_1580737294_46b9e5d685_track_files
				);
				refreshActionNeeded = playlistExpandable;
			}
			if (Shoutcastradio_1580737294_46b9e5d685_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load an ad into the content ad layout.
		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to resolve the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Created on the main thread with the activity, so runnables posted through it change dialogs
	 * on the UI thread.
	 */
	final private Handler uiHandler = new Handler();

	@Override
	public void onDelayedAdLoad()
	{
		// The base class handles its own part of the delayed load before the banner is requested
		// again.
		super.onDelayedAdLoad();
		// If a delayed load was requested, reload the ad now.
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

	/**
	 * color -1 means no swatch: the controls background is left alone, but the text color is still
	 * applied; a textColor of -1 makes applyThemeColors look it up from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * Handles the transport and indicator buttons. prev and next move the service only when it is
	 * playing this playlist; otherwise they move the local playlist index and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				// Play hands this playlist to the service and asks it to play the playlist's
				// current index, or 0 without a playlist, with player type 3 both on the service
				// field and in the intent.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play",
							"Shoutcastradio_1580737294_46b9e5d685");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The toggle is based on resolvePlaylistMode, so a stored PLAYLIST_MODE preference
				// decides which way it flips.
				if (resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, starting from the
				// stored REPEAT_MODE, which defaults to "OFF" when absent.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getActivityPreferences().getString("REPEAT_MODE", "OFF"));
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
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored before anything is played
	 * or tracked.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play",
				"Shoutcastradio_1580737294_46b9e5d685");
	}

	/**
	 * Marks position as current and, when the adapter has an item there and the service is known,
	 * asks the service to play that index. Nulling trackTitleView makes updateNowPlayingUi look up
	 * the view and write the now-playing title again.
	 */
	void playTrackAt(int position)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(position) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			// If the connection is not up yet, the play intent is also used to bind;
			// onServiceConnected then updates the UI once the service is available.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Creates the adapter on first use or hands it the new playlist, restores the saved scroll
	 * position, then runs the one-time auto-play.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this, this,
					playlist,
					R.layout.audio_list_row_shoutcastradio_1580737294_46b9e5d685
			));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if (playlist == null || audioService == null) {
			return;
		}
		// The explicit index wins over the first track. Both need the service stopped, or paused
		// on another playlist; for example, a service paused on this same playlist is left alone,
		// yet the request is still consumed.
		if (autoPlayTrackIndex >= 0) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
				playTrackAt(autoPlayTrackIndex);
			}
			autoPlayTrackIndex = -1;
		} else if (autoPlayFirst) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
				playTrackAt(0);
			}
		} else {
			// Nothing was pending, so autoPlayFirst is left as it is.
			return;
		}
		autoPlayFirst = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// The ad refresh happens only for expandable playlists.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	/**
	 * Binds the audio service (unless it is bound or a bind is pending) and the cache service,
	 * registers the three local receivers with fresh filters, then syncs the UI with whatever the
	 * service already reports.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		preferredStreamType = PodcastPreferences.getPlayerType(this);
		// Bind to the audio service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev516441.app488490.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService's return value is kept so onStop unbinds only a bind that actually
			// started.
			cacheBound = bindService(new Intent("com.mivorio.dev516441.app488490.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when null; onStop unregisters and nulls them, so each start
		// registers exactly once.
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Does nothing until the audio service is connected and playing this playlist;
		// onServiceConnected calls it again.
		updateNowPlayingUi();
	}

	/**
	 * Ticks once a second while the service is playing: it shows the position (or 0:00 for -1) and
	 * posts itself again on the seek bar, or on the time view when there is no seek bar. It stops
	 * rescheduling as soon as playback stops, and onStop removes it from both views.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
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
						seekBar.postDelayed(this, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Fills the track info dialog from the trackInfo fields, or for the progress dialog starts the
	 * fetch that will later call showTrackInfo or the metadata callback.
	 */
	@Override
	protected void onPrepareDialog(int dlg, Dialog dialog)
	{
		super.onPrepareDialog(dlg, dialog);

		// Each of the five sections follows one rule: a null or empty value hides its heading,
		// divider line and text; otherwise all three become visible.
		if (dlg == DLG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(
						trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title)
					);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// content, restoring the offset saved in onSaveInstanceState.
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
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (dlg == DLG_TRACK_INFO_PROGRESS) {
			if (trackInfoItem != null) {
				final AudioItem trackItem = trackInfoItem;
				if (trackItem.type.isLiveStream()) {
					// A URL already recorded as lastInvalidInfoUrl is not fetched again; the
					// dialog opens at once with empty stream info.
					if (isNewTrackInfoUrl(trackItem.uri)) {
						trackInfoItem = trackItem;
						StreamInfoTask.Callback callback = new Shoutcastradio_1580737294_46b9e5d685_TrackInfoLoadListener(this, trackItem);
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{trackItem.uri});
					} else {
						showTrackInfo(trackItem, StreamInfo.empty());
					}
				} else {
					trackInfoItem = trackItem;
					MetadataCallback callback = new Shoutcastradio_1580737294_46b9e5d685_MediaMetadataCallback(this, trackItem);
					if (trackItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							final String trackFileName = trackItem.uri;
							final String folder = playlist != null ? playlist.folder : null;
							String filename;
							// Example: folder "radio" and uri "a.mp3" open "radio/a.mp3" from the
							// assets; a null or empty folder opens the uri as it stands.
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + trackFileName;
							} else {
								filename = trackFileName;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DLG_TRACK_INFO_PROGRESS);
										trackInfoTitle = trackItem.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = "";
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DLG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
						trackInfoTask = urlInfoTask;
						urlInfoTask.execute(new String[]{trackItem.uri});
					}
				}
			} else {
				// Without a track item there is nothing to fetch: an empty info dialog replaces
				// the progress dialog and an error event is tracked.
				if (uiHandler != null) {
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DLG_TRACK_INFO_PROGRESS);
							trackInfoTitle = "";
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoShoutcast = "";
							trackInfoDescription = "";
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DLG_TRACK_INFO);
						}
					});
				}
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Dialog ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
	 * them.
	 */
	final private static int DLG_TRACK_INFO = 2;
	final private static int DLG_TRACK_INFO_PROGRESS = 3;

	/**
	 * True for a non-null URL other than the one last recorded as invalid; a null URL is never
	 * new.
	 */
	private boolean isNewTrackInfoUrl(String url)
	{
		return (url != null && !url.equals(lastInvalidInfoUrl));
	}

	/**
	 * Clears the pending fetch at once, then on the UI thread replaces the progress dialog with
	 * the info dialog for a stream item.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DLG_TRACK_INFO_PROGRESS);
					String shoutcast = "";
					// StreamInfo.empty() is compared by reference, so only that exact instance
					// gets the title-only branch.
					if (info != null && info != StreamInfo.empty()) {
						final String ls = System.getProperty("line.separator");
						// Example: item title "Radio X" and song title "Tune" give "Radio X", two
						// line separators, then "Tune"; an empty song title leaves just "Radio X".
						trackInfoTitle =
								(info.getSongTitle().length() > 0
								? item.title + ls + ls + info.getSongTitle()
								: item.title);
						// Any non-zero status counts as online; the listener, peak, max and
						// bitrate lines follow, each after a line separator.
						shoutcast = getString(info.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline
						);
						shoutcast += ls;
						shoutcast += getString(
								R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners
						);
						shoutcast += ls;
						shoutcast += getString(R.string.metadata_peak_listeners,
								info.peakListeners
						);
						shoutcast += ls;
						shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcast += ls;
						shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
					// The analytics label is chosen by comparing the item's URL with
					// lastInvalidInfoUrl as it is when this runs.
					Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfoUrl(item.uri)
							? "Valid 7.html"
							: "Invalid 7.html"
					);
				}
			});
		}
	}

	/**
	 * Set in onCreateDialog and read by onPrepareDialog and onSaveInstanceState; it is null before
	 * the info dialog is first created.
	 */
	private View trackInfoView;
	/**
	 * The strings shown by the info dialog, saved across recreation; an empty or null one hides
	 * its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the info dialog should be visible; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Non-null while a fetch is pending; onCreate treats a restored value as a dialog still in
	 * progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * Kept so the progress dialog's cancel and onDestroy can cancel the running fetch.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * volatile, so a write from another thread is seen by isNewTrackInfoUrl.
	 */
	volatile String lastInvalidInfoUrl;

	/**
	 * One Toast reused by showToast, so a new message replaces the one already on screen.
	 */
	private Toast toast = null;

	/**
	 * Builds the two track info dialogs. The info dialog's view is kept in trackInfoView because
	 * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id) {
			case DLG_TRACK_INFO: {
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									showingTrackInfo = false;
								}
							}
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							}
						)
						.create();
				break;
			}
			case DLG_TRACK_INFO_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
				// next showDialog creates it again and runs onPrepareDialog afresh.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DLG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	/**
	 * Each code is used both as pendingPermissionType and as the requestPermissions code, so
	 * onRequestPermissionsResult can map the answer back to a ringtone type.
	 */
	final private static int RINGTONE_REQUEST_CODE = 1;
	final private static int NOTIFICATION_REQUEST_CODE = 2;
	final private static int ALARM_REQUEST_CODE = 3;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	final private static int MODIFY_SYSTEM_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Carry the chosen ringtone type and row across the permission screens; -1 means nothing is
	 * pending, and each flow resets both when it ends.
	 */
	private int pendingPermissionType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Stores the pending request and asks for confirmation; OK opens the system screen for
	 * changing settings for this package, and the answer comes back through onActivityResult.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int index)
	{
		pendingPermissionType = ringtoneType;
		pendingItemIndex = index;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(
			message,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev516441.app488490"));
							startActivityForResult(intent, MODIFY_SYSTEM_SETTINGS_REQUEST_CODE);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingItemIndex = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingItemIndex = -1;
				}
			}
		);
	}

	/**
	 * Without storage permission, shows a rationale dialog when the platform asks for one, or
	 * requests the permission directly with ringtoneType as the request code. With permission,
	 * maps the type to a RingtoneManager type, starts the service at once and clears the pending
	 * state.
	 */
	private void requestStorageForRingtone(int ringtoneType, int index)
	{
		pendingPermissionType = ringtoneType;
		pendingItemIndex = index;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int hasPermission = ContextCompat.checkSelfPermission(this, permission);
		if (hasPermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(
						message,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is read from pendingPermissionType when
										// OK is pressed, which holds the type stored above.
										ActivityCompat.requestPermissions(
												Shoutcastradio_1580737294_46b9e5d685.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType
										);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingItemIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionType = -1;
								pendingItemIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{permission}, ringtoneType);
			}
		} else {
			switch (ringtoneType)
			{
				case RINGTONE_REQUEST_CODE:
					startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_REQUEST_CODE:
					startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_REQUEST_CODE:
					startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons; its which argument tells OK (BUTTON_POSITIVE) from Cancel.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener buttonResponse,
			DialogInterface.OnCancelListener cancelResponse
	)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonResponse)
			.setNegativeButton(android.R.string.cancel, buttonResponse)
			.setOnCancelListener(cancelResponse)
			.create()
			.show();
	}

	/**
	 * Undoes onStart in this order: save an expandable playlist, cancel the cache sync, stop
	 * blinking, unbind both services, unregister the receivers, remove the progress ticks and
	 * collapse the spinner.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable) {
			// No new SAVE is sent while the manager is still writing a previous one.
			if (!Shoutcastradio_1580737294_46b9e5d685_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// onServiceConnected starts the timer again after the next onStart if still paused.
		if (blinkController != null && timeCurrentView != null) {
			// The time text is forced visible so it does not stay hidden on an invisible blink
			// phase.
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			// bindRequested is reset together with serviceBound so the next onStart binds again.
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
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

		// progressUpdater may be queued on either view, so it is removed from both.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// Both views are looked up again on next use; a null trackTitleView also makes
		// updateNowPlayingUi rewrite the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saves the scroll position and the playlist's playback state and index in the activity's
		// own preferences.
		saveListState();

		configChanging = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		// Any running track info fetch is cancelled so it does not report back to a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
	 * The base playlist goes through the manager's static holder and the array ids through the
	 * intent; the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent(
				"com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Shoutcastradio_1580737294_46b9e5d685_PlaylistManager.class
		);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Shoutcastradio_1580737294_46b9e5d685/radio_playlist_52";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = resolvePlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Shoutcastradio_1580737294_46b9e5d685_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILES_RES_ID",
			R.array.Shoutcastradio_1580737294_46b9e5d685_track_files
		);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Shoutcastradio_1580737294_46b9e5d685_track_titles
		);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Shoutcastradio_1580737294_46b9e5d685_track_descriptions
		);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Shoutcastradio_1580737294_46b9e5d685_track_types
		);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME",
			"Shoutcastradio_1580737294_46b9e5d685_playlist.json"
		);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Returns the shuffle mode: the stored preference first, then the local playlist's, then the
	 * service's, and SEQUENTIAL when none of these exist.
	 */
	private Playlist.ShuffleMode resolvePlaylistMode()
	{
		// The order chosen from the menu (setShuffleMode) comes first.
		String storedMode = getActivityPreferences().getString("PLAYLIST_MODE", null);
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
	 * Scrolls to the "listIndex" saved by saveListState, or to the top when none was saved.
	 */
	private void restoreListScroll()
	{
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int place = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(place);
			}
		}
	}

	/**
	 * Writes the first fully visible row and, when a playlist exists, its playback state and
	 * current index, to this activity's private preferences.
	 */
	private void saveListState()
	{
		if (layoutManager != null) {
			int place = layoutManager.findFirstCompletelyVisibleItemPosition();
			// Example: a row taller than the screen, so no row is fully visible, stores 0.
			if (place == -1) {
				// No completely visible item; fall back to the top of the list.
				place = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", place);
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
	 * Gates most UI updates and every audio broadcast: true only when the service holds a playlist
	 * that isSamePlaylist accepts as this one.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * The seek bar is looked up again here because onStop nulls it.
	 */
	private void resetSeekAndTime()
	{
		if (seekBar == null) {
			seekBar = ((SeekBar) findViewById(R.id.seekbar));
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	/**
	 * Looks up the time view lazily and does nothing if the layout has none.
	 */
	private void setTimeText(String time)
	{
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * statusText is stored even when no title view exists, so onSaveInstanceState still keeps it.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist.
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.ensureLoaded();
			// If the service holds an unrelated playlist, it is left untouched and keeps playing
			// it.
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				// The service's index is carried over only when it still points at the service's
				// current item; otherwise the item is looked up in the new playlist, first as an
				// item, then by URI.
				int nextIndex = servicePlaylist.getCurrentIndex();
				if (nextIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(nextIndex), audioService.getCurrentItem())) {
					AudioItem loadedItem = audioService.getCurrentItem();
					if (loadedItem != null) {
						nextIndex = newPlaylist.indexOf(loadedItem);
						if (nextIndex == -1) {
							String loadedItemUri = loadedItem.uri;
							nextIndex = newPlaylist.indexOfUri(loadedItemUri);
						}
					} else {
						nextIndex = -1;
					}
				}
				// An index not valid in the new playlist leaves the new playlist's own current
				// index unchanged.
				if (newPlaylist.isValidIndex(nextIndex)) {
					newPlaylist.setCurrentIndex(nextIndex);
				}
			}
			// The new playlist takes the service's playback state so the list shows the same state
			// the player has.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to write the playlist to the JSON file. The playlist travels through the
	 * manager's static holder, not the intent, so it is set before the SAVE request is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager.action.SAVE",
			null, this, Shoutcastradio_1580737294_46b9e5d685_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.FILENAME",
			"Shoutcastradio_1580737294_46b9e5d685_playlist.json"
		);
		Shoutcastradio_1580737294_46b9e5d685_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A toolbarTextColor of -1 means look the color up from the toolbar theme; if that attribute
	 * cannot be resolved, themeTextColor keeps its previous value. The result tints the play,
	 * pause and stop icons and the title and time text.
	 */
	private void applyThemeColors(int toolbarTextColor)
	{
		if (toolbarTextColor == -1) {
			int toolbarId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarId != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarId));
				themeTextColor = toolbarTextColor;
			}
		} else {
			themeTextColor = toolbarTextColor;
		}

		secondaryColor = themeTextColor;
		int toolbarId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarId != 0) {
			Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarId);
			secondaryColor =
				ThemeUtils.getAccentColor(toolbarContext, themeTextColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeTextColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeTextColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE gives false, which
	 * blocks setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||	telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Completes the storage request from requestStorageForRingtone using the row stored in
	 * pendingItemIndex; an empty result array, as on a cancelled request, starts nothing. The
	 * pending state is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults
	) {
		switch (requestCode)
		{
			case RINGTONE_REQUEST_CODE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_REQUEST_CODE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_REQUEST_CODE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Back from the write-settings screen: if writing is now allowed and a request is pending, it
	 * continues with the storage permission step; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == MODIFY_SYSTEM_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingItemIndex != -1) {
					requestStorageForRingtone(pendingPermissionType, pendingItemIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings()
	{
		// Below Android M this permission does not exist, so writing always counts as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				?	Settings.System.canWrite(this)
				: true;
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid row, a non-live item and telephony
	 * for the ringtone type; each failure shows a toast and returns, otherwise SetRingtoneService
	 * gets the item, folder and type.
	 */
	private void startSetRingtoneService(int index, int ringtoneType)
	{
		if (!isExternalStorageMounted()) {
			Toast.makeText(
				this,
				getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(ringtoneType)
				),
				Toast.LENGTH_LONG
			).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (track == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (track.type.isLiveStream()) {
			Toast.makeText(
					this,
					getString(
						R.string.unable_to_set_live_stream,
						getRingtoneTypeLabel(ringtoneType)
					),
					Toast.LENGTH_LONG
			).show();
			return;
		}

		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(
					this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG
			).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_ITEM", track);
		intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Any type other than ringtone, alarm or notification throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		int id = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(id);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file at the
	 * service's path for it exists.
	 */
	private boolean isCachedFile(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * The cache sync started on each STATE_CHANGED broadcast; onStop cancels and clears it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * If the menu item is not there yet, the request is remembered in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Connection to the AudioService.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands over the service object, and serviceBound is set only now, after
			// the connection is up.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updateNowPlayingUi();
			// A service found paused on this playlist starts the blinking time at once, which
			// restores the indicator after onStop stopped it.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}

			if (playlist == null || audioService == null) {
				return;
			}
			// An empty service gets this playlist; a service already holding the same playlist
			// gives its instance to the activity and adapter, so both share one current index.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			} else if (playlist.isSamePlaylist(servicePlaylist)) {
				playlist = servicePlaylist;
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(servicePlaylist);
				}
			}

			// An explicit track index from the launching intent takes priority over playing the
			// first track. Both flags are cleared so neither fires again from refreshPlaylistView.
			// As in refreshPlaylistView, a playing service is never interrupted.
			boolean mayAutoPlay = audioService.isStopped()
					|| audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
			if (autoPlayTrackIndex >= 0) {
				if (mayAutoPlay) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				if (mayAutoPlay) {
					playTrackAt(0);
				}
				autoPlayFirst = false;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connection, switches the service to "audio_cache.dat" and then preloads this activity's
	 * own cache file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.preloadCache(
					"Shoutcastradio_1580737294_46b9e5d685_cache.dat"
			);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// cacheHolder is dropped together with the connection.
			cacheHolder = null;
		}
	};

	/**
	 * Brings the cache service's per-URI records in line with the files on disk and the player's
	 * state, off the UI thread. It returns true when any record changed, and onPostExecute then
	 * redraws the list. The loops stop early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Shoutcastradio_1580737294_46b9e5d685 activity;

		@Override
		protected Object doInBackground(Object[] objects) {
			boolean anythingChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, an empty item stands in for the
					// current one; each use of sameTrack below is also gated by samePlaylist.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String key = item.uri;
						boolean sameTrack = item.isSameAs(currentItem);
						if (activity.audioCacheService.isItemKnown(key)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(key);
							// Example: an item flagged cached whose file is gone, or with caching
							// turned off, loses the flag and counts as a change.
							if (cacheItem.cached) {
								if (!(cacheEnabled && activity.isCachedFile(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(key, false);
									anythingChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(key, true);
								} else {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}
								anythingChanged = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// Queued items are downloaded only when auto-download is on, and never
							// for live streams or items that cannot be downloaded.
							if (queueEnabled && status == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
									(!samePlaylist || !sameTrack)) {
								activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
								anythingChanged = true;
							}
						}
						// The current track's row follows the player: STREAMING or PLAYING while
						// playing, PAUSED while paused.
						if (samePlaylist && sameTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
								}
								anythingChanged = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
								anythingChanged = true;
							}
						}
					}
				} else {
					// Without the audio service only the cached flag and the DOWNLOADED state are
					// reconciled; rows the cache service does not know are skipped.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String key = item.uri;
						if (!activity.audioCacheService.isItemKnown(key)) {
							continue;
						}
						CacheItem cacheItem = activity.audioCacheService.getItem(key);
						if (cacheItem.cached) {
							if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
								continue;
							}
							activity.audioCacheService.setItemFlag(key, false);
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
								activity.audioCacheService.setItemFlag(key, true);
							} else {
								activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
							}
						} else {
							continue;
						}
						anythingChanged = true;
					}
				}
			}
			return anythingChanged;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object o) {
			Boolean anythingChanged = (Boolean) o;
			// A cancelled task or one with no changes leaves the list as it is.
			if (!isCancelled() && anythingChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and the local playlist and stores it under
	 * REPEAT_MODE, which the repeat button and PlaylistManagerReceiver read back.
	 */
	void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getActivityPreferences();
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
	 * Applies the shuffle mode to the local and the service playlists and stores it under
	 * PLAYLIST_MODE, which resolvePlaylistMode checks first.
	 */
	void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * A named preferences file, separate from the getPreferences file used for the list position.
	 */
	private SharedPreferences getActivityPreferences()
	{
		return getSharedPreferences("com.mivorio.dev516441.app488490.AudioActivity", Context.MODE_PRIVATE);
	}

	private TrackInfoLoader cacheHolder;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies audio service broadcasts to the controls; every broadcast is ignored unless the
	 * service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				// Ignore broadcasts for other playlists
				return;
			}
			if ("com.mivorio.dev516441.app488490.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Stopped: {
						Shoutcastradio_1580737294_46b9e5d685.this.resetSeekAndTime();
						updatePlayPauseButtons(false);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing already shows the pause button and resets the progress to
						// zero.
						updatePlayPauseButtons(true);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					}
					case Playing: {
						// updateNowPlayingUi restarts the one-second progress ticks for the new
						// playback.
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
					default:
						break;
				}
				// The rows' cache states follow the player.
				cacheTask = new CacheSyncTask();
				cacheTask.activity = Shoutcastradio_1580737294_46b9e5d685.this;
				cacheTask.execute();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev516441.app488490.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is nulled in onStop and looked up again here.
				if (seekBar == null) {
					seekBar = ((SeekBar) findViewById(R.id.seekbar));
				}
				if (seekBar != null) {
					// The extra defaults to 0 when absent.
					int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev516441.app488490.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev516441.app488490.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track string; non-empty text that arrives while stopped,
				// with a title other than no_track, blanks the title instead.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev516441.app488490.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev516441.app488490.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app488490.extra.ERROR_MESSAGE");
				// Only an error with a message changes the title.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app488490.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev516441.app488490.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Installs playlists reported by the manager. Both the LOADED and EXPANDED paths apply the
	 * stored repeat and shuffle modes, hand the playlist to the service and refresh the list; only
	 * LOADED saves it again, and only EXPANDED stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: true when the service has no playlist or
				// holds the old one. It also implies audioService is non-null, which the calls
				// further down rely on.
				boolean isOnFirstTrack = (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist))
				);
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getActivityPreferences().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode shuffleMode = Shoutcastradio_1580737294_46b9e5d685.this.resolvePlaylistMode();
				Playlist loadedPlaylist = Shoutcastradio_1580737294_46b9e5d685_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// refreshPlaylistView may start the pending auto-play now that the playlist
					// exists.
					Shoutcastradio_1580737294_46b9e5d685.this.refreshPlaylistView();

					savePlaylist();

					if (isOnFirstTrack) {
						Shoutcastradio_1580737294_46b9e5d685.this.audioService.setPlaylist(playlist);
						Shoutcastradio_1580737294_46b9e5d685.this.audioService.playerType = 3;
					}

					updateNowPlayingUi();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist to load, the manager is asked to build one by expansion
				// instead.
				expandPlaylist();
			} else if ("com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isOnFirstTrack = (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist))
				);

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getActivityPreferences().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode shuffleMode = Shoutcastradio_1580737294_46b9e5d685.this.resolvePlaylistMode();
				Playlist loadedPlaylist = Shoutcastradio_1580737294_46b9e5d685_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					Shoutcastradio_1580737294_46b9e5d685.this.refreshPlaylistView();

					// No save here: the expand request already sets SAVE_AFTER_EXPANDING.
					if (isOnFirstTrack) {
						Shoutcastradio_1580737294_46b9e5d685.this.audioService.setPlaylist(playlist);
						Shoutcastradio_1580737294_46b9e5d685.this.audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev516441.app488490.Shoutcastradio_1580737294_46b9e5d685.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev516441.app488490.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only ERROR_EXPANDING has an effect: it stops the spinner that expandPlaylist
					// started.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING: {
							Shoutcastradio_1580737294_46b9e5d685.this.stopRefreshSpinner();
							break;
						}
						default: {
						}
					}
				}
			}
		}
	}

	/**
	 * Syncs the title, elapsed time and buttons with the service, but only while it plays this
	 * playlist. The title is written only when the view reference was dropped, and the tick is
	 * removed before being posted so that only one stays queued.
	 */
	private void updateNowPlayingUi()
	{
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (!audioService.hasCurrentTrack()) {
				setTimeText("0:00");
			} else {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playing state is forced to false when the service is on another playlist; exactly one of
	 * play and pause is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each tick shows or hides the elapsed-time text and flips blinkVisible; it is started on
	 * pause and stopped, with the text made visible again, in every other state.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(
						blinkVisible
							? View.VISIBLE
							: View.INVISIBLE
				);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * As initialized here, only the share item and the track info item appear in the row context
	 * menu.
	 */
	private boolean shareMenuEnabled = true;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;

	/**
	 * The group id names the action and the item id carries the row position;
	 * onContextItemSelected decodes both.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
	{
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The track info entry is added only for a row whose item exists.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Carries out the action picked from a row's context menu, using the group id as the action
	 * and the item id as the row.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		final int menuItemIndex = item.getItemId();
		// An item id of -1 is not a row position, so the base class handles it.
		if (menuItemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		// Track info stores the item and opens the progress dialog, whose onPrepareDialog starts
		// the fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(menuItemIndex);
				if (trackItem != null) {
					trackInfoItem = trackItem;
					showDialog(DLG_TRACK_INFO_PROGRESS);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1: {
				// Each ringtone action first needs the write-settings permission, then the storage
				// permission, before the service is started.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageForRingtone(RINGTONE_REQUEST_CODE, menuItemIndex);
					} else {
						requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, menuItemIndex);
					}
				}
				break;
			}
			case 2: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageForRingtone(NOTIFICATION_REQUEST_CODE, menuItemIndex);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, menuItemIndex);
					}
				}
				break;
			}
			case 3: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageForRingtone(ALARM_REQUEST_CODE, menuItemIndex);
					} else {
						requestWriteSettingsPermission(ALARM_REQUEST_CODE, menuItemIndex);
					}
				}
				break;
			}
			case 4: {
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(menuItemIndex);
						if (trackItem != null) {
							String description = buildTrackLabel(trackItem);
							if (description.length() == 0) {
								description = getString(
										R.string.listening_to,
										AppUtils.getAppName(this, accentColor)
								);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG
							).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case 11: {
				// Download the track, then play it.
				if (playlist == null) {
					break;
				}
				final AudioItem track = playlist.getItem(menuItemIndex);
				if (track == null || !track.isDownloadable() || track.type.isLiveStream()) {
					break;
				}
				// The play and load pending intents each get a fresh request code from
				// RequestCodes.next, so neither replaces the other.
				int pendingIntentId = RequestCodes.next();
				Playlist currentPlaylist = playlist;
				String title = track.title;
				Intent playIntent = new Intent("com.mivorio.dev516441.app488490.audio.action.PLAY",
						null, this, AudioService.class);
				playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TRACK_INDEX", menuItemIndex);
				playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYER_TYPE", 3);
				if (currentPlaylist != null) {
					playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_MANAGER_PREFIX",
						Shoutcastradio_1580737294_46b9e5d685_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty()) {
					playIntent.putExtra("com.mivorio.dev516441.app488490.extra.TITLE", title);
				}
				// The play intent carries a pending LOAD intent for the saved playlist file along
				// with the track index, playlist id and manager prefix.
				Intent loadIntent = Shoutcastradio_1580737294_46b9e5d685_PlaylistManager.createLoadIntent(this,
						"Shoutcastradio_1580737294_46b9e5d685_playlist.json");
				playIntent.putExtra("com.mivorio.dev516441.app488490.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
				PendingIntent playPendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
				if (playPendingIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					break;
				}
				// With the cache service bound, the download is requested directly; otherwise a
				// DOWNLOAD intent with autoplay on carries the same play intent.
				if (audioCacheService != null) {
					audioCacheService.download(track.uri, false, true, playPendingIntent);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", track.uri);
					downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY_INTENT", playPendingIntent);
					startService(downloadIntent);
				}
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play",
						"Shoutcastradio_1580737294_46b9e5d685"
				);
				break;
			}
			case 12: {
				// Download the track without playing it.
				if (playlist != null) {
					final AudioItem track = playlist.getItem(menuItemIndex);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// Download only: the same two routes, with autoplay off and no play
						// intent.
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev516441.app488490.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.mivorio.dev516441.app488490.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.downloadFile(track.uri);
						}
					}
				}
				break;
			}
			case 13: {
				if (playlist != null && audioCacheService != null) {
					final AudioItem track = playlist.getItem(menuItemIndex);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrackAt(menuItemIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play",
						"Shoutcastradio_1580737294_46b9e5d685"
				);
				break;
			}
			// Pause and stop act only when the row is the service's current track of this same
			// playlist.
			case 16: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(menuItemIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
					));
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(menuItemIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
					));
				}
				break;
			}
			// Resets the row's stored progress to 0, first stopping playback when the row is the
			// current track of this playlist, and redraws the list when anything changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean needsRefresh = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
						}
						needsRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(menuItemIndex), 0);
						needsRefresh = true;
					}

					if (needsRefresh) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					final AudioItem track = playlist.getItem(menuItemIndex);
					if (track == null) {
						break;
					}
					// Without a bound cache service, deletion goes through a DELETE intent to the
					// service instead.
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent(
								"com.mivorio.dev516441.app488490.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class
						);
						deleteIntent.putExtra("com.mivorio.dev516441.app488490.extra.FROM_URI", track.uri);
						startService(deleteIntent);
					} else {
						audioCacheService.deleteCachedFile(track.uri);
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)"; a remote item gets its URI after a space, an item with no title
	 * falls back to its URI, and the result is wrapped in the listening_to string.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String title = "";
		if (item == null || item.title == null || item.title.length() <= 0) {
			if (item != null && item.uri != null && item.uri.length() > 0) {
				title = item.uri;
			}
		} else {
			title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean showArtist = artist != null && artist.length() > 0;
			boolean showAlbum = album != null && album.length() > 0;
			boolean showYear = year != null && year.length() > 0;
			if (showArtist || showAlbum || showYear) {
				title += " (";
				if (showArtist) {
					title += artist;
					if (showAlbum) {
						title += ", " + album;
					}
					if (showYear) {
						title += ", " + year;
					}
				} else if (showAlbum) {
					title += album;
					if (showYear) {
						title += ", " + year;
					}
				} else if (showYear) {
					title += year;
				}
				title += ")";
			}
			if (item.isRemote()) {
				if (title.length() > 0) {
					title += " ";
				}
				title += item.uri;
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * The three receivers are non-null exactly while registered, between onStart and onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
}
